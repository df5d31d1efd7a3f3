package com.vaadin.swingbridge.memharness;

import com.sun.tools.attach.VirtualMachine;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Watches a server JVM for a fixed window, records its JVM health, and writes a
 * per-run CSV.
 *
 * <p>The target is either a same-host PID (attached via the attach API, which
 * starts its local management agent) or an explicit JMX service URL. Its
 * Platform MXBeans are sampled on a daemon thread through {@link HeapRecorder}
 * (heap used/committed, Metaspace, threads, GC). After the window it optionally
 * forces a GC, takes the post-GC live heap, and writes a {@code -heap-} CSV via
 * {@link ReportWriter}. If the recording aborted because the target became
 * unreachable, the truncated CSV is still written and the process exits with 3.
 *
 * <p>Configured by system properties (set by {@code monitor.sh} as {@code -D} flags
 * on the command line):
 * <ul>
 *   <li>{@code harness.durationMs} — window length, default 60000</li>
 *   <li>{@code harness.sampleMs} — sampling period, default 250</li>
 *   <li>{@code harness.label} — run label, default {@code server}</li>
 *   <li>{@code harness.tenants} — tenant count N recorded in the CSV, default 0</li>
 *   <li>{@code harness.outDir} — CSV directory, default {@code reports}</li>
 *   <li>{@code harness.forceGc} — GC the target before the post-GC read, default true</li>
 * </ul>
 */
public final class ServerMonitor {

    private ServerMonitor() {
    }

    public static void main(String[] args) throws Exception {
        // Exit code 2 marks a usage error, distinct from 3 for an aborted recording.
        if (args.length < 1 || args[0].isBlank()) {
            System.err.println("usage: ServerMonitor <pid|jmxServiceUrl>  (see monitor.sh)");
            System.exit(2);
        }
        String target = args[0];

        long durationMs = longProp("harness.durationMs", 60_000);
        long sampleMs = longProp("harness.sampleMs", 250);
        String label = strProp("harness.label", "server");
        int tenants = intProp("harness.tenants", 0);
        Path outDir = Path.of(strProp("harness.outDir", "reports"));
        boolean forceGc = boolProp("harness.forceGc", true);

        String timestamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        JMXConnector connector = connect(target);
        try {
            MBeanServerConnection conn = connector.getMBeanServerConnection();
            RuntimeMXBean rt = ManagementFactory.getPlatformMXBean(conn, RuntimeMXBean.class);
            MemoryMXBean mem = ManagementFactory.getPlatformMXBean(conn, MemoryMXBean.class);
            String jvm = rt.getVmName() + " " + rt.getSpecVersion();
            String gcNames = ManagementFactory.getPlatformMXBeans(conn, GarbageCollectorMXBean.class)
                .stream()
                .map(MemoryManagerMXBean::getName)
                .collect(Collectors.joining(", "));
            // An undefined max (-1) is shown as 0 MB, because mb clamps negative values.
            double maxHeapMB = mb(mem.getHeapMemoryUsage().getMax());

            System.out.println("=== SwingBridge server monitor (R1) ===");
            System.out.printf("Target   : %s (%s)%n", target, rt.getName());
            System.out.printf("Server   : %s   GC: %s%n", jvm, gcNames);
            System.out.printf("Run      : label=%s duration=%ds sample=%dms%n",
                label, durationMs / 1000, sampleMs);
            System.out.println();

            HeapRecorder recorder = HeapRecorder.remote(conn, sampleMs);
            recorder.start();
            System.out.printf("Recording server heap for %d s...%n", durationMs / 1000);
            // This uses nanoTime, so wall-clock changes during the window do not shorten or
            // stretch it.
            long end = System.nanoTime() + durationMs * 1_000_000L;
            while (System.nanoTime() < end) {
                // Waiting stops early once the recorder has given up, so the run does not sit out
                // the full window against a dead target.
                if (recorder.aborted()) break;
                long remaining = (end - System.nanoTime()) / 1_000_000L;
                // Sleeping in steps of at most 5 s gives progress lines and a timely abort check.
                // The floor of 1 ms prevents a zero or negative sleep as remaining reaches 0.
                // Example: with remaining 3200 the sleep is 3200 ms.
                Thread.sleep(Math.max(1, Math.min(5_000, remaining)));
                try {
                    // Elapsed time is computed from remaining as measured before the sleep, so the
                    // printed t trails real time by up to one step. Example: 60000 - 42000 prints
                    // t=18s.
                    System.out.printf("  t=%2ds  heap=%.0f MB%n",
                        (durationMs - Math.max(0, remaining)) / 1000, mb(mem.getHeapMemoryUsage().getUsed()));
                } catch (RuntimeException transientFailure) {
                    // progress line is best effort; the recorder reports sample failures
                }
            }
            // Recording stops before the forced GC, so the series does not include the collection
            // this monitor triggers.
            recorder.stop();

            // If the target died mid-window the post-GC read (a dead connection) is skipped.
            boolean aborted = recorder.aborted();
            // This stays 0 when the recording aborted.
            double postGcLiveMB = 0;
            if (!aborted) {
                if (forceGc) {
                    // This asks the target JVM to collect. The 500 ms pause gives heap usage time
                    // to settle before it is read.
                    mem.gc();
                    Thread.sleep(500);
                }
                postGcLiveMB = mb(mem.getHeapMemoryUsage().getUsed());
            }

            List<HeapRecorder.Point> series = recorder.points();
            ReportWriter.Summary summary = ReportWriter.summarize(series, postGcLiveMB, 0.0, postGcLiveMB);
            ReportWriter.RunData run = new ReportWriter.RunData(
                label, timestamp, tenants, durationMs, sampleMs, jvm, gcNames, maxHeapMB, series, summary);
            // The CSV is written even after an abort, so the partial series is kept.
            Path csv = ReportWriter.writeCsvTo(outDir, run);

            System.out.println();
            System.out.println("CSV : " + csv.toAbsolutePath());
            System.out.println("(run runReport.sh to build the combined chart)");
            System.out.println("=== summary ===");
            System.out.printf("heap mean / peak : %.1f / %.1f MB%n", summary.meanHeapMB(), summary.peakHeapMB());
            System.out.printf("post-GC live set : %.1f MB%n", summary.postGcLiveMB());
            System.out.printf("GC during window : %d collections, %d ms%n", summary.gcCount(), summary.gcMs());
            if (recorder.sampleFailures() > 0) {
                System.err.printf("WARNING: %d sample(s) failed during the window; the series has gaps.%n",
                    recorder.sampleFailures());
            }
            if (aborted) {
                System.err.println("ERROR: recording ABORTED early — the target became unreachable. "
                    + "The CSV is truncated; do not use it as a comparison run.");
                // System.exit does not return, so the finally block does not run on this path. The
                // connection ends with the process.
                System.exit(3);
            }
        } finally {
            connector.close();
        }
        System.exit(0);
    }

    /** Attaches to a {@code pid}-shaped target via the attach API, or opens a JMX connector for a URL. */
    private static JMXConnector connect(String target) throws Exception {
        String url;
        // An all-digit target is treated as a same-host PID. Anything else must parse as a JMX
        // service URL.
        if (target.matches("\\d+")) {
            VirtualMachine vm = VirtualMachine.attach(target);
            try {
                // This starts the target's local management agent if it is not already running,
                // and returns its connector address.
                url = vm.startLocalManagementAgent();
            } finally {
                // Detaching drops only the attach session. The agent started above keeps running
                // in the target.
                vm.detach();
            }
        } else {
            url = target;
        }
        return JMXConnectorFactory.connect(new JMXServiceURL(url));
    }

    private static double mb(long bytes) {
        // Example: 524288000 bytes is 500.0 MB. Negative values, such as an undefined -1, map to
        // 0.
        return bytes < 0 ? 0 : bytes / (1024.0 * 1024);
    }

    // ---- configuration ----

    private static String strProp(String key, String fallback) {
        String v = System.getProperty(key);
        // A blank value counts as unset, and a set value is trimmed before use.
        return v == null || v.isBlank() ? fallback : v.trim();
    }

    private static String strProp(String key) {
        return strProp(key, null);
    }

    private static int intProp(String key, int fallback) {
        String v = strProp(key);
        // A malformed number throws NumberFormatException, which ends main before anything
        // connects.
        return v == null ? fallback : Integer.parseInt(v);
    }

    private static long longProp(String key, long fallback) {
        String v = strProp(key);
        return v == null ? fallback : Long.parseLong(v);
    }

    private static boolean boolProp(String key, boolean fallback) {
        String v = strProp(key);
        // Any value other than "true" (case-insensitive) yields false, so for example "yes" turns
        // forced GC off.
        return v == null ? fallback : Boolean.parseBoolean(v);
    }
}
