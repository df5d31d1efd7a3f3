/*
 * Lists one directory, keeps file names ending in ".csv" that contain "-heap-", sorts them by
 * name, parses each with ReportWriter.readCsv and passes the parsed runs in that order to
 * ReportWriter.writeHtml for report.html. Exit code 2 means the directory is missing and 1 means
 * nothing matched.
 */
package com.vaadin.swingbridge.memharness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Standalone combiner: collects {@code *-heap-*.csv} in a directory (default
 * {@code reports}), parses every run back and renders one combined
 * {@code report.html} in that directory. Unreadable CSVs are skipped.
 *
 * <p>Usage: {@code java -cp <classpath> com.vaadin.swingbridge.memharness.ReportGenerator [dir]}.
 */
public final class ReportGenerator {

    private ReportGenerator() {
    }

    public static void main(String[] args) throws Exception {
        // A blank first argument falls back to "reports", the same as no argument.
        Path dir = Path.of(args.length > 0 && !args[0].isBlank() ? args[0] : "reports");
        if (!Files.isDirectory(dir)) {
            System.err.println("Not a directory: " + dir.toAbsolutePath());
            System.exit(2);
        }
        List<Path> csvs;
        // Files.list reads only the top level, and try-with-resources closes the directory stream.
        try (Stream<Path> entries = Files.list(dir)) {
            csvs = entries
                .filter(p -> {
                    String n = p.getFileName().toString();
                    return n.endsWith(".csv") && n.contains("-heap-");
                })
                .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                .toList();
        }
        if (csvs.isEmpty()) {
            System.err.println("No *-heap-*.csv under " + dir.toAbsolutePath());
            System.exit(1);
        }

        List<ReportWriter.RunData> runs = new ArrayList<>();
        for (Path csv : csvs) {
            // Only IOException is caught here. If every file fails, writeHtml still runs with an
            // empty list.
            try {
                runs.add(ReportWriter.readCsv(csv));
            } catch (IOException e) {
                System.err.println("Skipping unreadable " + csv + ": " + e);
            }
        }

        Path html = dir.resolve("report.html");
        ReportWriter.writeHtml(html, runs);
        System.out.printf("Combined %d run(s) into:%n  %s%n", runs.size(), html.toAbsolutePath());
    }
}
