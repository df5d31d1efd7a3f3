package com.vaadin.swingbridge.netbeansrcp.internal;

import com.vaadin.swingbridge.internal.runtime.SwingBridgeSessionTeardown;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Teardown for a NetBeans RCP tenant. {@link #stop} asks the tenant's platform to exit through
 * {@code org.openide.LifecycleManager#exit()}, resolved reflectively in the tenant class loader.
 * {@link #afterRelease} drops the tenant's published class loader and deletes its userdir roots.
 */
final class NbTenantTeardown implements SwingBridgeSessionTeardown.GuestTeardown {

    private static final Logger LOG = LoggerFactory.getLogger(NbTenantTeardown.class);

    /** How long {@link #stop} waits for the shutdown thread before continuing with the teardown. */
    private static final long SHUTDOWN_TIMEOUT_MS = 15_000L;

    private final ThreadGroup tenantGroup;
    private final ClassLoader tenantLoader;

    private NbTenantTeardown(final ThreadGroup tenantGroup, final ClassLoader tenantLoader) {
        this.tenantGroup = tenantGroup;
        this.tenantLoader = tenantLoader;
    }

    /**
     * Registers the teardown for the given session, carrying the tenant's thread group and class loader.
     * Called by {@link NetBeansLauncher#main} on the booting thread.
     */
    static void registerFor(final String vaadinSessionId, final ThreadGroup tenantGroup,
            final ClassLoader tenantLoader) {
        SwingBridgeSessionTeardown.registerGuestTeardown(vaadinSessionId,
                new NbTenantTeardown(tenantGroup, tenantLoader));
    }

    @Override
    public void stop(final String vaadinSessionId) {
        // Run LifecycleManager.exit() on a thread in the tenant group with the tenant loader, and wait for it
        // only a bounded time so a hung shell doesn't block the rest of the teardown. Failures are logged,
        // never thrown.
        final Thread shutdownThread = new Thread(tenantGroup, () -> {
            try {
                // Loaded through the tenant loader, so this reaches the tenant's own
                // LifecycleManager rather than one visible to this class's loader.
                final Class<?> lifecycleManagerClass = Class.forName("org.openide.LifecycleManager", true,
                        tenantLoader);
                final Object lifecycleManager = lifecycleManagerClass.getMethod("getDefault").invoke(null);
                lifecycleManagerClass.getMethod("exit").invoke(lifecycleManager);
            } catch (final Throwable t) {
                LOG.warn("NB tenant shutdown failed for session {}", vaadinSessionId, t);
            }
        }, "swingbridge-nb-shutdown-" + vaadinSessionId);
        // Code that exit() runs on this thread and that uses the context class loader sees the
        // tenant's classes.
        shutdownThread.setContextClassLoader(tenantLoader);
        shutdownThread.start();
        try {
            // Waits at most SHUTDOWN_TIMEOUT_MS (15 s). After that the shutdown thread keeps
            // running, and stop() returns anyway.
            shutdownThread.join(SHUTDOWN_TIMEOUT_MS);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag and skips the hung-thread report. The shutdown thread is
            // left running.
            Thread.currentThread().interrupt();
            return;
        }
        if (shutdownThread.isAlive()) {
            // Give up waiting, but log the hung thread's stack so a slow shutdown is visible.
            final StringBuilder hungStack = new StringBuilder();
            // The stack can be empty if the thread ends between isAlive() and this call.
            for (final StackTraceElement el : shutdownThread.getStackTrace()) {
                hungStack.append("\n\tat ").append(el);
            }
            LOG.warn("NB tenant shutdown for session {} did not finish within {} ms; continuing teardown "
                    + "best-effort. Hung shutdown-thread stack:{}", vaadinSessionId, SHUTDOWN_TIMEOUT_MS, hungStack);
        }
    }

    @Override
    public void afterRelease(final String vaadinSessionId) {
        // Drop the published class loader and delete the tenant's userdir roots.
        NetBeansLauncher.forgetTenant(vaadinSessionId);
        // The class loader is dropped first, then the userdir roots are deleted.
        TenantUserDirs.cleanupSession(vaadinSessionId);
    }

}
