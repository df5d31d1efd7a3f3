package com.vaadin.swingbridge.netbeansrcp.internal;

import java.awt.Frame;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.openide.LifecycleManager;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LifecycleManager} that shuts NetBeans down without {@code System.exit}, so the
 * hosting JVM stays alive.
 *
 * <p>On exit it disposes all frames, shuts the NB module system down, stops the
 * {@code CLIHandler} server that holds the userdir lock and closes the NB log handlers.
 * Every step is best-effort.
 */
public final class HostFriendlyLifecycleManager extends LifecycleManager {

    private static final Logger LOG = LoggerFactory.getLogger(HostFriendlyLifecycleManager.class);

    /** Guard so that repeated exit calls only tear down once. */
    private final AtomicBoolean exited = new AtomicBoolean(false);

    /** Nothing to persist. */
    @Override
    public void saveAll() {
    }

    @Override
    public void exit() {
        // The status code is only logged; nothing here calls System.exit.
        exit(0);
    }

    /**
     * Disposes the frames, shuts the NB module system down, releases the userdir lock and
     * closes the NB log handlers, all without {@code System.exit}. Subsequent calls are ignored.
     */
    @Override
    public void exit(int statusCode) {
        // compareAndSet makes the teardown run at most once, even when exit is called from several
        // threads.
        if (!exited.compareAndSet(false, true)) {
            LOG.debug("HostFriendlyLifecycleManager.exit({}) — already exited, ignoring", statusCode);
            return;
        }
        LOG.info(
                "HostFriendlyLifecycleManager.exit({}) — disposing frames and shutting down the NB module system without System.exit",
                statusCode);
        // Each frame is disposed separately, so one failure doesn't leave the rest open.
        for (Frame f : Frame.getFrames()) {
            try {
                f.dispose();
            } catch (RuntimeException e) {
                LOG.warn("Frame {} dispose failed", f.getName(), e);
            }
        }
        // Each step catches its own failures, so a failing step never skips the ones after it.
        shutDownModuleSystem();
        stopCliServer();
        closeTenantLogging();
    }

    /**
     * Reflectively runs {@code Main.getModuleSystem().shutDown(...)} through the NB system
     * classloader. A failure is logged and does not block the exit.
     */
    private void shutDownModuleSystem() {
        try {
            // Prefers a ClassLoader found in the default Lookup and falls back to the context
            // loader.
            ClassLoader systemCl = Lookup.getDefault().lookup(ClassLoader.class);
            if (systemCl == null) {
                systemCl = Thread.currentThread().getContextClassLoader();
            }
            Class<?> mainClass = Class.forName("org.netbeans.core.startup.Main", true, systemCl);
            Object moduleSystem = mainClass.getMethod("getModuleSystem").invoke(null);
            if (moduleSystem == null) {
                LOG.debug("No NB module system to shut down");
                return;
            }
            // shutDown is given a no-op Runnable; its result is only logged.
            Object result = moduleSystem.getClass().getMethod("shutDown", Runnable.class)
                    .invoke(moduleSystem, (Runnable) () -> {});
            LOG.info("NB module system shutDown() returned {}", result);
        } catch (Throwable t) {
            // Catching Throwable also covers ClassNotFoundException, reflection failures and
            // linkage errors.
            LOG.warn("NB module system shutdown failed; userdir files it holds open may linger until JVM exit.", t);
        }
    }

    /**
     * Releases the userdir lock held by {@code org.netbeans.CLIHandler} via its
     * {@code stopServer()} method, resolved through the context classloader. A failure is
     * logged and does not block the exit.
     */
    private void stopCliServer() {
        try {
            Class<?> cliHandler =
                    Class.forName(
                            "org.netbeans.CLIHandler",
                            true,
                            Thread.currentThread().getContextClassLoader());
            // This is a static method, so the receiver is null.
            cliHandler.getMethod("stopServer").invoke(null);
            LOG.info("Released userdir lock via CLIHandler.stopServer()");
        } catch (Throwable t) {
            LOG.warn(
                    "CLIHandler.stopServer() failed; the userdir lock may linger until JVM exit.",
                    t);
        }
    }

    /**
     * Detaches the root logger handlers loaded by this class's classloader, then reflectively
     * runs {@code TopLogging.flush(false)} and {@code TopLogging.close()} so that
     * {@code messages.log} is released. A failure is logged and does not block the exit.
     */
    private void closeTenantLogging() {
        ClassLoader tenantCl = getClass().getClassLoader();
        // "" names the java.util.logging root logger. Only handlers whose class comes from this
        // class's loader or a child of it are removed.
        int detached = removeHandlersLoadedBy(LogManager.getLogManager().getLogger(""), tenantCl);
        try {
            ClassLoader systemCl = Lookup.getDefault().lookup(ClassLoader.class);
            if (systemCl == null) {
                systemCl = Thread.currentThread().getContextClassLoader();
            }
            Class<?> topLogging = Class.forName("org.netbeans.core.startup.TopLogging", true, systemCl);
            // getDeclaredMethod with setAccessible reaches non-public methods. If access is
            // refused, that failure lands in the catch below.
            Method flush = topLogging.getDeclaredMethod("flush", boolean.class);
            flush.setAccessible(true);
            // Flushes before closing so buffered records reach messages.log.
            flush.invoke(null, false);
            Method close = topLogging.getDeclaredMethod("close");
            close.setAccessible(true);
            close.invoke(null);
            LOG.info("Closed NB log handlers ({} detached from the root logger); messages.log released", detached);
        } catch (Throwable t) {
            LOG.warn(
                    "Closing NB log handlers failed; messages.log may stay open (and the userdir undeletable on Windows) until JVM exit.",
                    t);
        }
    }

    /**
     * Removes from {@code root} every handler whose class was loaded by {@code loader} or one of
     * its descendants, returning how many were removed. A {@code null} logger is a no-op.
     */
    static int removeHandlersLoadedBy(java.util.logging.Logger root, ClassLoader loader) {
        if (root == null) return 0;
        int removed = 0;
        for (Handler h : root.getHandlers()) {
            if (isLoadedBy(h.getClass(), loader)) {
                root.removeHandler(h);
                removed++;
            }
        }
        return removed;
    }

    /** {@code true} iff {@code loader} is {@code cls}'s classloader or one of its parents. */
    static boolean isLoadedBy(Class<?> cls, ClassLoader loader) {
        // Walks up the parent chain. Classes from the bootstrap loader have a null loader and
        // never match.
        for (ClassLoader cl = cls.getClassLoader(); cl != null; cl = cl.getParent()) {
            if (cl == loader) return true;
        }
        return false;
    }
}
