package com.vaadin.swingbridge.netbeansrcp.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleanup tracker for the per-tenant NetBeans userdir temp roots created by {@link NetBeansLauncher#main}.
 *
 * <p>Roots are deleted in two tiers:
 * <ol>
 *   <li><b>Per session</b> &mdash; {@code NbTenantTeardown.afterRelease} calls {@link #cleanupSession};
 *       a root that cannot be fully deleted yet is handed to a bounded background retry
 *       ({@link #scheduleReclaim}).</li>
 *   <li><b>JVM exit</b> &mdash; a shutdown hook, installed on the first registration, deletes every root
 *       ever registered ({@link #deleteAll()}).</li>
 * </ol>
 *
 * <p>All deletion is best-effort.
 */
public final class TenantUserDirs {

    private static final Logger LOG = LoggerFactory.getLogger(TenantUserDirs.class);

    /** All registered roots, plus a per-session index so a session's roots can be removed on their own. */
    private static final Set<Path> ROOTS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Set<Path>> BY_SESSION = new ConcurrentHashMap<>();
    private static final AtomicBoolean HOOK_INSTALLED = new AtomicBoolean();

    /** Roots with a background reclaim running, so at most one retry runs per root. */
    private static final Set<Path> RECLAIMING = ConcurrentHashMap.newKeySet();

    /** Total time the background reclaim keeps retrying, in ms. */
    private static final long RECLAIM_BUDGET_MS = 75_000L;
    /** Wait between reclaim attempts, in ms. */
    private static final long RECLAIM_INTERVAL_MS = 1_000L;
    /** Max file paths listed by {@link #survivors}. */
    private static final int SURVIVORS_LIMIT = 20;

    private TenantUserDirs() { }

    /**
     * Records {@code root} for the given session and, on the first call, installs the JVM-exit shutdown
     * hook.
     */
    static void registerForCleanup(final String vaadinSessionId, final Path root) {
        // ROOTS keeps a root even after cleanupSession, so the JVM-exit hook tries it again. Roots
        // that are already gone are skipped cheaply.
        ROOTS.add(root);
        BY_SESSION.computeIfAbsent(vaadinSessionId, k -> ConcurrentHashMap.newKeySet()).add(root);
        // compareAndSet installs exactly one hook, even when several sessions register at the same
        // time.
        if (HOOK_INSTALLED.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(
                    new Thread(TenantUserDirs::deleteAll, "swingbridge-nb-userdir-cleanup"));
        }
    }

    /**
     * Deletes every root registered for the session and forgets them. No-op if the session registered none.
     * A root still present after the first pass is handed to {@link #scheduleReclaim}.
     */
    public static void cleanupSession(final String vaadinSessionId) {
        // Removing first makes a repeated call for the same session a no-op.
        final Set<Path> roots = BY_SESSION.remove(vaadinSessionId);
        if (roots == null) {
            return;
        }
        for (final Path root : roots) {
            deleteRecursively(root);
            // Files that are still open can survive a single pass; retry in the background.
            if (Files.exists(root)) {
                scheduleReclaim(root);
            }
        }
    }

    /**
     * Retries deleting {@code root} on a daemon thread until it is gone or {@link #RECLAIM_BUDGET_MS} has
     * passed. Each attempt is preceded by {@link System#gc()} and a {@link #RECLAIM_INTERVAL_MS} wait. At
     * most one retry runs per root. If the root survives, a WARN lists the files still present.
     */
    static void scheduleReclaim(final Path root) {
        // add() returns false when a retry for this root is already running.
        if (!RECLAIMING.add(root)) {
            return;
        }
        LOG.info("Tenant userdir root {} not fully deletable yet; retrying in the background for up to {} ms."
                + " Still present:{}", root, RECLAIM_BUDGET_MS, survivors(root));
        final Thread reclaimer = new Thread(() -> {
            // With a 75,000 ms budget and 1,000 ms waits, this makes at most about 75 attempts.
            // The first one comes after a full wait.
            final long deadline = System.currentTimeMillis() + RECLAIM_BUDGET_MS;
            try {
                while (Files.exists(root) && System.currentTimeMillis() < deadline) {
                    // Lets unreachable objects that may still hold file handles be collected
                    // before the next attempt.
                    System.gc();
                    try {
                        Thread.sleep(RECLAIM_INTERVAL_MS);
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    deleteRecursively(root);
                }
                if (!Files.exists(root)) {
                    LOG.debug("Tenant userdir root {} reclaimed by background retry", root);
                } else {
                    LOG.warn("Tenant userdir root {} not reclaimed within {} ms; leaving it to the JVM-exit"
                            + " backstop. Files still locked by an open handle:{}", root, RECLAIM_BUDGET_MS, survivors(root));
                }
            } finally {
                // Cleared in the finally, even on interrupt, so this root can be scheduled again
                // later.
                RECLAIMING.remove(root);
            }
        }, "swingbridge-nb-userdir-reclaim");
        reclaimer.setDaemon(true);
        reclaimer.start();
    }

    /**
     * Lists up to {@link #SURVIVORS_LIMIT} regular files still under {@code root}, relative to it, one per
     * line, for log messages.
     */
    static String survivors(final Path root) {
        // Files.walk throws if the root disappears in the meantime, which gives the "could not
        // list" text.
        try (final Stream<Path> paths = Files.walk(root)) {
            final StringBuilder sb = new StringBuilder();
            paths.filter(Files::isRegularFile)
                    .limit(SURVIVORS_LIMIT)
                    .forEach(p -> sb.append("\n\t").append(root.relativize(p)));
            // Empty directories are not listed. A root that holds only empty directories reports
            // "none".
            return sb.length() == 0 ? " (none — only empty directories remain)" : sb.toString();
        } catch (final IOException e) {
            return " (could not list: " + e + ")";
        }
    }

    /** JVM-exit backstop: best-effort delete of every root ever registered. */
    static void deleteAll() {
        for (final Path root : ROOTS) {
            deleteRecursively(root);
        }
    }

    /** Best-effort delete of {@code root}, deepest paths first; files that can't be deleted are skipped. */
    static void deleteRecursively(final Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (final Stream<Path> paths = Files.walk(root)) {
            // In reverse order a child sorts before its parent, e.g. "r/a/b" before "r/a" before
            // "r". That empties each directory before it is deleted.
            paths.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            // A directory that is not empty yet, or a file that is held open,
                            // throws here and is skipped. It stays for a later pass.
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                            // best-effort
                        }
                    });
        } catch (IOException | UncheckedIOException e) {
            LOG.debug("Could not fully delete tenant userdir root {}", root, e);
        }
    }
}
