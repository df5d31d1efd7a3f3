/*
 * Locates a NetBeans cluster root and builds a ClusterLayout for it. discoverAndDetect calls
 * discover and then detect, and caches the result. discover tries the system property, then the
 * directory entries of the jar list resource, then the applibs directory. Each failing source adds
 * a reason to one shared rejected list, which becomes the exception message if none succeeds.
 * Every candidate goes through locateValidRoot, which accepts the directory itself or one direct
 * child with the cluster shape.
 */
package com.vaadin.swingbridge.netbeansrcp.internal;

import com.vaadin.swingbridge.internal.runtime.SwingBridgeRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the NetBeans cluster layout ({@code platform/} + branding cluster + extras)
 * so the adapter doesn't have to hard-code paths.
 */
public final class ClusterLayoutDetector {

    private static final Logger LOG = LoggerFactory.getLogger(ClusterLayoutDetector.class);

    /** System property override; path to the cluster root. */
    public static final String CLUSTER_DIR_PROP = "swingbridge.rcp.cluster.dir";

    /** Classpath resource read through {@link SwingBridgeRunner#loadSwingAppJarList()}. */
    private static final String JAR_LIST_FILE_NAME = "swing-app-jar-list.conf";

    /**
     * Holds the first layout produced by discoverAndDetect; it stays set for the life of this
     * class, so later property or classpath changes are not seen.
     */
    private static final AtomicReference<ClusterLayout> CACHED_LAYOUT = new AtomicReference<>();

    private ClusterLayoutDetector() {}

    /**
     * Discovers the cluster root and returns its {@link ClusterLayout}.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>{@code -Dswingbridge.rcp.cluster.dir=<abs-path>} — explicit override.</li>
     *   <li>{@code swing-app-jar-list.conf} on the classpath — each directory entry gets
     *       tested as a cluster root.</li>
     *   <li>{@link SwingBridgeRunner#resolveAppLibsDirectory()} — the {@code applibs/}
     *       directory.</li>
     * </ol>
     *
     * <p>The result is cached per JVM. {@link #detect(Path)} can be called against an
     * arbitrary cluster root to bypass the cache.
     *
     * @throws IllegalStateException if no NB cluster can be located
     */
    public static ClusterLayout discoverAndDetect() {
        // Fast path: once a layout is cached, neither the filesystem nor the system property is
        // consulted again.
        ClusterLayout cached = CACHED_LAYOUT.get();
        if (cached != null) {
            return cached;
        }
        Path root = discover();
        ClusterLayout layout = detect(root);
        // If two threads race past the null check, both detect, but only the first store wins and
        // both callers return that stored instance.
        CACHED_LAYOUT.compareAndSet(null, layout);
        return CACHED_LAYOUT.get();
    }

    /**
     * Returns the absolute path of a directory that contains the NB cluster, or
     * throws if no candidate validates. See {@link #discoverAndDetect()} for the full
     * resolution order.
     */
    public static Path discover() {
        // Shared by the three sources below; each appends a human-readable reason when it cannot
        // supply a root.
        List<String> rejected = new ArrayList<>();

        Optional<Path> hit = fromSystemProperty(rejected);
        if (hit.isPresent()) {
            return hit.get();
        }

        hit = fromSwingAppJarList(rejected);
        if (hit.isPresent()) {
            return hit.get();
        }

        hit = fromAppLibs(rejected);
        if (hit.isPresent()) {
            return hit.get();
        }

        // Reached only when all three sources returned empty, so rejected lists what each one
        // tried, in order.
        throw new IllegalStateException(
                "No NetBeans Platform cluster found. Tried, in order:\n  - "
                        + String.join("\n  - ", rejected)
                        + "\nProvide the cluster via -Dswingbridge.rcp.cluster.dir=<abs-path>, "
                        + "or put a directory entry in " + JAR_LIST_FILE_NAME
                        + " on the classpath, or unzip the distribution into the applibs/ directory.");
    }

    /** Validates an explicit candidate root and builds a {@link ClusterLayout} for it. */
    public static ClusterLayout detect(Path candidate) {
        // Accepts the candidate itself or a direct child, so detect on a parent directory of the
        // real root also works.
        Path root = locateValidRoot(candidate);
        if (root == null) {
            throw new IllegalArgumentException("Path " + candidate
                    + " is not a NetBeans Platform cluster root. "
                    + "Expected etc/<X>.clusters and platform/lib/boot.jar to be present.");
        }
        // locateValidRoot already proved a *.clusters file exists here, so this lookup does not
        // throw on the empty case.
        Path clustersFile = findClustersFile(root.resolve("etc"));
        // The branding token is the clusters file name without its last extension, e.g.
        // myapp.clusters gives myapp.
        String branding = stripExt(clustersFile.getFileName().toString());
        Path platformDir = root.resolve("platform");
        Path brandingClusterDir = root.resolve(branding);
        List<Path> clusterDirs = readClusterDirs(root, clustersFile);
        ClusterLayout layout = new ClusterLayout(root, platformDir, brandingClusterDir, branding, clusterDirs);
        LOG.debug("Detected NetBeans cluster: {}", layout);
        return layout;
    }

    /**
     * Returns {@code true} if {@code dir} (or one of its direct children) points at a
     * valid NB cluster root.
     */
    public static boolean isValidClusterRoot(Path dir) {
        return locateValidRoot(dir) != null;
    }

    /**
     * Returns the normalised absolute root, or null for a null, missing or non-directory
     * candidate, or when neither it nor any direct child matches.
     */
    private static Path locateValidRoot(Path candidate) {
        if (candidate == null || !Files.isDirectory(candidate)) {
            return null;
        }
        if (matchesClusterShape(candidate)) {
            return candidate.toAbsolutePath().normalize();
        }
        // Single-level nested scan: the cluster root may sit in a direct subdirectory.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(candidate, Files::isDirectory)) {
            // The first matching child in directory-stream order wins; NIO does not specify that
            // order, so with several cluster-shaped children the choice is not predictable.
            for (Path child : ds) {
                if (matchesClusterShape(child)) {
                    return child.toAbsolutePath().normalize();
                }
            }
        } catch (IOException e) {
            // A scan failure is only logged at debug level and reported as no root found.
            LOG.debug("Could not scan {} for nested cluster", candidate, e);
        }
        return null;
    }

    /**
     * A cluster root needs an etc directory that contains a *.clusters file, plus
     * platform/lib/boot.jar.
     */
    private static boolean matchesClusterShape(Path dir) {
        Path etc = dir.resolve("etc");
        Path bootJar = dir.resolve("platform").resolve("lib").resolve("boot.jar");
        return Files.isDirectory(etc)
                && Files.isRegularFile(bootJar)
                && findClustersFileQuiet(etc) != null;
    }

    /**
     * Turns the missing-file and IO failures of findClustersFile into null so that
     * matchesClusterShape can treat them as a non-match.
     */
    private static Path findClustersFileQuiet(Path etc) {
        try {
            return findClustersFile(etc);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Path findClustersFile(Path etc) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(etc, "*.clusters")) {
            // Returns the first *.clusters entry the stream yields; any others are ignored.
            for (Path p : ds) {
                return p;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("No etc/*.clusters file under " + etc);
    }

    private static List<Path> readClusterDirs(Path root, Path clustersFile) {
        try (BufferedReader br = Files.newBufferedReader(clustersFile, StandardCharsets.UTF_8)) {
            List<Path> dirs = new ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                String trimmed = line.trim();
                // Blank lines and lines starting with # are skipped.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // Relative entries resolve against the root, e.g. platform gives <root>/platform,
                // while an absolute entry is kept as written.
                Path resolved = root.resolve(trimmed).toAbsolutePath().normalize();
                if (Files.isDirectory(resolved)) {
                    dirs.add(resolved);
                } else {
                    // Declared but missing clusters are dropped with a warning rather than
                    // failing, so clusterDirs can be shorter than the file.
                    LOG.warn("Cluster {} declared in {} does not exist", trimmed, clustersFile);
                }
            }
            return dirs;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that only starts with a dot, such as .clusters,
        // unchanged.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static Optional<Path> fromSystemProperty(List<String> rejected) {
        String value = System.getProperty(CLUSTER_DIR_PROP);
        // An unset or blank property counts as not set and lets discover move on to the next
        // source.
        if (value == null || value.isBlank()) {
            rejected.add("-D" + CLUSTER_DIR_PROP + " (not set)");
            return Optional.empty();
        }
        // The property value is made absolute against the working directory before validation.
        Path candidate = Paths.get(value).toAbsolutePath().normalize();
        Path root = locateValidRoot(candidate);
        if (root != null) {
            return Optional.of(root);
        }
        rejected.add("-D" + CLUSTER_DIR_PROP + "=" + value + " (not a valid cluster root)");
        return Optional.empty();
    }

    /**
     * The presence check goes through SwingBridgeRunner's classloader, so a missing resource is
     * reported as not on classpath instead of reaching loadSwingAppJarList.
     */
    private static Optional<Path> fromSwingAppJarList(List<String> rejected) {
        // Only consult loadSwingAppJarList() if the resource is actually on the classpath.
        if (SwingBridgeRunner.class.getClassLoader().getResource(JAR_LIST_FILE_NAME) == null) {
            rejected.add(JAR_LIST_FILE_NAME + " (not on classpath)");
            return Optional.empty();
        }
        List<Path> entries;
        try {
            // Any runtime failure while loading the list is turned into a rejected reason, so
            // discover falls through to applibs.
            entries = SwingBridgeRunner.loadSwingAppJarList();
        } catch (RuntimeException e) {
            rejected.add(JAR_LIST_FILE_NAME + " (not on classpath or unreadable)");
            return Optional.empty();
        }
        if (entries.isEmpty()) {
            rejected.add(JAR_LIST_FILE_NAME + " (empty)");
            return Optional.empty();
        }
        // Entries are tried in list order and the first valid root wins.
        for (Path entry : entries) {
            // Non-directory entries, such as jar files, are skipped without adding a rejected
            // reason.
            if (!Files.isDirectory(entry)) {
                continue;
            }
            Path root = locateValidRoot(entry);
            if (root != null) {
                return Optional.of(root);
            }
            rejected.add(JAR_LIST_FILE_NAME + " entry " + entry
                    + " (not a valid cluster root)");
        }
        return Optional.empty();
    }

    private static Optional<Path> fromAppLibs(List<String> rejected) {
        Path appLibs;
        try {
            // A runtime failure while resolving applibs is recorded together with its message,
            // letting discover throw its combined error instead.
            appLibs = SwingBridgeRunner.resolveAppLibsDirectory();
        } catch (RuntimeException notResolvable) {
            rejected.add("applibs/ (not resolvable: " + notResolvable.getMessage() + ")");
            return Optional.empty();
        }
        Path root = locateValidRoot(appLibs);
        if (root != null) {
            return Optional.of(root);
        }
        rejected.add("applibs/ at " + appLibs + " (not a valid cluster root)");
        return Optional.empty();
    }
}
