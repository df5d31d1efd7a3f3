package com.vaadin.swingbridge.javafx.internal.runtime;

import com.vaadin.flow.server.SessionDestroyListener;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.pro.licensechecker.BuildType;
import com.vaadin.pro.licensechecker.LicenseChecker;
import com.vaadin.swingbridge.SwingBridge;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeScreenMetrics;
import com.vaadin.swingbridge.javafx.JavaFXBridgeSession;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXClipboards;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXFileDialogs;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;
import com.vaadin.swingbridge.javafx.internal.interop.JavaFXBridgeInteropRegistry;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches and tracks embedded JavaFX applications inside a Vaadin session.
 *
 * <p>
 * A single shared {@code javafx.application.Platform} is started lazily on the
 * first {@link #runJavaFXApp} call and reused for every later session. Each
 * session gets its own {@link URLClassLoader} (keyed by the session id) and
 * its own {@code Application.start()} invocation on the shared FX thread.
 */
public class JavaFXBridgeRunner {

    private static final String SWING_BRIDGE_PRODUCT_NAME = "vaadin-swingbridge";
    private static final String SWING_BRIDGE_VERSION_FILE = "swingbridge-version.properties";
    private static final String SWING_BRIDGE_VERSION_PROPERTY = "swingbridge.version";

    private static final Logger LOG = LoggerFactory
            .getLogger(JavaFXBridgeRunner.class);

    /** How long to wait for a visible window before assuming launch failed. */
    private static final int WINDOW_LOOKUP_TIMEOUT_MS = 10_000;
    private static final int WINDOW_LOOKUP_POLL_MS = 100;

    /**
     * Grace period, in milliseconds, that the oldest visible top-level window
     * must stay the oldest before it is accepted while the primary stage has
     * not been seen yet.
     */
    static final int PRIMARY_STAGE_GRACE_MS = 1_000;

    // Per-session state: ClassLoader + JavaFX Application.
    private static final ConcurrentHashMap<String, JavaFXSessionContext> SESSION_SERVICE = new ConcurrentHashMap<>();

    private static final AtomicBoolean PLATFORM_LAUNCHED = new AtomicBoolean(
            false);
    private static final AtomicBoolean SESSION_LISTENER_INSTALLED = new AtomicBoolean(
            false);

    /**
     * Bundles a session's classloader with the {@link Application} instance it
     * spawned and its primary {@link Stage}, so window lookup can match the
     * primary stage by identity and teardown can call
     * {@code Application.stop()} on the right instance.
     */
    private static final class JavaFXSessionContext {
        final URLClassLoader classLoader;
        volatile Application application;
        volatile Stage primaryStage;
        /**
         * Set once the primary stage's window has been found visible; later
         * lookups then accept the oldest top-level window without waiting for
         * the grace period.
         */
        volatile boolean primaryStageSeen;

        JavaFXSessionContext(URLClassLoader classLoader) {
            this.classLoader = classLoader;
        }
    }

    /**
     * Launches a JavaFX application asynchronously. Returns the ID of the
     * window that should be displayed when the launch succeeds, or fails if
     * the JavaFX application has failed to launch.
     *
     * <p>
     * In case the session ID is already in use, no new application is started,
     * but the ID of the session's visible window will be returned.
     *
     * @param session
     *            the session containing all the details needed to run an app
     * @param classLoaderSupplier
     *            supplier that builds (or returns) the configured
     *            {@link URLClassLoader}
     * @return a future that fails if the launch fails, or complete with the
     *         window ID of the currently active window.
     */
    public static CompletableFuture<String> runJavaFXApp(
            JavaFXBridgeSession session,
            Supplier<URLClassLoader> classLoaderSupplier) {
        return runJavaFXApp(session, classLoaderSupplier, null);
    }

    /**
     * Overload that lets a caller supply a {@code stageResolver} to choose
     * which {@link Stage} should be wrapped when the JavaFX app spawns
     * additional stages beyond the one passed to {@code Application.start}.
     *
     * <p>
     * The resolver is invoked on the JavaFX Application Thread (via
     * {@link Platform#runLater}) under the session's tenancy, and receives the
     * {@link Application} instance created for the session. It is polled until
     * it returns a stage; the window of that stage becoming visible completes
     * the returned future.
     *
     * <p>
     * Pass {@code null} to keep the default behaviour (visible-window poll
     * matched against the primary stage passed to {@code Application.start}).
     *
     * @param session
     *            see {@link #runJavaFXApp(JavaFXBridgeSession, Supplier)}
     * @param classLoaderSupplier
     *            see {@link #runJavaFXApp(JavaFXBridgeSession, Supplier)}
     * @param stageResolver
     *            optional resolver applied to the new {@link Application}; may
     *            be {@code null}
     * @return a future like the two-arg overload
     */
    public static CompletableFuture<String> runJavaFXApp(
            JavaFXBridgeSession session,
            Supplier<URLClassLoader> classLoaderSupplier,
            Function<Application, Stage> stageResolver) {
        // Runs on every call, cache hits included, and before any session state exists, so a
        // failing check leaves nothing registered.
        checkLicense();
        installSessionDestroyListenerOnce();
        final String sessionId = session.id();

        // Only contexts keyed "<vaadinSessionId>|..." are removed by the session-destroy listener;
        // other ids stay in the map until a failed or timed-out launch drops them.
        JavaFXSessionContext existing = SESSION_SERVICE.get(sessionId);
        if (existing != null) {
            LOG.debug("Reusing existing JavaFX session: {}", sessionId);
            // Cache hits return the currently visible window for this session
            // without re-running Application.start().
            return lookupVisibleWindow(sessionId, existing, stageResolver);
        }

        LOG.info("Creating new JavaFX session: {}", sessionId);
        // The supplier is only invoked on a cache miss.
        URLClassLoader appClassLoader = classLoaderSupplier.get();
        LOG.debug("ClassLoader created with URLs: {}",
                Arrays.toString(appClassLoader.getURLs()));
        JavaFXSessionContext ctx = new JavaFXSessionContext(appClassLoader);
        // Stored before the launch starts, so a second call with the same id takes the cache-hit
        // path; failLaunch and the timeout branch remove it again.
        SESSION_SERVICE.put(sessionId, ctx);
        // Register class loader mapping so the session can be found from the
        // application's class loader
        JavaFXSessionRegistry.registerClassLoader(appClassLoader, sessionId);

        // Lazily start the shared JavaFX platform on first call.
        ensurePlatformStarted();

        CompletableFuture<String> launch = new CompletableFuture<>();

        // Do the blocking sequence (instantiation, init(), start() dispatch and
        // the window poll) on a virtual thread so the caller is not blocked.
        Thread.ofVirtual().name("javafx-launch-" + sessionId)
                .start(() -> launchSession(session, ctx, stageResolver, launch));
        return launch;
    }

    /**
     * The launch body of
     * {@link #runJavaFXApp(JavaFXBridgeSession, Supplier, Function)}, running
     * on a virtual thread: instantiate and initialize the {@link Application}
     * under the session tenancy, start it on the FX thread, then wait for the
     * window and complete {@code launch}.
     */
    private static void launchSession(JavaFXBridgeSession session,
            JavaFXSessionContext ctx, Function<Application, Stage> stageResolver,
            CompletableFuture<String> launch) {
        final String sessionId = session.id();

        // Resolve and instantiate the Application class inside the session's
        // URLClassLoader, then run init() off the FX thread.
        final Application app;
        try {
            // Class.forName with initialize=true runs the app's static initializers, so they and
            // init() see the session's context class loader and tenancy.
            app = asTenant(sessionId, ctx.classLoader, () -> {
                Class<?> appCls = Class.forName(session.javafxAppMainFQN(),
                        true, ctx.classLoader);
                if (!Application.class.isAssignableFrom(appCls)) {
                    throw new IllegalStateException(
                            session.javafxAppMainFQN()
                                    + " is not a javafx.application.Application subclass");
                }
                // A missing or inaccessible no-arg constructor throws here and is reported through
                // failLaunch.
                Application instance = (Application) appCls
                        .getDeclaredConstructor().newInstance();
                // Published before init() so stopApplication can find it; until then its null
                // check makes stop a no-op.
                ctx.application = instance;
                instance.init();
                return instance;
            });
        } catch (Throwable t) {
            failLaunch(sessionId, launch, t);
            return;
        }

        // Now dispatch start(Stage) to the FX thread under the session's
        // tenancy.
        Platform.runLater(() -> {
            try {
                asTenant(sessionId, ctx.classLoader, () -> {
                    // Stage must be constructed on the FX Application Thread, hence inside
                    // runLater.
                    Stage stage = new Stage();
                    ctx.primaryStage = stage;
                    // Register the primary stage with its session before
                    // start() runs.
                    JavaFXSessionRegistry.registerJfxWindow(stage, sessionId);
                    app.start(stage);
                    return null;
                });
            } catch (Throwable t) {
                // This completes the future from the FX thread; the poll below sees isDone() and
                // stops.
                failLaunch(sessionId, launch, t);
            }
        });

        // The polls stop as soon as a failed start completes the future; the
        // timeout below is then skipped so it does not mask the launch error.
        String windowId = stageResolver == null
                ? waitForVisibleWindow(sessionId, ctx, launch)
                : waitForResolvedWindow(sessionId, ctx, stageResolver, launch);
        if (windowId != null) {
            // A no-op when start() already failed the future.
            launch.complete(windowId);
        } else if (!launch.isDone()) {
            // Removed so a later call with this id launches afresh instead of reusing a context
            // that never showed a window.
            boolean removed = SESSION_SERVICE.remove(sessionId, ctx);
            launch.completeExceptionally(new IllegalStateException(
                    "The JavaFX application did not show a window within "
                            + (WINDOW_LOOKUP_TIMEOUT_MS / 1000)
                            + " seconds."));
            if (removed) {
                tearDown(sessionId, ctx);
            }
        }
    }

    private static void failLaunch(String sessionId,
            CompletableFuture<String> launch, Throwable t) {
        // Unwraps the reflective wrapper from newInstance so the caller sees the constructor's own
        // exception.
        Throwable cause = t instanceof InvocationTargetException
                && t.getCause() != null ? t.getCause() : t;
        LOG.error("Failed to launch JavaFX session {}", sessionId, cause);
        JavaFXSessionContext ctx = SESSION_SERVICE.remove(sessionId);
        launch.completeExceptionally(cause);
        if (ctx != null) {
            tearDown(sessionId, ctx);
        }
    }

    /**
     * Runs {@code work} with {@code classLoader} as the thread context
     * classloader and the session's id as the thread's
     * {@link JavaFXSessionRegistry} tenancy. Both are restored to their
     * previous values on return.
     */
    private static <T> T asTenant(String sessionId,
            ClassLoader classLoader,
            Callable<T> work) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader prev = thread.getContextClassLoader();
        // The previous tenancy is restored afterwards because the FX thread is shared, so one
        // session's tenancy must not leak into the next queued task.
        String prevSession = JavaFXSessionRegistry.currentSessionId();
        JavaFXSessionRegistry.setCurrentSessionId(sessionId);
        thread.setContextClassLoader(classLoader);
        try {
            return work.call();
        } finally {
            JavaFXSessionRegistry.setCurrentSessionId(prevSession);
            thread.setContextClassLoader(prev);
        }
    }

    private static void ensurePlatformStarted() {
        // The lock makes a concurrent caller wait until startup has returned; the flag alone would
        // let it proceed to runLater before the toolkit exists.
        synchronized (JavaFXBridgeRunner.class) {
            if (!PLATFORM_LAUNCHED.compareAndSet(false, true)) {
                return;
            }

            // Use the Vaadin glass platform with software rendering.
            System.setProperty("glass.platform", "Vaadin");
            System.setProperty("prism.order", "sw");

            // Keep the platform alive after the last window closes so later
            // sessions can reuse the FX runtime.
            Platform.setImplicitExit(false);

            try {
                // Platform.startup throws IllegalStateException when the toolkit was already
                // started elsewhere.
                Platform.startup(() -> {
                });
            } catch (IllegalStateException ignore) {
                // Platform already running.
            }
        }
    }

    /**
     * @return the default classloader built from the jars resolved by
     *         {@link JavaFXBridgeJarResolver#loadJarsFromDirectory()}
     */
    public static URLClassLoader defaultDirectoryClassLoader() {
        List<Path> jars = JavaFXBridgeJarResolver.loadJarsFromDirectory();
        return createClassLoader(jars,
                JavaFXBridgeRunner.class.getClassLoader());
    }

    public static List<Path> loadJavaFXAppJarList() {
        return JavaFXBridgeJarResolver.loadJavaFXAppJarList();
    }

    /**
     * Loads the application jars via {@link JavaFXBridgeJarResolver}.
     *
     * @return the list of jar paths
     */
    public static List<Path> loadJarsFromDirectory() {
        return JavaFXBridgeJarResolver.loadJarsFromDirectory();
    }

    /**
     * Creates an URL classloader from a list of paths.
     *
     * @param jars
     *            a list of paths of the jars to load
     * @param parent
     *            the parent for the class loader - normally this would be the
     *            same as the class loader that loaded {@link JavaFXBridgeRunner}
     * @return a configured {@link URLClassLoader}
     */
    public static URLClassLoader createClassLoader(List<Path> jars,
            ClassLoader parent) {
        // A null parent means the bootstrap loader is the parent.
        LOG.debug(
                "Creating URLClassLoader with jars. Total jars: {}. Parent: {}",
                jars.size(), parent == null ? "null" : parent.getClass().getName());
        // URL order follows the list order, which decides which jar wins for duplicate classes.
        URL[] urls = jars.stream().map(JavaFXBridgeRunner::toURL)
                .toArray(URL[]::new);
        return new URLClassLoader(urls, parent);
    }

    private static URL toURL(Path p) {
        try {
            return p.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(p.toString(), e);
        }
    }

    private static String waitForVisibleWindow(String sessionId,
            JavaFXSessionContext ctx, CompletableFuture<String> launch) {
        long deadline = System.currentTimeMillis() + WINDOW_LOOKUP_TIMEOUT_MS;
        // Fallback for when the primary stage's window is not visible: the
        // oldest visible top-level window is accepted once it has stayed the
        // oldest for the grace period (or immediately once the primary stage
        // has been seen before). A new oldest window resets the grace anchor.
        String fallback = null;
        long fallbackSince = 0L;
        // Also stops as soon as the future is completed elsewhere, for example by a failed
        // start().
        while (System.currentTimeMillis() < deadline && !launch.isDone()) {
            long now = System.currentTimeMillis();
            // An exact identity match with the primary stage wins over any fallback.
            String primaryWindowId = primaryWindowId(sessionId, ctx);
            if (primaryWindowId != null) {
                // Later cache-hit lookups then accept the oldest window without the grace wait.
                ctx.primaryStageSeen = true;
                return primaryWindowId;
            }
            String candidate = topLevelWindowId(sessionId);
            if (candidate == null) {
                // Losing the candidate restarts the grace period.
                fallback = null;
            } else {
                if (!candidate.equals(fallback)) {
                    fallback = candidate;
                    fallbackSince = now;
                }
                // Example: a window that is oldest from t=0 is returned at the first poll after
                // t=1000; if another becomes oldest at t=600, acceptance moves to about t=1600.
                if (ctx.primaryStageSeen || now - fallbackSince >= PRIMARY_STAGE_GRACE_MS) {
                    return fallback;
                }
            }
            try {
                Thread.sleep(WINDOW_LOOKUP_POLL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the thread's owner and ends the poll.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // At the deadline a candidate is returned even if its grace period has not elapsed, e.g.
        // one first seen at 9.5 s.
        if (fallback != null && !launch.isDone()) return fallback;
        LOG.warn("Timed out waiting for visible JavaFX window in session: {}",
                sessionId);
        return null;
    }

    /**
     * Returns the id of the visible window wrapping the session's primary
     * stage, matched by identity, or {@code null} if there is none yet.
     */
    private static String primaryWindowId(String sessionId,
                                          JavaFXSessionContext ctx) {
        // Read once so the null check and the match use the same stage.
        Stage primary = ctx.primaryStage;
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
        if (primary == null || wm == null) {
            return null;
        }
        return visibleWindowIdOf(wm.getWindows(), primary);
    }

    /**
     * Returns the oldest (lowest-numbered) visible top-level window of the
     * session that has no owner and is not a popup, or {@code null}.
     */
    public static String topLevelWindowId(String sessionId) {
        return topLevelWindowId(sessionId, Set.of());
    }

    /**
     * Variant of {@link #topLevelWindowId(String)} that ignores the given
     * window IDs.
     */
    public static String topLevelWindowId(String sessionId,
                                          Set<String> excludedIds) {
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
        if (wm == null) {
            return null;
        }
        String oldest = null;
        // Because the comparison is strict, an id parsed as Long.MAX_VALUE is never chosen; among
        // equal numbers the first in map order wins.
        long oldestNumber = Long.MAX_VALUE;
        for (var entry : wm.getWindows().entrySet()) {
            JavaFXBridgeWindowManager.WindowInfo info = entry.getValue();
            if (!info.isVisible()) continue;
            if (info.hasOwner() || info.isPopup()) continue;
            if (excludedIds.contains(entry.getKey())) continue;
            long number = windowNumber(entry.getKey());
            if (number < oldestNumber) {
                oldestNumber = number;
                oldest = entry.getKey();
            }
        }
        return oldest;
    }

    /**
     * Numeric suffix of a window id ({@code <prefix>-<n>}), or
     * {@link Long#MAX_VALUE} for a malformed id so such an entry never beats a
     * well-formed one.
     */
    static long windowNumber(String windowId) {
        // lastIndexOf keeps dashes in the prefix: "main-win-12" gives 12, while "win-" or "win-x"
        // give Long.MAX_VALUE.
        int dash = windowId.lastIndexOf('-');
        if (dash < 0) {
            return Long.MAX_VALUE;
        }
        try {
            return Long.parseLong(windowId.substring(dash + 1));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Lookup for the visible window in a session that was already launched
     * (the cache-hit path), run on a virtual thread.
     */
    private static CompletableFuture<String> lookupVisibleWindow(String sessionId,
            JavaFXSessionContext ctx, Function<Application, Stage> stageResolver) {
        // The future doubles as the stop signal, so completing or cancelling it ends the poll
        // early. On timeout it completes with null rather than failing, unlike the launch path.
        CompletableFuture<String> future = new CompletableFuture<>();
        Thread.ofVirtual().name("javafx-window-lookup-" + sessionId)
                .start(() -> future.complete(stageResolver == null
                        ? waitForVisibleWindow(sessionId, ctx, future)
                        : waitForResolvedWindow(sessionId, ctx, stageResolver, future)));
        return future;
    }

    /**
     * Waits for the window backing the stage produced by the
     * {@code stageResolver} to appear as a visible window of this session.
     *
     * <p>
     * Until the resolver returns a stage, it is invoked on the FX Application
     * Thread on each poll once the application exists.
     */
    private static String waitForResolvedWindow(String sessionId,
            JavaFXSessionContext ctx, Function<Application, Stage> stageResolver,
            CompletableFuture<String> launch) {
        long deadline = System.currentTimeMillis() + WINDOW_LOOKUP_TIMEOUT_MS;
        Stage stage = null;
        while (System.currentTimeMillis() < deadline && !launch.isDone()) {
            // The resolver is only called after the application exists and again on later polls
            // while it keeps returning null.
            if (stage == null && ctx.application != null) {
                // resolveStage can block for up to the full timeout itself, so a slow resolver can
                // use up the whole deadline.
                stage = resolveStage(sessionId, ctx, stageResolver);
            }
            JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
            String windowId = stage != null && wm != null
                    ? visibleWindowIdOf(wm.getWindows(), stage) : null;
            if (windowId != null) {
                return windowId;
            }
            try {
                Thread.sleep(WINDOW_LOOKUP_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        LOG.warn("Timed out waiting for the resolved JavaFX stage {} in "
                + "session: {}", stage, sessionId);
        return null;
    }

    /** Invokes {@code stageResolver} on the FX thread under the session's tenancy. */
    private static Stage resolveStage(String sessionId, JavaFXSessionContext ctx,
            Function<Application, Stage> stageResolver) {
        CompletableFuture<Stage> resolved = new CompletableFuture<>();
        // The resolver touches JavaFX stages, so it runs on the FX thread.
        Platform.runLater(() -> {
            try {
                resolved.complete(asTenant(sessionId, ctx.classLoader,
                        () -> stageResolver.apply(ctx.application)));
            } catch (Throwable t) {
                resolved.completeExceptionally(t);
            }
        });
        try {
            return resolved.get(WINDOW_LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            LOG.warn("Stage resolver failed in session {}", sessionId, e);
            return null;
        }
    }

    /**
     * Returns the id of the visible
     * {@link JavaFXBridgeWindowManager.WindowInfo WindowInfo} whose tracked
     * stage is the given {@code stage} (by identity), or {@code null} when no
     * visible window wraps it.
     */
    static String visibleWindowIdOf(
            Map<String, JavaFXBridgeWindowManager.WindowInfo> windows,
            Object stage) {
        for (Map.Entry<String, JavaFXBridgeWindowManager.WindowInfo> entry : windows.entrySet()) {
            JavaFXBridgeWindowManager.WindowInfo info = entry.getValue();
            // Matched by identity, not equals, to the exact stage instance.
            if (info.isVisible() && info.getStageRef() == stage) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static void installSessionDestroyListenerOnce() {
        if (!SESSION_LISTENER_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        VaadinService service = VaadinService.getCurrent();
        // getCurrent() is null outside a Vaadin request or service context.
        if (service == null) {
            // No active service yet; allow a later call to install it.
            SESSION_LISTENER_INSTALLED.set(false);
            return;
        }
        service.addSessionDestroyListener((
                SessionDestroyListener & Serializable) event -> {
            String vaadinSessionId = event.getSession().getSession().getId();
            destroySessionsFor(vaadinSessionId);
        });
        LOG.info("JavaFXBridgeRunner: session-destroy listener installed");
    }

    /**
     * Drops every JavaFX context held for the given Vaadin session: clears the
     * interop registry of the session and tears down each context whose key
     * starts with {@code "<vaadinSessionId>|"}, removing it from the registry.
     */
    private static void destroySessionsFor(String vaadinSessionId) {
        JavaFXBridgeInteropRegistry.clearForSession(vaadinSessionId);

        // The "|" delimiter keeps session "abc" from matching keys of session "abcd".
        String prefix = vaadinSessionId + "|";
        // Removal happens inside the predicate, so each matched context is torn down exactly once
        // by this call.
        SESSION_SERVICE.entrySet().removeIf(e -> {
            if (!e.getKey().startsWith(prefix)) {
                return false;
            }
            tearDown(e.getKey(), e.getValue());
            return true;
        });
    }

    /**
     * Tears down one context: drops its clipboard, file-dialog and screen
     * state, then stops the application and closes its windows on the FX
     * thread under the session's tenancy before releasing the per-instance
     * state. If the toolkit is not running, the release runs inline.
     */
    private static void tearDown(String sessionId, JavaFXSessionContext ctx) {
        LOG.info("Destroying JavaFX session: {}", sessionId);

        JavaFXClipboards.remove(sessionId);
        JavaFXFileDialogs.remove(sessionId);

        // Forget the measured browser screen geometry of the session.
        JavaFXSessionRegistry.setScreenSize(sessionId, 0, 0);
        SwingBridgeScreenMetrics.clear(sessionId);

        Runnable fxTeardown = () -> {
            try {
                asTenant(sessionId, ctx.classLoader, () -> {
                    stopApplication(sessionId, ctx);
                    closeWindows(sessionId, ctx);
                    return null;
                });
            } catch (Throwable t) {
                LOG.warn("Teardown of JavaFX session {} failed", sessionId, t);
            } finally {
                // In finally, so the window manager is removed and the loader closed even when
                // stop or close fails.
                release(sessionId, ctx);
            }
        };
        try {
            // runLater throws IllegalStateException when the toolkit is not running.
            Platform.runLater(fxTeardown);
        } catch (IllegalStateException toolkitNotRunning) {
            // No FX thread to close the windows on; release inline.
            release(sessionId, ctx);
        }
    }

    /**
     * Calls {@code Application.stop()} on the session's JavaFX application. A
     * no-op when the application was never instantiated.
     */
    private static void stopApplication(String sessionId, JavaFXSessionContext ctx) {
        Application app = ctx.application;
        if (app == null) {
            return;
        }
        try {
            // Runs on the FX thread, as JavaFX invokes Application.stop() there.
            app.stop();
        } catch (Throwable t) {
            // The close / release steps must still run, so log and continue.
            LOG.warn("stop() of the JavaFX application of session {} failed",
                    sessionId, t);
        }
    }

    /**
     * Hides every {@link Window} registered to the session plus its primary
     * stage. Failures of single windows are logged and do not stop the rest.
     */
    private static void closeWindows(String sessionId, JavaFXSessionContext ctx) {
        // Collected first because hiding removes a window from Window.getWindows(), which would
        // break iteration over that live list.
        List<Window> toClose = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window == ctx.primaryStage
                    || sessionId.equals(JavaFXSessionRegistry.sessionIdFor(window))) {
                toClose.add(window);
            }
        }
        Stage primary = ctx.primaryStage;
        // Window does not override equals, so contains checks identity.
        if (primary != null && !toClose.contains(primary)) {
            // Close the primary stage even when it is not listed.
            toClose.add(primary);
        }
        for (Window window : toClose) {
            try {
                window.hide();
            } catch (Throwable t) {
                LOG.debug("Closing a window of session {} failed", sessionId, t);
            }
        }
    }

    /**
     * Drops the per-instance state: removes the window manager, unregisters
     * the primary stage and the class loader, and closes the session
     * {@link URLClassLoader}.
     */
    private static void release(String sessionId, JavaFXSessionContext ctx) {
        JavaFXBridgeWindowManager.removeInstance(sessionId);
        if (ctx.primaryStage != null) {
            JavaFXSessionRegistry.unregisterJfxWindow(ctx.primaryStage);
        }
        // Unregistered before closing so no lookup resolves to a closed loader.
        JavaFXSessionRegistry.unregisterClassLoader(ctx.classLoader);
        try {
            ctx.classLoader.close();
        } catch (Exception ignore) {
        }
    }

    private static void checkLicense() {
        // The runtime license check only runs in development mode.
        if (VaadinService.getCurrent().getDeploymentConfiguration()
                .isProductionMode()) {
            return;
        }

        String version = "";
        try (InputStream in = SwingBridge.class.getClassLoader()
                .getResourceAsStream(SWING_BRIDGE_VERSION_FILE)) {
            Properties prop = new Properties();
            // A missing resource yields a null stream, so load throws; that is logged at debug and
            // the check still runs.
            prop.load(in);
            version = prop.getProperty(SWING_BRIDGE_VERSION_PROPERTY);
        } catch (Exception e) {
            LOG.debug("Could not load {}", SWING_BRIDGE_VERSION_FILE, e);
        }

        LicenseChecker.checkLicense(SWING_BRIDGE_PRODUCT_NAME, version,
                BuildType.DEVELOPMENT);
    }

}
