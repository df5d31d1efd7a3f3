package com.vaadin.swingbridge.memharness;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;

import javax.management.MBeanServerConnection;

/**
 * Samples JVM health on one {@link #capture() sampling tick}: heap used/committed,
 * Metaspace used, live threads, GC count + cumulative GC time, and a
 * caller-supplied buffer byte count. {@link #start()} runs the ticks on a private
 * daemon thread; {@link #stop()} joins it. Points are kept in memory.
 *
 * <p>Two sources are supported, both behind the same sampling logic:
 * {@link #local} reads the in-process MXBeans; and {@link #remote} reads the
 * Platform MXBeans of a <em>different</em> JVM over a
 * {@link MBeanServerConnection} (used by {@link ServerMonitor}). A remote
 * recorder always reports 0 buffer bytes.
 */
final class HeapRecorder {

    private final MemoryMXBean memory;
    private final ThreadMXBean threads;
    private final List<MemoryPoolMXBean> pools;
    private final List<GarbageCollectorMXBean> gcs;
    private final long intervalMs;
    private final LongSupplier bufferBytes;

    /** One sampling tick. {@code bufBytes} is the value of the recorder's buffer byte supplier. */
    record Point(long tMs, long heapUsedBytes, long heapCommittedBytes, long metaUsedBytes, int threads,
            long gcCount, long gcMs, long bufBytes) {
    }

    /**
     * The sampler thread appends while other threads call points(). Per-call locking covers add,
     * but copying iterates the list, so points() takes the list's own lock for that.
     */
    private final List<Point> points = Collections.synchronizedList(new ArrayList<>());
    /** After this many consecutive sample failures the recorder gives up
     *  (sets {@link #aborted}) instead of spinning forever against a dead target. */
    private static final int MAX_CONSECUTIVE_FAILURES = 8;
    private volatile boolean running;
    /**
     * Only the sampler loop writes this. It is volatile because sampleFailures() reads it from
     * other threads.
     */
    private volatile int sampleFailures;
    private volatile boolean aborted;
    private Thread thread;
    private long startNanos;

    private HeapRecorder(MemoryMXBean memory, ThreadMXBean threads, List<MemoryPoolMXBean> pools,
            List<GarbageCollectorMXBean> gcs, long intervalMs, LongSupplier bufferBytes) {
        this.memory = memory;
        this.threads = threads;
        this.pools = pools;
        this.gcs = gcs;
        this.intervalMs = intervalMs;
        this.bufferBytes = bufferBytes;
    }

    /** Recorder over the JVM this code runs in. */
    static HeapRecorder local(long intervalMs, LongSupplier bufferBytes) {
        return new HeapRecorder(ManagementFactory.getMemoryMXBean(), ManagementFactory.getThreadMXBean(),
                ManagementFactory.getMemoryPoolMXBeans(), ManagementFactory.getGarbageCollectorMXBeans(),
                intervalMs, bufferBytes);
    }

    /**
     * Recorder over a <em>remote</em> JVM's Platform MXBeans, resolved against
     * {@code conn}. The returned recorder has a private daemon thread; call
     * {@link #start}/{@link #stop}.
     */
    static HeapRecorder remote(MBeanServerConnection conn, long intervalMs) throws IOException {
        return new HeapRecorder(
                ManagementFactory.getPlatformMXBean(conn, MemoryMXBean.class),
                ManagementFactory.getPlatformMXBean(conn, ThreadMXBean.class),
                ManagementFactory.getPlatformMXBeans(conn, MemoryPoolMXBean.class),
                ManagementFactory.getPlatformMXBeans(conn, GarbageCollectorMXBean.class),
                intervalMs, () -> 0L);
    }

    void start() {
        // tMs counts from here. A capture() made before start() measures against a startNanos of
        // 0, so its tMs has no meaning.
        startNanos = System.nanoTime();
        running = true;
        thread = new Thread(() -> {
            int consecutiveFailures = 0;
            while (running) {
                try {
                    capture();
                    // Only an unbroken run of failures counts toward MAX_CONSECUTIVE_FAILURES. One
                    // good sample resets the run.
                    consecutiveFailures = 0;
                } catch (Throwable t) {
                    consecutiveFailures++;
                    sampleFailures++;
                    System.err.printf("[recorder] sample failed (%d consecutive): %s%n",
                            consecutiveFailures, t);
                    // A failing sample does not stop the recorder, but too many in a row
                    // mean the target is gone, so stop gathering and say so.
                    if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                        System.err.println("[recorder] giving up — target unreachable; recording aborted.");
                        aborted = true;
                        // Clearing running lets stop() and the caller's loop both see that
                        // recording has ended.
                        running = false;
                        return;
                    }
                }
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    // An interrupt ends the recording quietly: the flag is restored and aborted
                    // stays false.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "heap-recorder");
        // A daemon thread cannot keep the JVM alive if stop() is never called.
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        // This only clears the flag. A capture already in progress still appends its point. The
        // join gives up after 2 s, for example while a remote call hangs, and the thread is then
        // left running.
        running = false;
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Samples one point on the calling thread and appends it to the series. */
    Point capture() {
        // Worked example: 1_234_567 ns elapsed is 1.234567 ms, which rounds to tMs = 1.
        long t = Math.round((System.nanoTime() - startNanos) / 1_000_000.0);
        MemoryUsage heap = memory.getHeapMemoryUsage();
        Point p = new Point(t, heap.getUsed(), heap.getCommitted(), metaUsed(), threads.getThreadCount(),
                gcCount(), gcMs(), bufferBytes.getAsLong());
        points.add(p);
        return p;
    }

    List<Point> points() {
        synchronized (points) {
            // The snapshot is detached, so later samples never change a list already handed out.
            return new ArrayList<>(points);
        }
    }

    /** Sample ticks that threw (> 0 means the series has gaps). */
    int sampleFailures() {
        return sampleFailures;
    }

    /** {@code true} if consecutive failures exhausted the retry budget and the
     *  recorder stopped. */
    boolean aborted() {
        return aborted;
    }

    /** Used bytes of the pool named "Metaspace", or -1 if absent. */
    private long metaUsed() {
        for (MemoryPoolMXBean pool : pools) {
            if (pool.getName().equals("Metaspace")) return pool.getUsage().getUsed();
        }
        return -1;
    }

    // Collectors report -1 when a count or time is undefined; only positive
    // values are summed so one such collector does not lower the total.
    private long gcCount() {
        long n = 0;
        for (GarbageCollectorMXBean gc : gcs) {
            long c = gc.getCollectionCount();
            if (c > 0) n += c;
        }
        return n;
    }

    /**
     * This applies the same positive-only rule as gcCount. It sums cumulative ms across
     * collectors: 40 young plus 120 old gives 160.
     */
    private long gcMs() {
        long n = 0;
        for (GarbageCollectorMXBean gc : gcs) {
            long t = gc.getCollectionTime();
            if (t > 0) n += t;
        }
        return n;
    }
}
