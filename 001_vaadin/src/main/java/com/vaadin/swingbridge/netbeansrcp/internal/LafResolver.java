package com.vaadin.swingbridge.netbeansrcp.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the Java class name of the NetBeans Look &amp; Feel declared by the cluster's own
 * branded startup options file, without starting NB.
 *
 * <p>The cluster declares its LAF in {@code etc/<brand>.conf}, inside the
 * {@code default_options} line: {@code default_options="... --laf <fqcn> ..."}.
 *
 * <p>Jar discovery scans the cluster's {@code platform/modules/ext} directory first, then
 * {@code platform/modules}.
 */
final class LafResolver {

    private static final Logger LOG = LoggerFactory.getLogger(LafResolver.class);

    /**
     * Used whenever the conf file declares no --laf.
     */
    static final String DEFAULT_LAF = "com.formdev.flatlaf.FlatLightLaf";

    private static final String DEFAULT_OPTIONS_KEY = "default_options=";

    private LafResolver() {}

    /**
     * Resolves the cluster's declared LAF fqcn from {@code etc/<brand>.conf}, falling back to
     * {@link #DEFAULT_LAF} when the file is absent, the {@code default_options} line is missing,
     * or no {@code --laf} token is declared.
     */
    static String resolveLaf(ClusterLayout layout) {
        // This is the same etc/<brand>.conf file that ClusterLayout.jvmArgsFromConf reads.
        Path conf = layout.root().resolve("etc").resolve(layout.brandingToken() + ".conf");
        String fromConf = readLafFromConf(conf);
        if (fromConf != null) {
            LOG.info("[NB-laf] using --laf {} (from {})", fromConf, conf);
            return fromConf;
        }
        LOG.info("[NB-laf] no --laf in {} (file missing or no value); falling back to {}", conf, DEFAULT_LAF);
        return DEFAULT_LAF;
    }

    /**
     * Finds the jar carrying the class {@code lafFqcn}, scanning the cluster's
     * {@code platform/modules/ext} dir first, then {@code platform/modules}. Returns
     * {@code null} when no jar carries the class (or the dirs are absent).
     */
    static Path findLafJar(ClusterLayout layout, String lafFqcn) {
        // For example, "com.formdev.flatlaf.FlatLightLaf" becomes
        // "com/formdev/flatlaf/FlatLightLaf.class".
        String entry = lafFqcn.replace('.', '/') + ".class";
        Path platformModules = layout.platformDir().resolve("modules");
        // ext first, then the main modules dir.
        Path hit = scanDirectory(platformModules.resolve("ext"), entry);
        // When both directories carry the class, the ext jar wins.
        if (hit != null) return hit;
        return scanDirectory(platformModules, entry);
    }

    private static Path scanDirectory(Path dir, String entry) {
        if (!Files.isDirectory(dir)) return null;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.jar")) {
            for (Path jar : ds) {
                // The first jar in directory-stream order that has the entry wins; that order is
                // not specified.
                if (jarContains(jar, entry)) return jar.toAbsolutePath().normalize();
            }
        } catch (IOException e) {
            LOG.debug("[NB-laf] failed to scan {}", dir, e);
        }
        return null;
    }

    private static boolean jarContains(Path jar, String entry) {
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            return zf.getEntry(entry) != null;
        } catch (IOException e) {
            // An unreadable or non-zip file counts as not carrying the class.
            return false; // not a readable jar — skip
        }
    }

    /**
     * Parses {@code conf} and returns the whitespace token following {@code --laf} inside its
     * {@code default_options} line, or {@code null} when the file is missing or unreadable, the
     * line is missing, or {@code --laf} is the final token. Each line is trimmed and surrounding
     * quotes around the value are dropped.
     */
    static String readLafFromConf(Path conf) {
        if (!Files.isRegularFile(conf)) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(conf, StandardCharsets.UTF_8);
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The key must start the trimmed line. Every matching line is scanned until one
                // declares --laf.
                if (!line.startsWith(DEFAULT_OPTIONS_KEY)) {
                    continue;
                }
                String value = line.substring(DEFAULT_OPTIONS_KEY.length()).trim();
                // Drop the surrounding quotes if present.
                if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\""))
                        || (value.startsWith("'") && value.endsWith("'")))) {
                    // Strips quotes only when the value starts and ends with the same quote
                    // character. For example, "--laf X" in quotes becomes --laf X.
                    value = value.substring(1, value.length() - 1);
                }
                String[] tokens = value.split("\\s+");
                // Stopping one before the end means a trailing --laf yields nothing for that line
                // instead of an index error.
                for (int i = 0; i < tokens.length - 1; i++) {
                    if ("--laf".equals(tokens[i])) {
                        // Returned as written; no -J prefix is stripped here.
                        return tokens[i + 1];
                    }
                }
            }
        } catch (IOException e) {
            // A read error yields null, so resolveLaf falls back to DEFAULT_LAF.
            LOG.debug("[NB-laf] could not read {}", conf, e);
        }
        return null;
    }
}
