package com.vaadin.swingbridge.swt;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;
import com.vaadin.pro.licensechecker.BuildType;
import com.vaadin.pro.licensechecker.LicenseChecker;
import com.vaadin.swingbridge.frame.FrameDeliveryContext;
import com.vaadin.swingbridge.frame.FrameDeliveryStrategy;
import com.vaadin.swingbridge.frame.FrameScheduler;
import com.vaadin.swingbridge.frame.Reconcile;
import com.vaadin.swingbridge.frame.SurfaceDamageListener;
import com.vaadin.swingbridge.frame.SurfaceLifecycleListener;
import com.vaadin.swingbridge.internal.canvas.Canvas;
import com.vaadin.swingbridge.swt.internal.InputBatch;
import com.vaadin.swingbridge.swt.internal.SwtAppInstance;
import com.vaadin.swingbridge.swt.internal.SwtBridgeSettings;
import com.vaadin.swingbridge.swt.internal.SwtFrameDelivery;
import com.vaadin.swingbridge.swt.internal.SwtFrames;
import com.vaadin.swingbridge.swt.internal.SwtRuntimeHost;
import com.vaadin.swingbridge.swt.interop.SwtBridgeInterop;

import java.io.Serializable;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A component that runs an SWT application in the browser, streaming its
 * frames as PNG images to a canvas.
 * <p>
 * The application is kept in the Vaadin session; detaching the component
 * leaves it running, and showing the component again reconnects to it.
 */
@JsModule("./swingbridgeswt/swt-bridge-input.js")
public class SwtBridge extends Div {

    private static final Logger LOG = LoggerFactory.getLogger(SwtBridge.class);

    private static final String SWING_BRIDGE_PRODUCT_NAME = "vaadin-swingbridge";
    private static final String MAIN_SURFACE = "main";

    public static final String MAIN_WINDOW = "swingbridge.swt.mainWindow";

    /**
     * Weak keys let a discarded service drop out of the set. add returns false for a service
     * already present, so each service gets exactly one destroy listener.
     */
    private static final Set<VaadinService> SERVICES_WITH_CLEANUP = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * One daemon thread, shared by all bridges, schedules the frame ticks.
     */
    private static final ScheduledExecutorService SHARED_FRAME_SCHEDULER = Executors
            .newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "swt-bridge-frames");
                t.setDaemon(true);
                return t;
            });

    private static final FrameScheduler SCHEDULER = (delayMs, task) -> {
        ScheduledFuture<?> future = SHARED_FRAME_SCHEDULER.schedule(task, delayMs,
                TimeUnit.MILLISECONDS);
        // The intersection cast makes the lambda serializable, so a registration held in session
        // state can be serialized with it. cancel(false) leaves a tick that is already running to
        // finish.
        return (Registration & Serializable) () -> future.cancel(false);
    };

    /**
     * Virtual threads run the queued frame work.
     */
    private static final ExecutorService FRAME_WORKERS = Executors
            .newVirtualThreadPerTaskExecutor();

    /**
     * A bridge has a single surface, the main one: it needs no reconciliation
     * and reports no damage or lifecycle events.
     */
    private final class BridgeFrameDeliveryContext implements FrameDeliveryContext {

        @Override
        public Collection<String> trackedSurfaceIds() {
            // app is read once into a local, because the volatile field can change between the
            // null check and the isRunning call.
            SwtAppInstance current = app;
            // With no running application or no attached UI, no surface is tracked and the
            // strategy has nothing to send.
            return current != null && current.isRunning() && ui != null
                    ? List.of(MAIN_SURFACE)
                    : List.of();
        }

        @Override
        public void sendFrame(String surfaceId) {
            SwtAppInstance current = app;
            if (current != null && MAIN_SURFACE.equals(surfaceId)) {
                frames.send(current, SwtBridge.this::deliver);
            }
        }

        public Reconcile reconcileSurface(String surfaceId) {
            return Reconcile.DONE;
        }

        public Set<String> ownersOf(String surfaceId) {
            return Set.of();
        }

        public Collection<String> reconcilableSurfaceIds() {
            return trackedSurfaceIds();
        }

        @Override
        public boolean postToGuestThread(Runnable body) {
            return SwtBridge.this.postFrameWork(body);
        }

        @Override
        public FrameScheduler scheduler() {
            return SCHEDULER;
        }

        public Registration onDamage(SurfaceDamageListener listener) {
            // The bridge reports no damage events.
            return (Registration & Serializable) () -> {
            };
        }

        public Registration onSurfaceChanged(SurfaceLifecycleListener listener) {
            // The single surface never changes.
            return (Registration & Serializable) () -> {
            };
        }

    }

    private final String mainClass;
    private final List<String> args;
    private final Supplier<? extends ClassLoader> classLoader;

    private final SwtBridgeCanvas canvas = new SwtBridgeCanvas();
    private final Div status = new Div();
    private final SwtFrames frames = new SwtFrames();
    private final Viewer viewer = new Viewer();
    private final ConcurrentLinkedQueue<Runnable> frameWork = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean frameWorkerActive = new AtomicBoolean();

    private volatile UI ui;
    private volatile SwtAppInstance app;
    private volatile long lastActivity = System.currentTimeMillis();
    private volatile boolean firstFrameShown;
    /**
     * Whether frames should be delivered. Volatile: {@link #postFrameWork} reads
     * it from frame threads.
     */
    private volatile boolean deliveryActive;

    /** The running frame-delivery strategy, if any. */
    private FrameDeliveryStrategy frameDelivery;

    private boolean starting;
    private int width;
    private int height;

    /**
     * Show the SWT application given by the default main class of the
     * settings.
     */
    public SwtBridge() {
        this(SwtBridgeSettings.defaultMainClass());
    }

    /**
     * Show the SWT application in {@code mainClass}.
     */
    public SwtBridge(String mainClass, String... args) {
        this(mainClass, null, args);
    }

    /**
     * Show the SWT application in {@code mainClass}, loaded with the class
     * loader {@code classLoader} supplies; may be {@code null}.
     */
    public SwtBridge(String mainClass, Supplier<? extends ClassLoader> classLoader,
            String... args) {
        this.mainClass = mainClass;
        // List.of copies the arguments and throws on a null array or a null element.
        this.args = List.of(args);
        this.classLoader = classLoader;

        addClassName("swt-bridge");
        setSizeFull();
        getStyle().set("position", "relative").set("overflow", "hidden")
                .set("background", "var(--lumo-contrast-5pct, #eee)");

        status.getStyle().set("position", "absolute").set("inset", "0")
                .set("display", "flex").set("flex-direction", "column")
                .set("gap", "var(--lumo-space-m, 1em)").set("align-items", "center")
                .set("justify-content", "center");

        add(canvas, status);

        // The canvas asks for a full frame when the client reports a gap or
        // requests one.
        canvas.setFullFrameRequest(frames::requestFull);
        showStatus("Starting the application…", false);
    }

    /**
     * The class loader of the SWT runtime.
     */
    public static ClassLoader swtClassLoader() {
        return SwtRuntimeHost.get().swtClassLoader();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        checkLicense();
        ui = attachEvent.getUI();
        registerSessionCleanup(attachEvent.getSession().getService());
        // This retries every 50 ms until the input module has defined window.VaadinSwtBridge, then
        // initialises it with this element.
        getElement().executeJs(
                "const host = this; (function init() { if (window.VaadinSwtBridge) "
                        + "{ window.VaadinSwtBridge.init(host); } else "
                        + "{ setTimeout(init, 50); } })();");

        SwtAppInstance current = app;
        // The canvas element is shown anew after reattach, so a full frame is requested before
        // delivery restarts instead of sending only changed regions.
        if (current != null && current.isRunning()) {
            // Returning to an application that kept running in the session.
            current.setViewer(viewer);
            frames.requestFull();
            startFrameDelivery();
        } else if (current != null) {
            // The application exited while detached.
            applicationEnded();
        }
    }

    /**
     * Delivery is stopped before ui is cleared. The viewer and deliver check ui, so later
     * callbacks are dropped or turned into a full-frame request.
     */
    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Keep the application running in the session; just stop delivery.
        stopFrameDelivery();
        SwtAppInstance current = app;
        if (current != null) {
            current.setViewer(null);
        }
        ui = null;
        super.onDetach(detachEvent);
    }

    @ClientCallable
    private void onResize(int width, int height) {
        // Ignore empty sizes.
        if (width <= 0 || height <= 0) {
            return;
        }
        this.width = width;
        this.height = height;
        canvas.resize(width, height);
        lastActivity = System.currentTimeMillis();

        SwtAppInstance current = app;
        if (current != null && current.isRunning()) {
            current.resize(width, height);
            frames.requestFull();
        } else if (current == null) {
            start();
        }
    }

    @ClientCallable
    private void onInput(String batch) {
        // Input arriving with no running application is discarded.
        SwtAppInstance current = app;
        if (current != null && current.isRunning()) {
            lastActivity = System.currentTimeMillis();
            InputBatch.apply(batch, current);
        }
    }

    /**
     * The interop handle for the application with the given main class in the
     * current session.
     *
     * @param mainClass the application's main class
     */
    public static SwtBridgeInterop interop(String mainClass) {
        return SwtBridgeInterop.forCurrentSession(mainClass);
    }

    /**
     * Asks the running application to close.
     */
    public void close() {
        SwtAppInstance current = app;
        if (current != null) {
            current.requestClose();
        }
    }

    /**
     * A running instance stored under the same key in the session is reused, so bridges with equal
     * main class and arguments share one application.
     */
    private void start() {
        if (starting) {
            return;
        }
        VaadinSession session = VaadinSession.getCurrent();
        SwtAppInstance existing = apps(session).get(key());
        if (existing != null && existing.isRunning()) {
            connect(existing);
            return;
        }

        starting = true;
        showStatus("Starting the application…", false);
        // The size is copied to locals so the launch thread uses the size at the moment of the
        // call, even if a resize arrives while it runs.
        int w = width;
        int h = height;

        Thread.ofVirtual().name("swt-bridge-launch").start(() -> {
            try {
                SwtAppInstance launched = SwtRuntimeHost.get().launch(mainClass, args,
                        classLoader, w, h);
                // The result is applied under the session lock, because starting, app and the
                // session map are otherwise touched only from request handling.
                session.access(() -> {
                    starting = false;
                    SwtAppInstance other = apps(session).get(key());
                    if (other != null && other.isRunning()) {
                        // Another bridge stored a running instance meanwhile; share it.
                        launched.destroy();
                        connect(other);
                        return;
                    }
                    apps(session).put(key(), launched);
                    connect(launched);
                });
            } catch (RuntimeException e) {
                LOG.error("Could not start {}", mainClass, e);
                session.access(() -> {
                    starting = false;
                    showStatus("The application could not be started: " + e.getMessage(),
                            true);
                });
            }
        });
    }

    /**
     * This must run with the session locked, since it reads VaadinSession.getCurrent(). app is set
     * first so the delivery context sees the instance once delivery starts.
     */
    private void connect(SwtAppInstance instance) {
        app = instance;
        // Make the instance reachable through the session's interop handle.
        SwtBridgeInterop.forSession(VaadinSession.getCurrent(), mainClass).attach(instance);
        instance.setViewer(viewer);
        // This resizes to the current size, which may differ from the size passed to launch if the
        // browser resized during the launch.
        instance.resize(width, height);
        frames.requestFull();
        startFrameDelivery();
    }

    /**
     * Removing the session entry makes the next start launch a new instance instead of
     * reconnecting to the ended one.
     */
    private void applicationEnded() {
        stopFrameDelivery();
        apps(VaadinSession.getCurrent()).remove(key());
        app = null;
        firstFrameShown = false;
        showStatus("The application has closed.", true);
    }

    /**
     * A null text hides the overlay entirely.
     */
    private void showStatus(String text, boolean offerRestart) {
        status.removeAll();
        if (text == null) {
            status.setVisible(false);
            return;
        }
        status.add(new Span(text));
        if (offerRestart) {
            Button restart = new Button("Start again", e -> {
                // app is cleared so the restart is not mistaken for an existing connection.
                app = null;
                start();
            });
            status.add(restart);
        }
        status.setVisible(true);
    }

    /**
     * The key is the main class and the arguments joined by spaces. For example, "a.Main" with
     * arguments "x" and "y" gives "a.Main x y".
     */
    private String key() {
        return mainClass + " " + String.join(" ", args);
    }

    /**
     * The session attribute is read and then set in two separate steps. Callers are expected to
     * hold the session lock so two threads cannot each create a map.
     */
    private static Map<String, SwtAppInstance> apps(VaadinSession session) {
        @SuppressWarnings("unchecked")
        Map<String, SwtAppInstance> apps = (Map<String, SwtAppInstance>) session
                .getAttribute(SwtBridge.class.getName());
        if (apps == null) {
            apps = new ConcurrentHashMap<>();
            session.setAttribute(SwtBridge.class.getName(), apps);
        }
        return apps;
    }

    /**
     * When a session ends, every application instance stored in it is destroyed, including those
     * whose bridge is no longer attached.
     */
    private static void registerSessionCleanup(VaadinService service) {
        if (!SERVICES_WITH_CLEANUP.add(service)) {
            return;
        }
        service.addSessionDestroyListener(e -> {
            Object apps = e.getSession().getAttribute(SwtBridge.class.getName());
            if (apps instanceof Map<?, ?> map) {
                map.values().forEach(a -> ((SwtAppInstance) a).destroy());
            }
        });
    }

    /**
     * The check is skipped in production mode. If the version file cannot be read, this is only
     * logged, and the check still runs.
     */
    private static void checkLicense() {
        if (VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            return;
        }
        String version = "";
        try (var in = Canvas.class.getClassLoader()
                .getResourceAsStream("swingbridge-version.properties")) {
            var prop = new java.util.Properties();
            prop.load(in);
            version = prop.getProperty("swingbridge.version");
        } catch (Exception e) {
            LOG.debug("Could not read the Swing Bridge version", e);
        }
        LicenseChecker.checkLicense(SWING_BRIDGE_PRODUCT_NAME, version, BuildType.DEVELOPMENT);
    }

    /**
     * Creates the {@link FrameDeliveryStrategy} that delivers the frames;
     * subclasses may override it.
     */
    protected FrameDeliveryStrategy createFrameDelivery() {
        // The supplier lets the strategy see the time of the latest input, resize or delivered
        // frame.
        return new SwtFrameDelivery(() -> lastActivity);
    }

    /**
     * Any previous strategy is stopped first, so two strategies never run for one bridge. Delivery
     * needs both an attached UI and an application.
     */
    private void startFrameDelivery() {
        stopFrameDelivery();
        if (ui == null || app == null) {
            return;
        }
        deliveryActive = true;
        frameDelivery = createFrameDelivery();
        frameDelivery.start(new BridgeFrameDeliveryContext());
    }

    /**
     * Closing the gate first means postFrameWork refuses new bodies before the queue is cleared,
     * so nothing is added after the clear.
     */
    private void stopFrameDelivery() {
        // Close the gate first, then stop the strategy and drop the queued work.
        deliveryActive = false;
        FrameDeliveryStrategy running = frameDelivery;
        frameDelivery = null;
        if (running != null) {
            running.stop();
        }
        frameWork.clear();
    }

    /**
     * Queue a body for the frame worker; returns {@code false} when delivery is
     * not active. Only one worker runs at a time, so bodies run in post order.
     */
    private boolean postFrameWork(Runnable body) {
        // Returning false tells the strategy the body was not queued.
        if (!deliveryActive) {
            return false;
        }
        frameWork.add(body);
        scheduleFrameWorker();
        return true;
    }

    private void scheduleFrameWorker() {
        // The compare-and-set lets only one caller claim the worker, so at most one runFrameWork
        // loop drains the queue at a time and bodies never run concurrently.
        if (!frameWorkerActive.compareAndSet(false, true)) {
            return; // the running worker sees the new body via its re-check
        }
        try {
            FRAME_WORKERS.execute(this::runFrameWork);
        } catch (RejectedExecutionException e) {
            // Release the claim; the work stays queued for the next schedule.
            frameWorkerActive.set(false);
            LOG.debug("Frame worker rejected; work stays queued", e);
        }
    }

    private void runFrameWork() {
        try {
            Runnable body;
            while ((body = frameWork.poll()) != null) {
                try {
                    body.run();
                } catch (RuntimeException | Error e) {
                    // One failing body must not stop the worker for the rest.
                    LOG.error("Frame work failed", e);
                }
            }
        } finally {
            // The claim is released before the emptiness check. Otherwise a body posted during the
            // release could find the flag still set and never be scheduled.
            frameWorkerActive.set(false);
            // A body posted after the last poll() but before the release above
            // would otherwise be left in the queue.
            if (!frameWork.isEmpty()) {
                scheduleFrameWorker();
            }
        }
    }

    /**
     * Send a frame region to the browser.
     */
    private void deliver(int x, int y, int w, int h, byte[] png) {
        // This runs on a frame thread. The PNG is encoded before access, so the UI lock is held
        // only for the draw.
        lastActivity = System.currentTimeMillis();
        UI target = ui;
        if (target == null) {
            // Detached meanwhile; request a full frame for the next attach.
            frames.requestFull();
            return;
        }
        String base64 = Base64.getEncoder().encodeToString(png);
        try {
            target.access(() -> {
                canvas.drawFrame(base64, x, y);
                // firstFrameShown is reset only when the application ends. The overlay is
                // therefore hidden and focus taken once per application run, not on every
                // reattach.
                if (!firstFrameShown) {
                    firstFrameShown = true;
                    showStatus(null, false);
                    // Give the application keyboard focus once it is on screen,
                    // but only while nothing else on the page owns the focus.
                    canvas.getElement().executeJs(
                            "const a = document.activeElement; "
                                    + "if (!a || a === document.body) { this.focus({preventScroll: true}); }");
                }
            });
        } catch (UIDetachedException e) {
            // The UI detached meanwhile; request a full frame.
            frames.requestFull();
        }
    }

    /**
     * Receives cursor changes and the exit of the application.
     */
    private final class Viewer implements SwtAppInstance.Viewer {

        @Override
        public void onCursor(String cssCursor) {
            // Cursor changes that arrive while detached are dropped.
            UI target = ui;
            if (target != null) {
                target.access(() -> canvas.getStyle().set("cursor", cssCursor));
            }
        }

        @Override
        public void onExit() {
            // An exit is handled only while a UI is attached, through that UI's lock.
            UI target = ui;
            if (target != null) {
                target.access(SwtBridge.this::applicationEnded);
            }
        }
    }
}
