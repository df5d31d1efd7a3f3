/*
 * Tests the memory harness end to end by starting separate JVMs: an idle target, a ServerMonitor
 * run against the target's process id with its settings passed as system properties, and the error
 * exits of both tools. The monitor's CSV is read back through ReportWriter and then fed to
 * ReportGenerator, which must write a report.html that names the run's label.
 */
package com.vaadin.swingbridge.memharness;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ServerMonitor and ReportGenerator exit the JVM, so they run as child processes. */
class MemHarnessTest {

    /**
     * The java launcher and class path of the JVM running the tests, so each child JVM loads the
     * same classes.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    static final String CP = System.getProperty("java.class.path");

    @TempDir
    Path tmp;

    /** The JVM the monitor watches: says it is up, then idles. */
    public static class Idle {
        public static void main(String[] args) throws InterruptedException {
            System.out.println("ready");
            // Sleeps well past the monitor's one-second run; the test destroys the process when it
            // is done.
            Thread.sleep(60_000);
        }
    }

    @Test
    void monitorRecordsAChildJvmIntoACsvAndTheReportCombinesIt() throws Exception {
        Process target = new ProcessBuilder(JAVA, "-cp", CP, Idle.class.getName()).start();
        try {
            // Attaching before the target's JVM is up could kill it, so wait for its first line.
            assertEquals("ready", new BufferedReader(new InputStreamReader(target.getInputStream())).readLine());
            Path out = tmp.resolve("reports");
            // Samples every 100 ms for 1000 ms into the reports folder. The label contains a
            // space, which appears in the file name as an underscore, as checked below.
            var r = java(tmp, List.of("-Dharness.durationMs=1000", "-Dharness.sampleMs=100", "-Dharness.tenants=3",
                    "-Dharness.outDir=" + out, "-Dharness.label=child run"), ServerMonitor.class,
                    String.valueOf(target.pid()));
            assertEquals(0, r.exit, r.output);
            // The monitor's output names the watched process as its pid followed by @.
            assertTrue(r.output.contains("(" + target.pid() + "@"), r.output);

            List<Path> csvs;
            try (var files = Files.list(out)) {
                csvs = files.toList();
            }
            assertEquals(1, csvs.size());
            assertTrue(csvs.get(0).getFileName().toString().endsWith("-heap-child_run.csv"), csvs.toString());
            ReportWriter.RunData run = ReportWriter.readCsv(csvs.get(0));
            assertEquals("child run", run.label());
            assertEquals(3, run.tenants());
            assertEquals(1000, run.durationMs());
            assertFalse(run.series().isEmpty());
            assertTrue(run.series().stream().allMatch(p -> p.heapUsedBytes() > 0 && p.threads() > 0));
            assertTrue(run.summary().postGcLiveMB() > 0);

            ReportGenerator.main(new String[] {out.toString()});
            String html = Files.readString(out.resolve("report.html"));
            assertTrue(html.contains("child run"));
        } finally {
            target.destroy();
        }
    }

    @Test
    void errorExits() throws Exception {
        var monitor = java(tmp, List.of(), ServerMonitor.class);
        assertEquals(2, monitor.exit);
        assertTrue(monitor.output.contains("usage: ServerMonitor"), monitor.output);

        // Without an argument the report reads ./reports, which is missing here.
        var noArg = java(tmp, List.of(), ReportGenerator.class);
        assertEquals(2, noArg.exit);
        assertTrue(noArg.output.contains("Not a directory: "), noArg.output);

        // Here the directory exists but holds no CSV, which gives a different exit code, 1, from
        // the missing folder's 2.
        var noCsv = java(tmp, List.of(), ReportGenerator.class, tmp.toString());
        assertEquals(1, noCsv.exit);
        assertTrue(noCsv.output.contains("No *-heap-*.csv under"), noCsv.output);
    }

    record Result(int exit, String output) {
    }

    /**
     * Runs main in a child JVM with dir as its working directory and standard error merged into
     * the output, and returns the exit code with all of the output.
     */
    static Result java(Path dir, List<String> props, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", CP));
        cmd.addAll(props);
        cmd.add(main.getName());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, since a child that fills the pipe would
        // otherwise block and never exit.
        String output = new String(p.getInputStream().readAllBytes());
        // Fails the test if the child is still running after 30 seconds.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return new Result(p.exitValue(), output);
    }
}
