/*
 * Starts a Swing application inside an isolated AWT AppContext for each session and returns its
 * visible JFrame through a CompletableFuture. runSwingApp checks the license and then consults a
 * static map keyed by session id. If a live AppContext is remembered, it only finds and
 * re-registers the visible frame. Otherwise runInIsolatedAppContext starts a thread in a new
 * ThreadGroup named by the session id, registers a new AppContext and installs per-context Swing
 * services on the event thread. It then runs the app's main method through a URLClassLoader and
 * polls for a visible frame. Frame lookups poll Window.getWindows() with one-shot Swing Timers
 * until a frame appears or a timeout passes.
 */
package com.vaadin.modernization.swing.bridge.utility;

import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.modernization.swing.graphics.FilteringCrossContextMouseEnterExitEQ;
import com.vaadin.modernization.swing.graphics.SwingBridgeToolkit;
import com.vaadin.modernization.swing.graphics.SwingBridgeWindowManager;
import com.vaadin.modernization.swing.graphics.VaadinKeyboardFocusManager;
import com.vaadin.modernization.swing.graphics.VaadinRepaintManagerProxy;
import com.vaadin.modernization.swing.graphics.peer.VaadinFramePeer;
import com.vaadin.pro.licensechecker.BuildType;
import com.vaadin.pro.licensechecker.LicenseChecker;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.peer.ComponentPeer;
import java.lang.ref.WeakReference;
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

@SuppressWarnings("restriction")
public class SwingBridgeRunner {

    /**
     * Key read from swingbridge-version.properties in checkLicense to get the version passed to
     * the license check.
     */
    private static final String PRODUCT_VERSION = "swingbridge.version";
    private static final String PRODUCT_NAME = "vaadin-swingbridge";

    private static final Logger LOG = LoggerFactory
            .getLogger(SwingBridgeRunner.class);

    /**
     * Defaults for one poll's wait and for the whole lookup; with 100 and 5000, a frame that never
     * appears costs about 50 polls before the lookup gives up.
     */
    private static final int WINDOW_LOOKUP_DELAY_MS = 100;
    private static final int WINDOW_LOOKUP_TIMEOUT_MS = 5000;

    /**
     * Maps SwingBridgeSession.id(), which is also the thread group name, to its AppContext; weak
     * references let a collected context read as absent, so the next run creates a fresh one.
     */
    private static final ConcurrentHashMap<String, WeakReference<AppContext>> SESSION_SERVICE = new ConcurrentHashMap<>();

    /**
     * VaadinSession.getCurrent() yields null off a request thread, so this must be called where a
     * Vaadin session is bound.
     */
    public static SwingBridgeSession createSession(String swingAppMainFQN) {
        return new SwingBridgeSession(VaadinSession.getCurrent().getSession().getId(), swingAppMainFQN);
    }

    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session) {
         return runSwingApp(session, SwingBridgeRunner::defaultDirectoryClassLoader);
    }

    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session, Supplier<URLClassLoader> classLoaderSupplier){
        return runSwingApp(session, classLoaderSupplier, new String[]{});
    }

    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session, Supplier<URLClassLoader> classLoaderSupplier, String[] mainMethodArgs){
        return runSwingApp(session, WINDOW_LOOKUP_DELAY_MS, WINDOW_LOOKUP_TIMEOUT_MS, classLoaderSupplier, mainMethodArgs);
    }

    /**
     * A remembered, still-reachable AppContext means the app is already running. Its frame is
     * looked up again, registered with this session's window manager and fully repainted. A failed
     * reuse drops the map entry so the next call starts a new context.
     */
    public static CompletableFuture<JFrame> runSwingApp(SwingBridgeSession session, int delayForFrameLookupInMillis, int timeoutInMillis, Supplier<URLClassLoader> classLoaderSupplier, String[] mainMethodArgs){
        checkLicense();
        var existingAppContextRef = SESSION_SERVICE.get(session.id());
        var existingAppContext = existingAppContextRef != null ? existingAppContextRef.get() : null;
        if (existingAppContext != null) {
            var existingAppContextTG = existingAppContext.getThreadGroup();
            LOG.debug("Reusing existing isolated AppContext for Swing app: {}", session.swingAppMainFQN());
            CompletableFuture<javax.swing.JFrame> appFuture = new CompletableFuture<>();
            new Thread(existingAppContextTG, () -> {
                try {
                    // get() blocks only this helper thread, which runs in the existing context's
                    // thread group; the caller gets appFuture at once.
                    JFrame frame = lookupCurrentlyVisibleJFrameInstance(existingAppContextTG, delayForFrameLookupInMillis, timeoutInMillis).get();
                    ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(frame);
                    SwingBridgeWindowManager.getInstance(session.id()).addWindow((VaadinFramePeer) peer);
                    RepaintManager.currentManager(frame).markCompletelyDirty(frame.getRootPane());
                    appFuture.complete(frame);
                } catch (Exception e) {
                    SESSION_SERVICE.remove(session.id());
                    appFuture.completeExceptionally(e);
                }
            }).start();
            return appFuture;
        } else {
            LOG.debug("Creating new isolated AppContext for Swing app: {}", session.swingAppMainFQN());
            // The group's name is the session id; runInIsolatedAppContext uses it as the map key
            // and passes it to the repaint manager proxy.
            ThreadGroup tg = new ThreadGroup(session.id());
            // A failing main method is only logged, since a window may already be showing. A
            // failed or timed-out lookup returns null, which runInIsolatedAppContext turns into
            // IllegalStateException.
            Function<URLClassLoader, javax.swing.JFrame> frameInstantiator = urlClassLoader -> {
                try {
                    runMainMethod(session.swingAppMainFQN(), urlClassLoader, mainMethodArgs);
                } catch (Exception e) {
                    LOG.error("Error while running Swing app main method, but will continue looking up app's visible window", e);
                }
                try {
                    return lookupCurrentlyVisibleJFrameInstance(tg, delayForFrameLookupInMillis, timeoutInMillis).get();
                } catch (Exception e) {
                    LOG.error("Error while looking up Swing app's visible window, returning null", e);
                    return null;
                }
            };
            return runInIsolatedAppContext(tg, classLoaderSupplier, frameInstantiator);
        }
    }

    /**
     * Delegates to the parent loader (this class's loader), so app code resolves bridge and Vaadin
     * classes from there.
     */
    public static URLClassLoader defaultDirectoryClassLoader(){
        List<Path> jars = SwingBridgeJarResolver.loadJarsFromDirectory();
        return createClassLoader(jars, SwingBridgeRunner.class.getClassLoader());
    }

    /**
     * The class loader is built on the calling thread. Inside the new thread, the AppContext is
     * registered first. invokeAndWait then finishes all per-context setup on the event thread
     * before the app's main method runs, so the app starts with those services in place. Any
     * Throwable completes the future exceptionally.
     */
    private static CompletableFuture<JFrame> runInIsolatedAppContext(
            ThreadGroup appSessionThreadGroup,
            Supplier<URLClassLoader> classLoaderSupplier,
            Function<URLClassLoader, javax.swing.JFrame> frameInstantiator
    ) {
        checkLicense();

        var runAppFuture = new CompletableFuture<JFrame>();

        var appClassLoader = classLoaderSupplier.get();

        Thread appThread = new Thread(appSessionThreadGroup, () -> {
            try {
                SESSION_SERVICE.put(appSessionThreadGroup.getName(),
                        new WeakReference<>(SwingBridgeToolkit.createNewAppContext()));
                LOG.debug("Created new isolated AppContext for Swing app: {}", appSessionThreadGroup.getName());

                // Runs on the event thread of the context just created, so the clipboard, queue,
                // listener and focus manager installed here belong to this session.
                SwingUtilities.invokeAndWait(() -> {
                    ((SwingBridgeToolkit) (Object) Toolkit.getDefaultToolkit()).createClipboard();

                    // Pushing replaces the context's event queue; later events for this context
                    // are dispatched through the filtering queue.
                    Toolkit.getDefaultToolkit().getSystemEventQueue().push(new FilteringCrossContextMouseEnterExitEQ());
                    new VaadinRepaintManagerProxy(appSessionThreadGroup.getName());

                    // When a JInternalFrame is added to a JDesktopPane, the whole pane is marked
                    // dirty. invokeLater defers this until the add has finished.
                    Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                        if (e.getID() == ContainerEvent.COMPONENT_ADDED) {
                            ContainerEvent containerEvent = (ContainerEvent)e;
                            if (containerEvent.getChild() instanceof JInternalFrame) {
                                var parent = containerEvent.getChild().getParent();
                                if (parent instanceof JDesktopPane dp) {
                                    SwingUtilities.invokeLater(() -> {
                                        RepaintManager.currentManager(dp).markCompletelyDirty(dp);
                                    });
                                }
                            }
                        }
                    }, AWTEvent.CONTAINER_EVENT_MASK);


                    // KeyboardFocusManager.setCurrentKeyboardFocusManager applies to the calling
                    // thread's context, which is why it runs here.
                    KeyboardFocusManager.setCurrentKeyboardFocusManager(new VaadinKeyboardFocusManager());
                });

                // Blocks this thread through main and the frame polling, up to the lookup timeout.
                JFrame frame = frameInstantiator.apply(appClassLoader);
                if (frame == null) {
                    throw new IllegalStateException("No visible JFrame found for Swing app in: " + appSessionThreadGroup.getName());
                }

                // Showing and repainting happen 250 ms later on the event thread; the future below
                // completes without waiting for them.
                runWithDelay(() -> SwingUtilities.invokeLater(() -> {
                    frame.setVisible(true);
                    RepaintManager.currentManager(frame).markCompletelyDirty(frame.getRootPane());
                }), 250);

                runAppFuture.complete(frame);
            } catch (Throwable e) {
                LOG.error("Error while trying to run the Swing app in isolated AppContext", e);
                runAppFuture.completeExceptionally(e);
            }
        });
        // Set before start so the app thread, and threads it creates such as lookup threads,
        // inherit the app's class loader.
        appThread.setContextClassLoader(appClassLoader);
        appThread.start();
        return runAppFuture;
    }

    public static void runMainMethod(String mainClassName, URLClassLoader appClassLoader) {
        runMainMethod(mainClassName, appClassLoader, new String[]{});
    }

    /**
     * Class.forName with true initializes the class through the app loader. args is wrapped in
     * Object[] so reflection passes the array as the single String[] parameter instead of
     * spreading it. The static method is invoked with a null receiver. Any failure, including a
     * missing public main, is logged and rethrown as RuntimeException.
     */
    public static void runMainMethod(String mainClassName, URLClassLoader appClassLoader, final String[] args) {
        try {
            var mainClass = Class.forName(mainClassName, true, appClassLoader);
            var mainMethod = mainClass.getMethod("main", String[].class);
            mainMethod.invoke(null, new Object[] { args });
        } catch (Throwable e) {
            LOG.error("Error while trying to run Swing app main method: {}", mainClassName, e);
            throw new RuntimeException(e);
        }
    }

    public static List<Path> loadSwingAppJarList() {
        return SwingBridgeJarResolver.loadSwingAppJarList();
    }

    public static List<Path> loadJarsFromDirectory() {
        return SwingBridgeJarResolver.loadJarsFromDirectory();
    }

    /**
     * Each Path becomes a file URL; an unconvertible path raises IllegalArgumentException carrying
     * the path text. A null parent is allowed and logged as "null".
     */
    public static URLClassLoader createClassLoader(List<Path> jars, ClassLoader parent){
        LOG.debug("Creating URLClassLoader with jars. Total jars: {}. Parent: {}",
                jars.size(), parent == null ? "null" : parent.getClass().getName());
        URL[] urls = jars.stream()
                .map(SwingBridgeRunner::toURL)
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

    public static CompletableFuture<JFrame> lookupCurrentlyVisibleJFrameInstance(ThreadGroup threadGroup) {
        return lookupCurrentlyVisibleJFrameInstance(threadGroup, WINDOW_LOOKUP_DELAY_MS, WINDOW_LOOKUP_TIMEOUT_MS);
    }

    /**
     * Polls from a new thread in the given group, each attempt waiting delayInMillis. It stops at
     * the first visible frame or once elapsed time reaches the timeout, completing with null. With
     * delay 100 and timeout 5000, a frame shown after 1.2 s is found on about the twelfth poll.
     */
    public static CompletableFuture<javax.swing.JFrame> lookupCurrentlyVisibleJFrameInstance(ThreadGroup threadGroup, int delayInMillis, int timeoutInMillis) {
        LOG.debug("Looking up visible JFrame instance in thread group: {}, delay: {} ms, timeout: {} ms.", threadGroup.getName(), delayInMillis, timeoutInMillis);
        CompletableFuture<javax.swing.JFrame> future = new CompletableFuture<>();
        new Thread(threadGroup, () -> {
            try {
                long started = System.currentTimeMillis();
                javax.swing.JFrame visibleFrame;
                do {
                    visibleFrame = lookupCurrentlyVisibleJFrameInstance(delayInMillis);
                } while (visibleFrame == null && (System.currentTimeMillis() - started) < timeoutInMillis );
                future.complete(visibleFrame);
            } catch (Exception e) {
                LOG.error("JFrame instance lookup error", e);
                throw new RuntimeException(e);
            }
        }).start();
        return future;
    }

    /**
     * One attempt: a one-shot Timer scans the windows on the event thread after the delay while
     * this thread blocks on the result. It returns the first visible JFrame in Window.getWindows()
     * order, or null. Calling it on the event thread would block the thread the Timer needs.
     */
    public static javax.swing.JFrame lookupCurrentlyVisibleJFrameInstance(int delayInMillis) {
        LOG.debug("Looking up visible JFrame instance with a delay of {} ms.", delayInMillis);
        CompletableFuture<javax.swing.JFrame> future = new CompletableFuture<>();
        runWithDelay(() -> {
            try{
                javax.swing.JFrame frame = Arrays.stream(Window.getWindows())
                        .filter(JFrame.class::isInstance)
                        .filter(Component::isVisible)
                        .map(f -> (javax.swing.JFrame) f)
                        .findFirst()
                        .orElse(null);
                future.complete(frame);
            } catch (Exception ex) {
                LOG.error("Visible JFrame lookup run error", ex);
                throw new RuntimeException(ex);
            }
        }, delayInMillis);
        try {
            return future.get();
        } catch (Exception e) {
            LOG.error("Visible JFrame lookup error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * javax.swing.Timer fires on the event thread. The finally block stops the timer after its
     * first run even if the task throws, making it one-shot. The AtomicReference lets the action
     * reach the Timer, which does not yet exist while the lambda is built.
     */
    public static void runWithDelay(Runnable runnable, int delayInMillis) {
        LOG.debug("Running task with a delay of {} ms.", delayInMillis);

        AtomicReference<Timer> timerRef = new AtomicReference<>();
        Timer timer = new Timer(delayInMillis ,(e) -> {
            try{
                runnable.run();
            } finally {
                timerRef.get().stop();
            }
        });
        timerRef.set(timer);
        timer.start();
    }

    /**
     * Production mode skips the check. Otherwise, if the properties resource can't be loaded, the
     * failure is logged at debug and the initial version is kept; if the key is absent,
     * getProperty gives null.
     */
    private static void checkLicense() {
        if (VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            return;
        }

        String version = "";
        try {
            var prop = new Properties();
            prop.load(SwingBridgeRunner.class.getClassLoader().getResourceAsStream("swingbridge-version.properties"));
            version = prop.getProperty(PRODUCT_VERSION);
        } catch (Exception e) {
            LOG.debug("Could not load swingbridge-version.properties", e);
        }

        LicenseChecker.checkLicense(PRODUCT_NAME, version, BuildType.DEVELOPMENT);
    }
}
