package com.vaadin.swingbridge.netbeansrcp.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Resolved NetBeans cluster layout for a single branded cluster directory.
 *
 * <p>Produced by {@link ClusterLayoutDetector}. Immutable once built; the
 * {@link #bootClasspathJars()} list is recomputed on each call from the current
 * filesystem state.
 */
public final class ClusterLayout {

    private final Path root;
    private final Path platformDir;
    private final Path brandingClusterDir;
    private final String brandingToken;
    private final List<Path> clusterDirs;

    ClusterLayout(Path root, Path platformDir, Path brandingClusterDir,
                  String brandingToken, List<Path> clusterDirs) {
        // Paths are made absolute and normalized so the Path.equals checks against platformDir
        // compare like with like.
        this.root = root.toAbsolutePath().normalize();
        this.platformDir = platformDir.toAbsolutePath().normalize();
        this.brandingClusterDir = brandingClusterDir.toAbsolutePath().normalize();
        this.brandingToken = brandingToken;
        // Immutable copy, so later changes to the caller's list don't show through; List.copyOf
        // rejects null elements.
        this.clusterDirs = List.copyOf(clusterDirs);
    }

    /** Absolute path to the cluster root (the dir holding {@code etc/} and {@code platform/}). */
    public Path root() {
        return root;
    }

    /** Absolute path to {@code <root>/platform}. */
    public Path platformDir() {
        return platformDir;
    }

    /** Absolute path to {@code <root>/<brandingToken>}. */
    public Path brandingClusterDir() {
        return brandingClusterDir;
    }

    /** Branding token derived from {@code etc/<token>.clusters}. */
    public String brandingToken() {
        return brandingToken;
    }

    /**
     * Ordered list of the existing cluster directories declared in {@code etc/<token>.clusters}.
     *
     * <p>The list's order matches the {@code .clusters} file.
     */
    public List<Path> clusterDirs() {
        return clusterDirs;
    }

    /**
     * {@code netbeans.dirs} value joined with the platform path separator, excluding the
     * {@code platform/} entry.
     */
    public String netbeansDirsValue() {
        // Falls back to ":" only when the property is unset. For example, clusters /r/platform,
        // /r/a and /r/b give "/r/a:/r/b" on Unix.
        String sep = System.getProperty("path.separator", ":");
        // The platform entry is dropped by Path.equals, which relies on both sides being
        // normalized absolute paths.
        return clusterDirs.stream()
                .filter(p -> !p.equals(platformDir))
                .map(Path::toString)
                .collect(Collectors.joining(sep));
    }

    /**
     * Returns all JARs that belong on the boot classpath.
     *
     * <p>Order: {@code platform/lib/*.jar}, then {@code platform/lib/patches/*.jar},
     * then {@code platform/lib/locale/*.jar}. Re-scanned on each call.
     */
    public List<Path> bootClasspathJars() {
        List<Path> jars = new ArrayList<>();
        // The order of these three calls is the classpath order. A missing directory contributes
        // nothing.
        appendJars(jars, platformDir.resolve("lib"));
        appendJars(jars, platformDir.resolve("lib").resolve("patches"));
        appendJars(jars, platformDir.resolve("lib").resolve("locale"));
        return jars;
    }

    private static void appendJars(List<Path> sink, Path dir) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        // Only direct children ending in .jar match. The directory stream gives no ordering
        // guarantee, so jar order within one directory can vary.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.jar")) {
            for (Path p : ds) {
                sink.add(p.toAbsolutePath().normalize());
            }
        } catch (IOException e) {
            // I/O failures surface unchecked, so callers get no empty fallback here.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * JVM options parsed from {@code <root>/etc/<brandingToken>.conf}'s
     * {@code default_options="..."} line, minus the {@code -J} launcher prefix.
     *
     * <p>Returns an empty list if the file or line is missing.
     */
    public List<String> jvmArgsFromConf() {
        Path conf = root.resolve("etc").resolve(brandingToken + ".conf");
        if (!Files.isRegularFile(conf)) {
            return List.of();
        }
        try {
            String content = Files.readString(conf, StandardCharsets.UTF_8);
            // Takes the first occurrence anywhere in the file, whatever line it sits on.
            int idx = content.indexOf("default_options=");
            if (idx < 0) {
                return List.of();
            }
            // The value runs from the first double quote after the key to the next one. For
            // example, default_options="-J-Xmx2g --laf X" yields [-Xmx2g, --laf, X].
            int quoteStart = content.indexOf('"', idx);
            int quoteEnd = quoteStart >= 0 ? content.indexOf('"', quoteStart + 1) : -1;
            if (quoteStart < 0 || quoteEnd < 0) {
                return List.of();
            }
            String options = content.substring(quoteStart + 1, quoteEnd);
            List<String> result = new ArrayList<>();
            // Leading whitespace yields one empty first token, which the check below skips.
            for (String token : options.split("\\s+")) {
                if (token.isEmpty()) {
                    continue;
                }
                // Strip the "-J" launcher prefix that forwards an option to the JVM.
                result.add(token.startsWith("-J") ? token.substring(2) : token);
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return "ClusterLayout{root=" + root
                + ", branding=" + brandingToken
                + ", clusters=" + clusterDirs + "}";
    }
}
