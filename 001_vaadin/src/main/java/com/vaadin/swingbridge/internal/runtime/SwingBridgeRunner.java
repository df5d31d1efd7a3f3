package com.vaadin.swingbridge.internal.runtime;

import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.pro.licensechecker.BuildType;
import com.vaadin.pro.licensechecker.LicenseChecker;
import com.vaadin.swingbridge.SwingBridgeSession;
import com.vaadin.swingbridge.internal.graphics.FilteringCrossContextMouseEnterExitEQ;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;
import com.vaadin.swingbridge.internal.graphics.VaadinKeyboardFocusManager;
import com.vaadin.swingbridge.internal.graphics.VaadinRepaintManagerProxy;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinFramePeer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.awt.AWTAccessor;
import sun.awt.AppContext;

/**
 * Runs a Swing app from one or more jars (App JAR List) in a sandboxed environment.
 */
public class SwingBridgeRunner {
    private static final String PRODUCT_VERSION = "swingbridge.version";
    private static final String PRODUCT_NAME = "vaadin-swingbridge";

    private final static Logger LOG = LoggerFactory.getLogger(SwingBridgeRunner.class);

    private static final int WINDOW_LOOKUP_DELAY_MS = 100;
    private static final int WINDOW_LOOKUP_TIMEOUT_MS = 5000;
    /**
     * Keys are written from the run's thread group name (see runInIsolatedAppContext) but read
     * with session.id(), so reuse only happens when the two match. Values are weak, so this map
     * never keeps an AppContext alive; a cleared reference counts as "no context" and a new one is
     * created.
     */
    private static final ConcurrentHashMap<String, WeakReference<AppContext>> SESSION_SERVICE = new ConcurrentHashMap<>();

    /**
     * Upper bound for waiting on the disposal of an isolated {@code AppContext}
     * when a Vaadin session goes away, so a hanging dispose does not block
     * session destruction indefinitely.
     */
    private static final long APPCONTEXT_DISPOSE_TIMEOUT_MS = 10_000L;

    /**
     * System-scoped thread group under which per-session {@code AppContext}
     * disposal is carried out, off the tenant's own session-group thread (see
     * {@link #disposeAppContextOffTenant}).
     */
    private static final ThreadGroup TEARDOWN_GROUP = createTeardownGroup();

    /**
     * Climbs from the current thread's group to the topmost ancestor, so the teardown group hangs
     * directly under the root and not under whatever group happened to load this class.
     */
    private static ThreadGroup createTeardownGroup() {
        var group = Thread.currentThread().getThreadGroup();
        ThreadGroup parent;
        while ((parent = group.getParent()) != null) {
            group = parent;
        }
        return new ThreadGroup(group, "swingbridge-teardown");
    }

    /** The shared system-scoped group used for off-tenant teardown. */
    static ThreadGroup teardownThreadGroup() {
        return TEARDOWN_GROUP;
    }

    /**
     * Create a new SwingBridgeSession instance. A SwingBridgeSession occupies
     * an Isolated Root Thread Group and an Isolated App Context
     * which will be reused for all the subsequent Swing app runs within the session.
     *
     * @param swingAppMainFQN The fully qualified name of the main class of the Swing app to run.
     * @return a new SwingBridgeSession instance.
     */
    public static SwingBridgeSession createSession(String swingAppMainFQN) {
        // Needs a current VaadinSession (a Vaadin request or UI access thread). The id is the
        // wrapped HTTP session id, the same id that teardown later receives from the destroy
        // listener.
        return new SwingBridgeSession(VaadinSession.getCurrent().getSession().getId(), swingAppMainFQN);
    }

    /**
     * Run the Swing app specified by the SwingBridgeSession "session".
     *
     * @param session the SwingBridgeSession instance. Obtain with createSession() factory method.
     * @return a CompletableFuture of the visible JFrame.
     */
    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session) {
        return runSwingApp(session, SwingBridgeRunner::defaultDirectoryClassLoader);
    }

    /**
     * Run the Swing app specified by the SwingBridgeSession "session" in an external class loader
     * that loads classes from an external Swing app jars.
     *
     * @param session             the SwingBridgeSession instance. Obtain with createSession() factory method.
     * @param classLoaderSupplier the supplier of the URLClassLoader instance which loads classes from an
     *                            external Swing app jar.
     * @return a CompletableFuture of the visible JFrame
     */
    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session, Supplier<URLClassLoader> classLoaderSupplier) {
        // An empty array rather than null, so the guest's main always gets a non-null String[].
        return runSwingApp(session, classLoaderSupplier, new String[0]);
    }

    /**
     * Run the Swing app specified by the SwingBridgeSession "session" in an external class loader
     * that loads classes from an external Swing app jars, with command-line arguments.
     *
     * @param session             the SwingBridgeSession instance. Obtain with createSession() factory method.
     * @param classLoaderSupplier the supplier of the URLClassLoader instance which loads classes from an
     *                            external Swing app jar.
     * @param mainMethodArgs      command-line arguments passed to the Swing app's main method.
     * @return a CompletableFuture of the visible JFrame
     */
    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session,
                                                        Supplier<URLClassLoader> classLoaderSupplier,
                                                        String[] mainMethodArgs) {
        return runSwingApp(session, WINDOW_LOOKUP_DELAY_MS, WINDOW_LOOKUP_TIMEOUT_MS, classLoaderSupplier, mainMethodArgs);
    }

    /**
     * Run the Swing app specified by the SwingBridgeSession "session" in an external class loader,
     * with command-line arguments, using a custom frame resolver for reuse scenarios.
     *
     * @param session             the SwingBridgeSession instance.
     * @param classLoaderSupplier the supplier of the URLClassLoader instance.
     * @param mainMethodArgs      command-line arguments passed to the Swing app's main method.
     * @param reuseFrameResolver  a function that resolves the visible JFrame when the app is already running.
     * @return a CompletableFuture of the visible JFrame.
     */
    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session,
                                                        Supplier<URLClassLoader> classLoaderSupplier,
                                                        String[] mainMethodArgs,
                                                        Function<ThreadGroup, JFrame> reuseFrameResolver) {
        return runSwingApp(session, WINDOW_LOOKUP_DELAY_MS, WINDOW_LOOKUP_TIMEOUT_MS, classLoaderSupplier, mainMethodArgs, reuseFrameResolver);
    }

    /**
     * Run the Swing app specified by the SwingBridgeSession "session" in an external class loader
     * that loads classes from an external Swing app jars, with command-line arguments.
     *
     * @param session                     the SwingBridgeSession instance.
     * @param delayForFrameLookupInMillis the delay in milliseconds before looking up the JFrame.
     * @param timeoutInMillis             the maximum time in milliseconds to wait for a visible JFrame.
     * @param classLoaderSupplier         the supplier of the URLClassLoader instance.
     * @param mainMethodArgs              command-line arguments passed to the Swing app's main method.
     * @return a CompletableFuture of the visible JFrame.
     */
    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session,
                                                        int delayForFrameLookupInMillis,
                                                        int timeoutInMillis,
                                                        Supplier<URLClassLoader> classLoaderSupplier,
                                                        String[] mainMethodArgs) {
        // A null resolver selects the default visible-JFrame polling.
        return runSwingApp(session, delayForFrameLookupInMillis, timeoutInMillis, classLoaderSupplier, mainMethodArgs, null);
    }

    /**
     * Run the Swing app specified by the SwingBridgeSession "session" in an external class loader
     * that loads classes from an external Swing app jars, with an optional custom frame resolver.
     * When {@code frameResolver} is non-null it replaces
     * the default JFrame-scanning logic.
     *
     * @param session                     the SwingBridgeSession instance.
     * @param delayForFrameLookupInMillis the delay in milliseconds before looking up the JFrame.
     * @param timeoutInMillis             the maximum time in milliseconds to wait for a visible JFrame.
     * @param classLoaderSupplier         the supplier of the URLClassLoader instance.
     * @param mainMethodArgs              command-line arguments passed to the Swing app's main method.
     * @param frameResolver               optional resolver that returns the JFrame for this session.
     * @return a CompletableFuture of the visible JFrame.
     */
    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session,
                                                        int delayForFrameLookupInMillis,
                                                        int timeoutInMillis,
                                                        Supplier<URLClassLoader> classLoaderSupplier,
                                                        String[] mainMethodArgs,
                                                        Function<ThreadGroup, JFrame> frameResolver) {
        // Only runs this license check on the reuse path; the new-context path checks again in
        // runInIsolatedAppContext.
        checkLicense();
        // Both hooks are installed before any guest code runs in this call, so output from main is
        // already attributed. Repeat calls are no-ops.
        TenantConsolePrefixer.installIfEnabled();
        TenantLogContextResolver.installIfNeeded();

        WeakReference<AppContext> existingAppContextRef = SESSION_SERVICE.get(session.id());
        // Reuse requires a registered, still-reachable context; otherwise control falls through to
        // creating a fresh one.
        var existingAppContext = existingAppContextRef != null ? existingAppContextRef.get() : null;
        if (existingAppContext != null) {
            var existingAppContextTG = existingAppContext.getThreadGroup();
            LOG.debug("Reusing existing isolated AppContext for Swing app: {}", session.swingAppMainFQN());
            CompletableFuture<JFrame> appFuture = new CompletableFuture<>();
            // The lookup thread joins the existing context's thread group, so AppContext lookups
            // from it (and with them Window.getWindows()) resolve to that session's context.
            new Thread(existingAppContextTG, () -> {
                try {
                    var frame = frameResolver != null
                            ? frameResolver.apply(existingAppContextTG)
                            : lookupCurrentlyVisibleJFrameInstance(existingAppContextTG, delayForFrameLookupInMillis, timeoutInMillis).get();
                    // "No frame" completes normally with null, not exceptionally; callers must
                    // handle a null frame.
                    if (frame == null) {
                        appFuture.complete(null);
                        return;
                    }
                    // Assumes the frame's peer is a VaadinFramePeer. A ClassCastException here is
                    // caught below and completes the future exceptionally.
                    var peer = (VaadinFramePeer) AWTAccessor.getComponentAccessor().getPeer(frame);
                    SwingBridgeWindowManager.getInstance(session.id()).addWindow(peer);
                    // The reused frame is marked dirty in full, so it is painted entirely rather
                    // than only the regions changed since the last paint.
                    RepaintManager.currentManager(frame).markCompletelyDirty(frame.getRootPane());
                    appFuture.complete(frame);
                } catch (Exception e) {
                    appFuture.completeExceptionally(e);
                }
            }).start();
            return appFuture;
        }

        LOG.debug("Creating new isolated AppContext for Swing app: {}", session.swingAppMainFQN());
        // A new thread group per fresh run; its name becomes the registry key once the AppContext
        // is created.
        var tg = new IsolatedRootThreadGroup(session.id());
        logRunCorrelation(session, tg);
        // A failing main does not abort the run, because the app may already have shown a window.
        // Lookup still runs, and the failure is rethrown only when no frame was found.
        var frameInstantiator = (Function<URLClassLoader, JFrame>) (urlClassLoader) -> {
            Throwable mainMethodFailure = null;
            try {
                runMainMethod(session.swingAppMainFQN(), urlClassLoader, mainMethodArgs);
            } catch (Throwable e) {
                mainMethodFailure = e;
                LOG.error("Error while running Swing app main method, but will continue looking up app's visible window", e);
            }
            JFrame frame;
            try {
                frame = frameResolver != null
                        ? frameResolver.apply(tg)
                        : lookupCurrentlyVisibleJFrameInstance(tg, delayForFrameLookupInMillis, timeoutInMillis).get();
            } catch (Exception e) {
                LOG.error("Error while looking up Swing app's visible window", e);
                frame = null;
            }
            // runMainMethod wraps everything in a RuntimeException, so the first branch normally
            // applies. A null frame without a main failure is returned as null.
            if (frame == null && mainMethodFailure != null) {
                if (mainMethodFailure instanceof RuntimeException re) {
                    throw re;
                }
                if (mainMethodFailure instanceof Error err) {
                    throw err;
                }
                throw new RuntimeException(mainMethodFailure);
            }
            return frame;
        };

        return runInIsolatedAppContext(tg, classLoaderSupplier, frameInstantiator);
    }

    /**
     * Releases every isolated {@code AppContext} belonging to the Vaadin session
     * {@code vaadinSessionId} and drops its reference. The registry is keyed by a
     * composite {@code vaadinSessionId|...} key, so entries are matched on their
     * Vaadin session id part. Each {@code AppContext} is disposed off the tenant's
     * thread group ({@link #disposeAppContextOffTenant}). A no-op when no context
     * is registered.
     */
    public static void releaseSession(String vaadinSessionId) {
        // Drop the per-session log identity before releasing the contexts.
        TenantLogIds.clearForVaadinSession(vaadinSessionId);
        // Disposal runs inside the predicate, before each entry is removed, and each one can block
        // up to APPCONTEXT_DISPOSE_TIMEOUT_MS. Two contexts for one session can therefore take up
        // to 20 s. Entries whose reference was already cleared are removed without a dispose.
        SESSION_SERVICE.entrySet().removeIf(entry -> {
            // Compares only the part before the first '|'; a key without '|' is compared whole.
            if (!vaadinSessionIdOf(entry.getKey()).equals(vaadinSessionId)) {
                return false;
            }
            var appContext = entry.getValue().get();
            if (appContext != null) {
                disposeAppContextOffTenant(appContext, entry.getKey());
            }
            return true;
        });
    }

    /**
     * Disposes an isolated {@code AppContext} on a thread of the system-scoped
     * teardown thread group and waits at most {@link #APPCONTEXT_DISPOSE_TIMEOUT_MS}
     * for it. A dispose that overruns the bound is abandoned and only logged.
     */
    private static void disposeAppContextOffTenant(AppContext appContext, String sessionKey) {
        // AppContext.dispose refuses to run from a thread inside the context's own thread group,
        // so disposal gets its own thread in the teardown group.
        var disposer = new Thread(TEARDOWN_GROUP, () -> {
            try {
                appContext.dispose();
                LOG.debug("Disposed isolated AppContext for session {}", sessionKey);
            } catch (Throwable t) {
                LOG.warn("Error disposing isolated AppContext for session {}; dropping its reference anyway.", sessionKey, t);
            }
        }, "swingbridge-appcontext-dispose");
        disposer.start();
        try {
            // Bounded wait: an overrunning disposer keeps running on its own; it is only no longer
            // waited for.
            disposer.join(APPCONTEXT_DISPOSE_TIMEOUT_MS);
        } catch (InterruptedException e) {
            // Interruption ends the wait early but does not stop the disposer. The interrupt flag
            // is restored and the isAlive check below still runs.
            Thread.currentThread().interrupt();
        }
        // In every case removeIf still drops the registry entry.
        if (disposer.isAlive()) {
            LOG.warn("AppContext dispose for session {} did not finish within {} ms; dropping its reference anyway.",
                    sessionKey, APPCONTEXT_DISPOSE_TIMEOUT_MS);
        }
    }

    /**
     * Registers a per-run correlation id for this run's tenant ThreadGroup with
     * {@link TenantLogIds} and emits one INFO line linking that run id to the
     * Vaadin session, the app and, if known, the user identity.
     */
    private static void logRunCorrelation(SwingBridgeSession session, ThreadGroup tenantAnchor) {
        // Registered before any guest thread starts in this group.
        String runId = TenantLogIds.register(tenantAnchor);
        String identity = TenantLogIds.identityOf(session.id());
        // The user segment is appended only when an identity is known for the session.
        LOG.info("Swing app run {}: vaadinSession={} app={}{}",
                runId, session.vaadinSessionId(), session.swingAppMainFQN(),
                identity != null ? " user=" + identity : "");
    }

    /**
     * Returns the Vaadin session id part (before the first {@code '|'}) of a
     * composite key used in {@link #SESSION_SERVICE}, or the key unchanged when
     * it has no {@code '|'}.
     */
    private static String vaadinSessionIdOf(String span) {
        // Cuts at the first '|': "A|b|c" yields "A", and "A" yields "A".
        int bar = span.indexOf('|');
        return bar >= 0 ? span.substring(0, bar) : span;
    }

    /**
     * Create a new URLClassLoader instance that loads classes from App JAR List jars.
     *
     * @return the App JAR List URLClassLoader instance.
     */
    public static URLClassLoader defaultDirectoryClassLoader() {
        var jars = SwingBridgeJarResolver.loadJarsFromDirectory();
        // This class's loader is the parent, so with parent-first delegation any class it can see
        // is taken from it before the app jars.
        return createClassLoader(jars, SwingBridgeRunner.class.getClassLoader());
    }

    private static CompletableFuture<JFrame> runInIsolatedAppContext(
            ThreadGroup appSessionThreadGroup,
            Supplier<URLClassLoader> classLoaderSupplier,
            Function<URLClassLoader, JFrame> frameInstantiator) {
        checkLicense();

        CompletableFuture<JFrame> runAppFuture = new CompletableFuture<>();
        // The class loader is created on the calling thread, before the app thread exists.
        var appClassLoader = classLoaderSupplier.get();

        // The app thread lives in the session's thread group; the AppContext created first on it
        // is registered under that group's name.
        Thread appThread = new Thread(appSessionThreadGroup, () -> {
            try {
                // Must come before invokeAndWait: EventQueue posts to the current AppContext's
                // queue, so the context must exist for the setup below to run on this session's
                // dispatch thread.
                SESSION_SERVICE.put(appSessionThreadGroup.getName(), new WeakReference<>(SwingBridgeToolkit.createNewAppContext()));
                LOG.debug("Created new isolated AppContext for Swing app: {}", appSessionThreadGroup.getName());
                // Run in isolated app context.
                EventQueue.invokeAndWait(() -> {
                    // Create and set clipboard corresponding to the current app session.
                    ((SwingBridgeToolkit) Toolkit.getDefaultToolkit()).createClipboard();
                    // Install the per-context mouse enter/exit event filter.
                    Toolkit.getDefaultToolkit().getSystemEventQueue()
                            .push(new FilteringCrossContextMouseEnterExitEQ());
                    new VaadinRepaintManagerProxy(appSessionThreadGroup.getName());

                    // invokeLater defers the repaint until after the internal frame has been
                    // added, so the desktop pane is painted with its new child.
                    Toolkit.getDefaultToolkit().addAWTEventListener((event) -> {
                        if (event.getID() == ContainerEvent.COMPONENT_ADDED) {
                            var containerEvent = (ContainerEvent) event;
                            if (containerEvent.getChild() instanceof JInternalFrame) {
                                Container parent = ((ContainerEvent) event).getChild().getParent();
                                if (parent instanceof JDesktopPane dp) {
                                    SwingUtilities.invokeLater(() -> {
                                        RepaintManager.currentManager(dp).markCompletelyDirty(dp);
                                    });
                                }
                            }
                        }
                    }, AWTEvent.CONTAINER_EVENT_MASK);
                    // The current KeyboardFocusManager is kept per AppContext, so setting it here
                    // affects only this session.
                    KeyboardFocusManager.setCurrentKeyboardFocusManager(new VaadinKeyboardFocusManager());
                });
                // main runs on this app thread, not on the dispatch thread, after all per-context
                // setup. It sees the app class loader as the thread's context loader.
                var frame = frameInstantiator.apply(appClassLoader);
                // The future completes at once, before this delayed show fires 250 ms later. A
                // resolver-supplied frame may therefore not yet be visible when callers receive
                // it.
                if (frame != null) {
                    runWithDelay(() -> {
                        // Show the frame shortly after startup and repaint it completely.
                        SwingUtilities.invokeLater(() -> {
                            frame.setVisible(true);
                            RepaintManager.currentManager(frame).markCompletelyDirty(frame.getRootPane());
                        });
                    }, 250);
                }
                runAppFuture.complete(frame);
            } catch (Throwable e) {
                LOG.error("Error while trying to run the Swing app in isolated AppContext", e);
                runAppFuture.completeExceptionally(e);
            }
        });
        // Set before start so that guest code resolving classes or resources through the context
        // loader uses the app jars.
        appThread.setContextClassLoader(appClassLoader);
        appThread.start();

        return runAppFuture;
    }

    /**
     * Runs the specified Swing app main method with the provided classloader.
     *
     * @param mainClassName Swing app main class name.
     * @param appClassLoader URLClassLoader instance to load the Swing app classes and run it.
     */
    public static void runMainMethod(String mainClassName, URLClassLoader appClassLoader) {
        runMainMethod(mainClassName, appClassLoader, new String[0]);
    }

    /**
     * Runs the specified Swing app main method with the provided classloader and command-line arguments.
     *
     * @param mainClassName   Swing app main class name.
     * @param appClassLoader  URLClassLoader instance to load the Swing app classes and run it.
     * @param args            command-line arguments passed to the main method.
     */
    public static void runMainMethod(String mainClassName, URLClassLoader appClassLoader, String[] args) {
        try {
            // Initialises the class, so the guest's static initialisers run here under the app
            // loader.
            Class<?> mainClass = Class.forName(mainClassName, true, appClassLoader);
            Method mainMethod = mainClass.getMethod("main", String[].class);
            // The cast passes the array as the single main argument; without it, varargs would
            // spread the array and an empty one would mean zero arguments.
            mainMethod.invoke(null, (Object) args);
        } catch (Throwable e) {
            LOG.error("Error while trying to run Swing app main method: {}", mainClassName, e);
            // Catches Throwable, including Errors. A guest exception arrives as RuntimeException,
            // then InvocationTargetException, then the original.
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the App JAR List (Swing App Jars and their dependencies).
     *
     * @return list of jars (paths to jars)
     */
    public static List<Path> loadSwingAppJarList() {
        return SwingBridgeJarResolver.loadSwingAppJarList();
    }

    /**
     * Loads the App JAR List from the app libs directory.
     *
     * @return list of jars (paths to jars) from the directory
     */
    public static List<Path> loadJarsFromDirectory() {
        return SwingBridgeJarResolver.loadJarsFromDirectory();
    }

    /**
     * Resolves the app libs directory path.
     *
     * @return the path to the app libs directory
     */
    public static Path resolveAppLibsDirectory() {
        return SwingBridgeJarResolver.resolveAppLibsDirectory();
    }

    /**
     * Creates a new classloader that loads classes from the App JAR List jars.
     * If parent is null then the new classloader is defined with the bootstrap class loader of the current Java runtime.
     *
     * @param jars   App JAR List jars
     * @param parent parent classloader.
     * @return the App JAR List classloader instance.
     */
    public static URLClassLoader createClassLoader(List<Path> jars,ClassLoader parent) {
        LOG.debug("Creating URLClassLoader with jars. Total jars: {}. Parent: {}", jars.size(), parent == null ? "null" : parent.getClass().getName());
        URL[] urls = jars.stream().map(SwingBridgeRunner::toURL).toArray(URL[]::new);
        return new URLClassLoader(urls, parent); // null means the bootstrap class loader
    }

    private static URL toURL(Path p) {
        try {
            return p.toUri().toURL();
        } catch (MalformedURLException e) {
            // The failing path becomes the exception message.
            throw new IllegalArgumentException(p.toString(), e);
        }
    }

    /**
     * Looks up the currently visible JFrame instance in the given thread group.
     *
     * @param threadGroup thread group to look up the JFrame in.
     * @return the currently visible JFrame instance or null if not found.
     */
    public static CompletableFuture<JFrame> lookupCurrentlyVisibleJFrameInstance(ThreadGroup threadGroup) {
        return lookupCurrentlyVisibleJFrameInstance(threadGroup, WINDOW_LOOKUP_DELAY_MS, WINDOW_LOOKUP_TIMEOUT_MS);
    }

    /**
     * Looks up the currently visible JFrame instance in the given thread group.
     *
     * @param threadGroup the thread group to look up the JFrame in.
     * @param delayInMillis delay in milliseconds to use wait before looking up the JFrame.
     *                     This is needed because the Swing app main method is executed in a separate
     *                     thread until the Swing app creates a visible JFrame. It should be set
     *                     to a reasonably small value (e.g. 100 ms) to avoid unnecessary CPU usage.
     * @param timeoutInMillis the maximum time in milliseconds to wait for the Swing app's main method
     *                          to create a visible JFrame.
     * @return the currently visible JFrame instance or null if not found.
     */
    public static CompletableFuture<JFrame> lookupCurrentlyVisibleJFrameInstance(ThreadGroup threadGroup, int delayInMillis, int timeoutInMillis) {
        LOG.debug("Looking up visible JFrame instance in thread group: {}, delay: {} ms, timeout: {} ms.", threadGroup.getName(), delayInMillis, timeoutInMillis);
        CompletableFuture<JFrame> future = new CompletableFuture<>();
        // Polling runs inside the given group, so the timer and window scan belong to that group's
        // AppContext.
        new Thread(threadGroup, () -> {
            try {
                JFrame visibleFrame;
                long started = System.currentTimeMillis();
                // Each attempt blocks for about delayInMillis, so 100 ms against 5000 ms gives
                // roughly 50 scans. The timeout is checked after each scan, so at least one scan
                // runs even with a zero timeout, and the total can overrun by one delay.
                do {
                    visibleFrame = lookupCurrentlyVisibleJFrameInstance(delayInMillis);
                } while (visibleFrame == null && System.currentTimeMillis() - started < timeoutInMillis);
                future.complete(visibleFrame);
            } catch (Exception e) {
                LOG.error("JFrame instance lookup error", e);
                throw new RuntimeException(e);
            }
        }).start();
        return future;
    }

    /**
     * Looks up the currently visible JFrame instance.
     *
     * @param delayInMillis delay in milliseconds to use before looking up the JFrame.
     *                          This is needed because the Swing app main method is executed in a separate
     *                          thread until the Swing app creates a visible JFrame. It should be set
     *                          to a reasonably small value (e.g. 100 ms) to avoid unnecessary CPU usage.
     * @return the currently visible JFrame instance or null if not found.
     */
    public static JFrame lookupCurrentlyVisibleJFrameInstance(int delayInMillis) {
        LOG.debug("Looking up visible JFrame instance with a delay of {} ms.", delayInMillis);
        CompletableFuture<JFrame> future = new CompletableFuture<>();
        runWithDelay(() -> {
            try {
                // With several visible JFrames, the first in Window.getWindows() order wins.
                var frame = Arrays.stream(Window.getWindows())
                        .filter(w -> w instanceof JFrame)
                        .filter(Component::isVisible)
                        .map(f -> (JFrame) f)
                        .findFirst()
                        .orElse(null);
                future.complete(frame);
            } catch (Exception ex) {
                LOG.error("Visible JFrame lookup run error", ex);
                throw new RuntimeException(ex);
            }
        }, delayInMillis);
        try {
            // Blocks until the timer fires on the dispatch thread. Calling this from that dispatch
            // thread would wait forever.
            return future.get();
        } catch (InterruptedException e) {
            // Restore the interrupt flag and return null (no frame) instead of
            // propagating the interruption out of this lookup.
            Thread.currentThread().interrupt();
            LOG.debug("Visible JFrame lookup interrupted; treating as no frame.");
            return null;
        } catch (Exception e) {
            LOG.error("Visible JFrame lookup error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the task once on the dispatch thread after delayInMillis, then stops the timer. The
     * finally block stops it even when the task throws.
     */
    public static void runWithDelay(Runnable runnable, int delayInMillis) {
        LOG.debug("Running task with a delay of {} ms.", delayInMillis);
        // The reference lets the callback reach its own timer, which a lambda cannot name before
        // assignment.
        AtomicReference<Timer> timerRef = new AtomicReference<>();
        Timer timer = new Timer(delayInMillis, e -> {
            try {
                runnable.run();
            } finally {
                timerRef.get().stop();
            }
        });
        // Set before start, so the callback never sees null.
        timerRef.set(timer);
        timer.start();
    }

    private static void checkLicense() {
        // Requires a current VaadinService. Production mode skips the check entirely.
        if (VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            return;
        }
        // A missing properties file gives a null stream; load then throws, and the exception is
        // caught, leaving the version empty. A file without the key yields null.
        String version = "";
        try {
            Properties prop = new Properties();
            prop.load(SwingBridgeRunner.class.getClassLoader().getResourceAsStream("swingbridge-version.properties"));
            version = prop.getProperty(PRODUCT_VERSION);
        } catch (Exception e) {
            LOG.debug("Could not load swingbridge-version.properties", e);
        }
        LicenseChecker.checkLicense(PRODUCT_NAME, version, BuildType.DEVELOPMENT);
    }
}
