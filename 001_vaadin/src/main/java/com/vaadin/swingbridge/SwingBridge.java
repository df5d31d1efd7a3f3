package com.vaadin.swingbridge;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.frame.FrameDeliveryContext;
import com.vaadin.swingbridge.frame.FrameDeliveryStrategy;
import com.vaadin.swingbridge.frame.FrameScheduler;
import com.vaadin.swingbridge.frame.PollingFrameDelivery;
import com.vaadin.swingbridge.frame.PushFrameDelivery;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeScreenMetrics;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;
import com.vaadin.swingbridge.internal.interop.SwingBridgeInteropRegistry;
import com.vaadin.swingbridge.internal.runtime.ClientScreenMetrics;
import com.vaadin.swingbridge.internal.runtime.SwingBridgeRobot;
import com.vaadin.swingbridge.internal.runtime.SwingBridgeRunner;
import com.vaadin.swingbridge.internal.runtime.TenantLogIds;
import com.vaadin.swingbridge.interop.SwingBridgeInterop;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URLClassLoader;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vaadin component that runs a Swing application and shows its main window on a canvas in the
 * browser. Subclasses may hook into {@code beforeInit}/{@code init}/{@code afterInit}.
 *
 * <p>The Swing app comes from the configured main class (see {@link SwingBridgeRunner}). Frames
 * are delivered by push by default, or by polling as a fallback; the frame pipeline and overlays
 * are handled by {@link #frames} and {@link #overlays}.
 */
@Uses.Container({@Uses(Notification.class), @Uses(Icon.class)})
@CssImport("./vaadinswingbridge/swing-bridge-loading.css")
public class SwingBridge extends Div {

    private static final Logger LOG = LoggerFactory.getLogger(SwingBridge.class);

    /**
     * System property that controls whether the main Swing component gets focus automatically when
     * attached. Defaults to {@code true}. Read for each bridge via
     * {@link #isAutoFocusOnAttachDefault()}; overridable per-bridge via
     * {@link #setAutoFocusOnAttach(boolean)}.
     */
    private static final String AUTO_FOCUS_PROPERTY = "swingbridge.autoFocusOnAttach";
    private static final boolean DEFAULT_AUTO_FOCUS_ON_ATTACH = true;

    /** System property selecting the frame-delivery mechanism: {@code push} (default) pushes frames
     *  into the attached UI via Vaadin server push; {@code poll} uses the polling updater. */
    private static final String FRAME_DELIVERY_PROPERTY = "swingbridge.frameDelivery";

    /** Delay passed to each lookup of the currently visible frame after the main window closed. */
    private static final int TRANSITION_WINDOW_LOOKUP_DELAY_MS = 100;
    /** Upper bound on the wait for a visible frame after the main window closed. */
    private static final int TRANSITION_WINDOW_LOOKUP_TIMEOUT_MS = 5_000;

    /**
     * Bound on the initial hiding of the main canvas when a responsive size is in effect. If the
     * first responsive frame never arrives, the canvas is revealed after this many ms anyway so the
     * session is never left blank.
     */
    private static final int FIRST_RESPONSIVE_PAINT_FALLBACK_MS = 5_000;

    /**
     * One shared daemon timer for the small fixed delays / timeouts. Pool of two so that two tasks
     * can be pending without queueing. {@code removeOnCancel} keeps cancelled entries from piling
     * up in the queue.
     */
    private static ScheduledExecutorService createSharedFrameScheduler() {
        // Two daemon threads, shared by every bridge in the JVM, so pending delays never keep the
        // JVM from exiting.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2,
                runnable -> {
                    Thread thread = new Thread(runnable, "swingbridge-frame-scheduler");
                    thread.setDaemon(true);
                    return thread;
                });
        scheduler.setRemoveOnCancelPolicy(true);
        return scheduler;
    }

    private static final ScheduledExecutorService SHARED_FRAME_SCHEDULER = createSharedFrameScheduler();

    private static final FrameScheduler SHARED_SCHEDULER = (delayMs, task) -> {
        ScheduledFuture<?> handle = SHARED_FRAME_SCHEDULER.schedule(task, delayMs,
                TimeUnit.MILLISECONDS);
        // The intersection cast makes the lambda Serializable as well as a Registration;
        // cancel(false) lets a task that has already started run to its end.
        final var scheduled = (Registration & java.io.Serializable) () -> handle.cancel(false);
        return scheduled;
    };

    /** In-browser overlays for this session. See {@link OverlayRegistry}. */
    private final OverlayRegistry overlays = new OverlayRegistry();

    /** The pending first-responsive-paint fallback timer (see
     *  {@link #scheduleFirstResponsivePaintFallback()}), held so it can be cancelled once the
     *  canvas is revealed or the bridge is detached. */
    private ScheduledFuture<?> responsivePaintFallbackHandle;

    /** The active frame-delivery strategy, or {@code null} when none is running. */
    private FrameDeliveryStrategy frameDelivery;

    private final java.util.function.Supplier<java.net.URLClassLoader> classLoaderSupplier;
    /** The loader the launch took from classLoaderSupplier; the interop loads annotated classes with it. */
    private transient URLClassLoader appClassLoader;
    private final SwingBridgeSession swingBridgeSession;
    /**
     * The launched app's main class, used to create the session and as the key into
     * {@link SwingBridgeInteropRegistry}.
     */
    private final String mainClassFQN;
    private final String[] mainMethodArgs;
    // Captured once when the bridge is constructed, so the bridge must be created on a thread with
    // a current UI; every later ui.access call, including those from timer and Swing threads, goes
    // through this value.
    private final UI ui = UI.getCurrent();

    // Field initializers run in textual order, so overlays, uiAccess and host must stay above
    // tooltips, frames, adopter and context, which receive them when they are built; moving one of
    // those below would hand a null to its user.
    private final UiAccess uiAccess = this::accessUi;

    /** In-browser tooltip handling; registered on each main canvas in {@link #initAndAddCanvas()}. */
    private final TooltipOverlays tooltips = new TooltipOverlays(overlays, uiAccess);

    /**
     * The {@link BridgeHost} handed to {@link #frames} and {@link #adopter}: answers which window is
     * the main one and gives access to the live canvas. Each {@code Host} method reads bridge-owned
     * state at call time.
     */
    private final BridgeHost host = new Host();

    /** The per-frame capture/paint/emit pipeline. */
    private final FrameProducer frames = new FrameProducer(this::sessionId, this::windowManager,
            overlays, host, uiAccess);

    /**
     * Window adoption/release/resize. Shares the overlay set ({@link #overlays}) and receives the
     * frame producer's {@linkplain FrameProducer#takeOverlay overlay hand-off}.
     */
    private final SurfaceAdopter adopter = new SurfaceAdopter(this::windowManager, overlays, tooltips,
            host, ui, uiAccess, frames::takeOverlay);

    /** The frame-delivery collaborator seam (push/poll), built once from the stable collaborators. */
    private final FrameDeliveryContext context = new BridgeFrameDeliveryContext(this::windowManager,
            overlays, frames, adopter, host, SHARED_SCHEDULER);
    /** Loading placeholder shown until the main canvas is ready. */
    private final com.vaadin.flow.component.html.Div loadingPlaceholder = createLoadingPlaceholder();
    /**
     * The typed API for the bridged app, resolved in {@link #onAttach(AttachEvent)} from
     * {@link SwingBridgeInteropRegistry}. {@code null} until the first attach.
     */
    private SwingBridgeInterop interop;
    private Component component;
    private SwingBridgeCanvas mainWindowCanvas;

    /** Whether the main Swing component is focused when the main canvas becomes visible. Defaults
     *  from {@link #AUTO_FOCUS_PROPERTY}; overridable per-bridge via
     *  {@link #setAutoFocusOnAttach(boolean)}. */
    private boolean autoFocusOnAttach = isAutoFocusOnAttachDefault();

    /** Set after the first main-canvas creation — subsequent creations RESTORE rather than CLAIM.
     *  See {@link #initAndAddCanvas()}. */
    private boolean mainCanvasCreated;

    /** Policy for adopting the main window's newly created canvas. See {@link #initAndAddCanvas()}. */
    private SwingBridgeCanvas.FocusAdoption mainCanvasAdoption = SwingBridgeCanvas.FocusAdoption.NEVER;

    /** Unique, stable per-bridge id used as the focus owner of this bridge's canvas. */
    private final String focusOwnerId = java.util.UUID.randomUUID().toString();

    /** Resizable wrapper around the main canvas; reports browser resizes and render-scale changes. */
    private ResizableCanvasContainer canvasContainer;

    /**
     * Whether the bridge's width / height is a percentage value rather than a fixed one. For
     * responsive bridges the canvas is hidden behind the loading placeholder until the first
     * responsive paint.
     */
    private boolean responsiveWidth;
    private boolean responsiveHeight;

    /** True while the first responsive paint has not yet been observed and the canvas is still
     *  hidden. */
    private boolean awaitingFirstResponsivePaint;

    /**
     * The developer's most recently set width / height (as typed, e.g. {@code "1280px"} or
     * {@code "100%"}). Null when the developer hasn't called the matching setter.
     */
    private String developerWidthCss;
    private String developerHeightCss;

    /**
     * Creates a bridge for {@code mainClassFQN}, loading the app with class loaders from
     * {@code classLoaderSupplier}.
     */
    public SwingBridge(String mainClassFQN, java.util.function.Supplier<URLClassLoader> classLoaderSupplier) {
        this.mainClassFQN = mainClassFQN;
        this.classLoaderSupplier = classLoaderSupplier;
        swingBridgeSession = SwingBridgeRunner.createSession(mainClassFQN);
        // An empty array rather than null when no arguments are given.
        mainMethodArgs = new String[0];
        // Created here, not only in init, because setWidth/setHeight and the other size setters
        // call updateContainerResponsiveAxes, which uses the container before the app has
        // launched.
        canvasContainer = new ResizableCanvasContainer();
    }

    /**
     * Creates a bridge for {@code mainClassFQN}, loading the app with the default class loader
     * supplier (see {@link #createClassLoaderSupplier()}).
     */
    public SwingBridge(String mainClassFQN) {
        this.mainClassFQN = mainClassFQN;
        classLoaderSupplier = createClassLoaderSupplier();
        swingBridgeSession = SwingBridgeRunner.createSession(mainClassFQN);
        mainMethodArgs = new String[0];
        canvasContainer = new ResizableCanvasContainer();
    }

    /**
     * Creates a bridge for {@code mainClassFQN}, loading the app with the default class loader
     * supplier (see {@link #createClassLoaderSupplier()}) and passing {@code args} to the Swing
     * {@code main(String[])} entry point.
     */
    public SwingBridge(String mainClassFQN, String[] args) {
        this.mainClassFQN = mainClassFQN;
        classLoaderSupplier = createClassLoaderSupplier();
        swingBridgeSession = SwingBridgeRunner.createSession(mainClassFQN);
        // Stored as passed, so later changes to the caller's array are seen by mainMethodArgs().
        mainMethodArgs = args;
        canvasContainer = new ResizableCanvasContainer();
    }

    /**
     * The current {@link SwingBridgeInterop}. See {@link SwingBridgeInteropRegistry#getCurrent()}.
     */
    public static SwingBridgeInterop interop() {
        return SwingBridgeInteropRegistry.getCurrent();
    }

    /**
     * The current {@link SwingBridgeInterop} for the app with main class
     * {@code swingMainClassFQN}. See {@link SwingBridgeInteropRegistry#getCurrent(String)}.
     */
    public static SwingBridgeInterop interop(String swingMainClassFQN) {
        return SwingBridgeInteropRegistry.getCurrent(swingMainClassFQN);
    }

    /**
     * Runs {@code task} on a new thread in the thread group of the given component's Swing
     * {@code AppContext}. Does nothing if the component has no such context.
     */
    public static void runInAppContext(Component target, Runnable task) {
        // Without a thread group the task is never run and nothing is reported.
        com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit.targetThreadGroup(target)
            .ifPresent(tg -> new Thread(tg, task).start());
    }

    /**
     * Runs {@code task} on a new thread in the thread group of the given component's Swing
     * {@code AppContext} and resolves to its result; an exception thrown by {@code task} completes
     * the returned future exceptionally. Completes exceptionally right away when {@code target}
     * has no Swing application context.
     */
    public static <T> java.util.concurrent.CompletableFuture<T> runInAppContext(Component target,
        java.util.concurrent.Callable<T> task) {
        java.util.concurrent.CompletableFuture<T> future = new java.util.concurrent.CompletableFuture<>();
        java.util.Optional<ThreadGroup> tg = com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit.targetThreadGroup(target);
        if (tg.isEmpty()) {
            // Fail fast on the caller's thread so the caller is not left waiting.
            future.completeExceptionally(new IllegalStateException(
                "No Swing AppContext is associated with the given component; the Swing app may not be running, or the component is "
                    + "not from a bridged Swing app."));
            return future;
        }
        new Thread(tg.get(), () -> {
            try {
                // Catches Throwable, so an Error thrown by the task also reaches the future
                // instead of ending the thread silently.
                future.complete(task.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }).start();
        return future;
    }

    protected java.util.function.Supplier<URLClassLoader> createClassLoaderSupplier() {
        return () -> {
            // Falls back to this class's own loader when the calling thread has no context class
            // loader.
            ClassLoader contextCl = Thread.currentThread().getContextClassLoader();
            ClassLoader parent = contextCl != null ? contextCl : SwingBridge.class.getClassLoader();
            // Each get() on the supplier runs this again and reads the jar directory again.
            return SwingBridgeRunner.createClassLoader(SwingBridgeRunner.loadJarsFromDirectory(),
                    parent);
        };
    }

    /**
     * Tracks the developer's size and whether it is responsive (a percentage), and passes the
     * responsive axes on to the canvas container.
     */
    @Override
    public void setWidth(String width) {
        super.setWidth(width);
        developerWidthCss = width;
        responsiveWidth = isResponsiveSize(width);
        updateContainerResponsiveAxes();
    }

    @Override
    public void setHeight(String height) {
        super.setHeight(height);
        developerHeightCss = height;
        responsiveHeight = isResponsiveSize(height);
        updateContainerResponsiveAxes();
    }

    @Override
    public void setWidthFull() {
        super.setWidthFull();
        developerWidthCss = "100%";
        responsiveWidth = true;
        updateContainerResponsiveAxes();
    }

    @Override
    public void setHeightFull() {
        super.setHeightFull();
        developerHeightCss = "100%";
        responsiveHeight = true;
        updateContainerResponsiveAxes();
    }

    @Override
    public void setSizeFull() {
        super.setSizeFull();
        developerWidthCss = "100%";
        developerHeightCss = "100%";
        responsiveWidth = true;
        responsiveHeight = true;
        updateContainerResponsiveAxes();
    }

    private void updateContainerResponsiveAxes() {
        // A responsive axis gets the container size "100%"; a fixed axis gets null.
        canvasContainer.setResponsiveAxes(responsiveWidth, responsiveHeight,
                responsiveWidth ? "100%" : null, responsiveHeight ? "100%" : null);
        // An axis is eligible for expanding only if the developer set a size for it.
        canvasContainer.setExpandEligibleAxes(developerWidthCss != null, developerHeightCss != null);
        applyOuterOverflow(responsiveWidth, responsiveHeight);
    }

    private static boolean isResponsiveSize(String size) {
        // Only a trailing percent sign counts: "100%" is responsive, while "1280px", null and
        // "calc(100% - 10px)" are not.
        return size != null && size.endsWith("%");
    }

    /** Clips overflow on the bridge {@code Div} when any axis is responsive, and removes the clip
     *  when both axes are fixed. */
    private void applyOuterOverflow(boolean rw, boolean rh) {
        if (!rw && !rh) {
            getElement().getStyle().remove("overflow");
            getElement().getStyle().remove("min-height");
        } else {
            getElement().getStyle().set("overflow", "hidden");
            // min-height 0 lets the bridge shrink below its content's height when it is a flex
            // item.
            getElement().getStyle().set("min-height", "0");
        }
    }

    /**
     * Per-axis responsive-flag change from {@link ResizableCanvasContainer}. A responsive axis gets
     * the developer's size back; a pinned axis has its size cleared so the container drives it.
     */
    private void handleAxisModeChanged(boolean rw, boolean rh) {
        // Uses super.setWidth/super.setHeight so that developerWidthCss, developerHeightCss and
        // the container's axes keep the developer's values; the overridden setters would overwrite
        // them and call back into the container.
        responsiveWidth = rw;
        responsiveHeight = rh;
        // A responsive axis with no developer size is left as it is; only a pinned axis is cleared
        // to null.
        if (rw && developerWidthCss != null) {
            super.setWidth(developerWidthCss);
        } else if (!rw) {
            super.setWidth(null);
        }
        if (rh && developerHeightCss != null) {
            super.setHeight(developerHeightCss);
        } else if (!rh) {
            super.setHeight(null);
        }
        applyOuterOverflow(rw, rh);
    }

    /**
     * Docks {@code component} — the Swing application's top level window, such as a
     * {@link javax.swing.JFrame} — into this bridge and starts frame delivery. Called between
     * {@link #beforeInit} and {@link #afterInit}. Does nothing if the bridge is detached.
     */
    protected void init(Component component) {
        // The launch is asynchronous, so the bridge may already be detached when the app's window
        // arrives.
        if (!isAttached()) {
            // The app came up after this bridge was detached; there is nothing to dock it into.
            LOG.debug("Guest {} is ready but this bridge is detached; not docking it.", component);
            return;
        }
        // Must be set before initAndAddCanvas, which does nothing while component is null.
        this.component = component;
        final boolean responsive = responsiveWidth || responsiveHeight;
        // A fixed-size bridge drops the placeholder right away; a responsive one keeps it until
        // the first responsive paint or the fallback.
        if (!responsive) {
            removeLoadingPlaceholder();
        }
        if (component instanceof Window) {
            final var window = (Window) component;
            // When the main window closes, keep the session up and dock the next visible frame
            final var windowCloseListener = new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Cleared first so that, until the next frame is found, the host reports no
                    // main window and a detach does not remove the closing window a second time.
                    setComponent(null);
                    // The lookup thread completes the future, so this callback runs on that
                    // thread; UI changes are therefore wrapped in ui.access below.
                    lookupCurrentlyVisibleJFrameInWindowAppContext(window)
                        .thenAccept(visibleFrame -> {
                            if (visibleFrame == null) {
                                LOG.warn("No frame became visible after {} closed; nothing docked.", window);
                                return;
                            }

                            setComponent(visibleFrame);
                            visibleFrame.repaint();
                            // The same adapter goes on the new frame, so closing it starts the
                            // same transition again.
                            visibleFrame.addWindowListener(this);

                            ui.access((Command & java.io.Serializable) () -> {
                                // Re-route the interop facade to the new frame.
                                notifyInteropFrameTransition(visibleFrame);
                                initAndAddCanvas();
                            });
                        })
                        // Drop the closed window only after the new frame has been handled.
                        .thenAccept(ignore -> SwingBridgeWindowManager.getInstance(swingBridgeSession.id())
                                                      .removeWindow(window));
                }
            };
            window.addWindowListener(windowCloseListener);
        }
        // A fresh container replaces the previous one (from the constructor or an earlier init),
        // so the responsive axes recorded so far are applied to it again before any listener is
        // added.
        canvasContainer.removeFromParent();
        canvasContainer = new ResizableCanvasContainer();
        updateContainerResponsiveAxes();
        canvasContainer.addAxisModeChangeListener((rw, rh) -> handleAxisModeChanged(rw, rh));
        initAndAddCanvas();
        if (responsive && mainWindowCanvas != null) {
            hideCanvasUntilFirstResponsivePaint();
        }
        canvasContainer.addRenderScaleChangeListener(this::applyRenderScaleChange);
        // On a browser resize, update the screen metrics and resize the Swing window on its EDT,
        // then resize the canvas buffer to the window's resulting size.
        canvasContainer.addResizeListener(event -> runInWindowAppContext(() -> {
                // Screen metrics are updated before the resize is dispatched, so the window sees
                // the new screen size when it handles the resize.
                ClientScreenMetrics.update(swingBridgeSession.id(), event.newWidth(),
                    event.newHeight(), responsiveWidth, responsiveHeight, perUserScreenSize());
                SwingBridgeRobot.dispatchWindowResized((Window) getComponent(), event.newWidth(),
                    event.newHeight());
            }, (Window) getComponent())
            .thenAccept(newDimension -> ui.access((Command & java.io.Serializable) () -> resizeMainCanvasInPlace(
                newDimension.width, newDimension.height))));
        // Added after the canvas is in the container, and frame delivery starts only once the
        // canvas exists.
        add(canvasContainer);
        startFrameUpdater();
        if (responsive) {
            // Reveal the canvas even if the first responsive paint never arrives.
            scheduleFirstResponsivePaintFallback();
        }
    }

    public Component getComponent() {
        return component;
    }

    /**
     * The Vaadin {@link UI} this bridge was created in.
     */
    public UI getComponentUI() {
        return ui;
    }

    public SwingBridgeSession getSwingBridgeSession() {
        return swingBridgeSession;
    }

    /**
     * Binds a human-readable identity to this session for log output. Delegates to
     * {@link TenantLogIds#setIdentity}.
     */
    public void setLogIdentity(String identity) {
        TenantLogIds.setIdentity(swingBridgeSession.id(), identity);
    }

    private void setComponent(Component component) {
        this.component = component;
    }

    /**
     * Override to pass arguments to the Swing application's {@code main(String[])} entry
     * point. Defaults to the constructor's arguments, or an empty array.
     */
    protected String[] mainMethodArgs() {
        return mainMethodArgs;
    }

    /**
     * Override to resolve the app's main {@link JFrame} from its thread group, passed on to
     * {@link SwingBridgeRunner#runSwingApp}. Returns {@code null} by default.
     */
    protected java.util.function.Function<ThreadGroup, javax.swing.JFrame> frameResolver() {
        return null;
    }

    /**
     * Starts the Swing application without blocking. When it has shown a window, the interop is
     * notified and the window is docked; on failure a {@link SwingBridgeErrorView} is shown instead.
     */
    protected void runSwingApp(SwingBridgeSession swingBridgeSession) {
        // The callback runs on whatever thread completes the launch, so all handling is queued on
        // the UI.
        SwingBridgeRunner.runSwingApp(swingBridgeSession, () -> appClassLoader = classLoaderSupplier.get(),
                mainMethodArgs(), frameResolver())
            .whenComplete((frame, throwable) -> ui.access((Command & java.io.Serializable) () -> {
                if (throwable != null) {
                    handleLaunchFailure(unwrap(throwable));
                    return;
                }
                if (frame == null) {
                    handleLaunchFailure(new RuntimeException(
                        "Swing application did not display any window within the launch timeout."));
                    return;
                }
                try {
                    // The interop facade is told first, so beforeInit already sees a ready
                    // interop.
                    notifyInteropAppReady(frame);
                    beforeInit(frame);
                    init(frame);
                    afterInit(frame);
                } catch (RuntimeException e) {
                    handleLaunchFailure(e);
                }
            }));
    }

    /**
     * Replaces this bridge's content with the error view after the app failed to launch or init, and
     * stops what was already scheduled.
     */
    private void handleLaunchFailure(Throwable cause) {
        LOG.error("Swing application failed to launch; rendering error view.", cause);
        // Scheduled work is stopped before the content is cleared, so no frame or reveal runs
        // against components that are being removed.
        cancelScheduledTasks();
        // Also removes the loading placeholder and any canvas container.
        removeAll();
        add(new SwingBridgeErrorView(cause));
    }

    /** Stops frame delivery and the responsive-paint fallback timer. */
    private void cancelScheduledTasks() {
        if (frameDelivery != null) {
            frameDelivery.stop();
            frameDelivery = null;
        }
        if (responsivePaintFallbackHandle != null) {
            // The handle is not cleared; cancelling a future that has already run or been
            // cancelled again has no effect.
            responsivePaintFallbackHandle.cancel(false);
        }
    }

    /** Strips {@code CompletionException}/{@code ExecutionException} wrappers. */
    private static Throwable unwrap(Throwable throwable) {
        Throwable t = throwable;
        // Stops at the first non-wrapper, at a wrapper with no cause, or at one that is its own
        // cause; for example CompletionException(ExecutionException(IOException)) unwraps to the
        // IOException.
        while ((t instanceof java.util.concurrent.CompletionException || t instanceof java.util.concurrent.ExecutionException)
                && t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    /**
     * Called when this Vaadin component is attached to the UI: resolves the interop facade, shows
     * the loading placeholder, seeds the client screen metrics and launches the Swing app.
     */
    @Override
    public void onAttach(AttachEvent attachEvent) {
        // Keyed by the HTTP session id and the main class; every attach launches the Swing app
        // again.
        this.interop = SwingBridgeInteropRegistry.ensure(VaadinSession.getCurrent().getSession().getId(), mainClassFQN);
        // On a re-attach with a canvas already present the placeholder is not shown again.
        if (mainWindowCanvas == null && loadingPlaceholder.getParent().isEmpty()) {
            add(loadingPlaceholder);
        }
        // Seed the screen metrics and render scale before the app launches.
        ClientScreenMetrics.seed(swingBridgeSession.id(), ui, perUserScreenSize());
        ClientScreenMetrics.seedRenderScale(swingBridgeSession.id(), ui);
        runSwingApp(swingBridgeSession);
    }

    /**
     * Whether this bridge uses its own screen size rather than a shared one. Defaults to
     * {@link SwingBridgeScreenMetrics#perUserMode()}.
     */
    protected boolean perUserScreenSize() {
        return SwingBridgeScreenMetrics.perUserMode();
    }

    /**
     * Loading placeholder with a spinner and a label, styled by {@code swing-bridge-loading.css}.
     * Removed by {@link #removeLoadingPlaceholder()}.
     */
    private static com.vaadin.flow.component.html.Div createLoadingPlaceholder() {
        final var container = new com.vaadin.flow.component.html.Div();
        container.addClassName("swing-bridge-loading");

        final var spinner = new com.vaadin.flow.component.html.Div();
        spinner.addClassName("swing-bridge-loading-spinner");

        final var label = new com.vaadin.flow.component.html.Div();
        label.addClassName("swing-bridge-loading-label");
        label.setText("Loading\u2026");

        container.add(spinner, label);
        return container;
    }

    /**
     * Forwards the ready app to {@link SwingBridgeInterop#onSwingAppReady}, before
     * {@link #beforeInit}. Only for {@code Window} frames.
     */
    private void notifyInteropAppReady(Component frame) {
        // A non-Window frame skips the notification, and a window without a thread group passes
        // null.
        if (interop != null && frame instanceof Window window) {
            ThreadGroup tg = SwingBridgeToolkit.targetThreadGroup(window).orElse(null);
            interop.onSwingAppReady(window, appClassLoader, tg);
        }
    }

    /**
     * Tells the interop facade that {@code newFrame} replaced the main window. Only for
     * {@code Window} frames.
     */
    private void notifyInteropFrameTransition(Component newFrame) {
        if (interop != null && newFrame instanceof Window window) {
            interop.onFrameTransition(window);
        }
    }

    /**
     * Override to do stuff before the Swing window is docked into this bridge.
     *
     * @param component the Swing application's top level window
     */
    protected void beforeInit(Component component) {
        // OVERRIDE
    }

    /**
     * Override to do stuff after the Swing window has been docked into this bridge.
     *
     * @param component the Swing application's top level window
     */
    protected void afterInit(Component component) {
        // OVERRIDE
    }

    /**
     * Called when the Vaadin component is detached from UI: releases adopted windows, stops
     * scheduled tasks and removes the main window from the window manager.
     */
    @Override
    public void onDetach(DetachEvent detachEvent) {
        adopter.releaseAll();
        cancelScheduledTasks();
        // During a window transition component can be null, and then no window is removed here.
        if (component instanceof Window window) {
            SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).removeWindow(window);
        }
    }

    /**
     * Starts the frame-delivery strategy, replacing (and stopping) any prior one.
     */
    protected void startFrameUpdater() {
        // A previous strategy is stopped before the new one starts, so two never deliver frames at
        // once.
        if (frameDelivery != null) {
            frameDelivery.stop();
        }
        frameDelivery = createFrameDelivery();
        frameDelivery.start(context);
    }

    /**
     * The frame-delivery strategy to use. Override to select per bridge; by default
     * {@value #FRAME_DELIVERY_PROPERTY} = {@code poll} picks {@link PollingFrameDelivery}, anything
     * else {@link PushFrameDelivery}.
     */
    protected FrameDeliveryStrategy createFrameDelivery() {
        return isPushFrameDelivery() ? new PushFrameDelivery() : new PollingFrameDelivery();
    }

    /** The window manager of this bridge's session. */
    private SwingBridgeWindowManager windowManager() {
        return SwingBridgeWindowManager.getInstance(swingBridgeSession.id());
    }

    /**
     * This session's id.
     */
    private String sessionId() {
        return swingBridgeSession.id();
    }

    /**
     * Runs a UI-touching command on this bridge's UI.
     */
    private void accessUi(Command command) {
        // Queues the command to run while the session is locked.
        ui.access(command);
    }

    /** The bridge's {@link BridgeHost} implementation. */
    private final class Host implements BridgeHost {

        @Override
        public Component mainWindow() {
            // Read at call time; this is null between a window closing and the next frame being
            // docked.
            return SwingBridge.this.getComponent();
        }

        @Override
        public SwingBridgeCanvas mainCanvas() {
            return mainWindowCanvas;
        }

        @Override
        public boolean isIgnoredNewWindow(final Component newWindow) {
            return SwingBridge.this.isIgnoredNewWindow(newWindow);
        }

        @Override
        public String overlayFocusOwnerId() {
            // No focus owner when autofocus is off.
            return autoFocusOnAttach ? focusOwnerId : null;
        }

        @Override
        public void resizeMainCanvasInPlace(final int width, final int height) {
            // Reads the bridge's current mainWindowCanvas at call time.
            SwingBridge.this.resizeMainCanvasInPlace(width, height);
        }

        @Override
        public void mainFullFrameShown() {
            SwingBridge.this.revealMainCanvasIfAwaiting();
        }
    }

    /**
     * Controls whether the main Swing window is focused when this bridge's main canvas becomes
     * visible. Overrides the {@value #AUTO_FOCUS_PROPERTY} system-property default for this bridge
     * only, and is applied to a mounted canvas right away.
     */
    public void setAutoFocusOnAttach(boolean autoFocusOnAttach) {
        this.autoFocusOnAttach = autoFocusOnAttach;
        // With no canvas mounted this only stores the flag, and initAndAddCanvas applies it later.
        applyFocusAdoption();
    }

    /** Returns {@link #setAutoFocusOnAttach(boolean) whether} autofocus is currently on. */
    public boolean isAutoFocusOnAttach() {
        return autoFocusOnAttach;
    }

    /**
     * Applies the current {@link #autoFocusOnAttach} value to the mounted canvas: the stored
     * adoption policy when on, {@code NEVER} when off.
     */
    private void applyFocusAdoption() {
        if (mainWindowCanvas == null || canvasContainer == null) {
            return;
        }
        // The stored adoption is kept while autofocus is off, so turning it back on brings back
        // CLAIM or RESTORE.
        mainWindowCanvas.setFocusAdoption(canvasContainer.getElement(),
                autoFocusOnAttach ? mainCanvasAdoption : SwingBridgeCanvas.FocusAdoption.NEVER, focusOwnerId);
    }

    /**
     * Reads the default from {@value #AUTO_FOCUS_PROPERTY}: an absent/blank property yields
     * {@code true}; {@code false}/{@code true} (case-insensitive, trimmed) map directly; anything
     * else logs a {@code WARN} and falls back to {@code true}.
     */
    static boolean isAutoFocusOnAttachDefault() {
        final String value = System.getProperty(AUTO_FOCUS_PROPERTY);
        if (value == null || value.isBlank()) {
            return DEFAULT_AUTO_FOCUS_ON_ATTACH;
        }
        final String trimmed = value.trim();
        // For example " FALSE " gives false, while "yes" logs a warning and gives true.
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        LOG.warn("System property '{}' has invalid value '{}'. Using default: {}.", AUTO_FOCUS_PROPERTY, value,
                DEFAULT_AUTO_FOCUS_ON_ATTACH);
        return DEFAULT_AUTO_FOCUS_ON_ATTACH;
    }

    /**
     * Whether push frame delivery should be used, from {@value #FRAME_DELIVERY_PROPERTY}:
     * {@code poll} (case-insensitive, trimmed) selects polling; absent, blank or {@code push}
     * selects push, and any other value selects push with a {@code WARN} naming the valid values.
     */
    static boolean isPushFrameDelivery() {
        final String value = System.getProperty(FRAME_DELIVERY_PROPERTY);
        if (value == null || value.isBlank()) {
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale; " POLL " becomes
        // "poll".
        final String mode = value.trim().toLowerCase(java.util.Locale.ROOT);
        if (mode.equals("poll")) {
            return false;
        }
        if (!mode.equals("push")) {
            LOG.warn("System property '{}' has unknown value '{}'. Using push delivery. Valid: push | poll.",
                    FRAME_DELIVERY_PROPERTY, value);
        }
        return true;
    }

    /**
     * Returns {@code true} for new windows that should be ignored. Defaults to {@code false}.
     */
    protected boolean isIgnoredNewWindow(final Component newWindow) {
        return false;
    }

    /**
     * Creates the main canvas for the current component and puts it into the canvas container.
     */
    private void initAndAddCanvas() {
        if (component != null) {
            LOG.debug("Initializing and adding main canvas for component: {}", component);
            // Each call builds a new canvas and drops the reference to the previous one.
            mainWindowCanvas = new SwingBridgeCanvas(component, ui, false);

            // React to tooltips being closed in the canvas
            mainWindowCanvas.addTooltipClosedListener(tooltips);

            // Repaint the whole main window when a full frame is requested, and right now
            mainWindowCanvas.fullFrame().whenArmed(() -> frames.markWindowFullyDirty(component));
            frames.markWindowFullyDirty(component);

            canvasContainer.setCanvas(mainWindowCanvas);

            // Only the first canvas claims browser focus; later ones restore it.
            mainCanvasAdoption = mainCanvasCreated
                ? SwingBridgeCanvas.FocusAdoption.RESTORE
                : SwingBridgeCanvas.FocusAdoption.CLAIM;
            mainCanvasCreated = true;
            applyFocusAdoption();
        }
    }

    /**
     * Resizes the existing main canvas's pixel buffer in place. Falls back to
     * {@link #initAndAddCanvas()} when there is no canvas or component.
     */
    private void resizeMainCanvasInPlace(int newWidth, int newHeight) {
        // When neither canvas nor component exists, the fallback also does nothing.
        if (mainWindowCanvas != null && component != null) {
            mainWindowCanvas.resizePixelBuffer(newWidth, newHeight);
        } else {
            initAndAddCanvas();
        }
    }

    /**
     * Hides the main canvas behind the loading placeholder until the first responsive paint, for
     * responsive-size bridges.
     */
    private void hideCanvasUntilFirstResponsivePaint() {
        // Set before the timer is scheduled in init, so a fallback that fires early still finds
        // the flag set.
        awaitingFirstResponsivePaint = true;
        // Establish a containing block so the absolutely-positioned placeholder covers the canvas.
        getElement().getStyle().set("position", "relative");
        loadingPlaceholder.getElement().getStyle().set("position", "absolute").set("inset", "0");
        if (loadingPlaceholder.getParent().isEmpty()) {
            add(loadingPlaceholder);
        }
        // Hide only the canvas element, not the whole container.
        mainWindowCanvas.getElement().getStyle().set("visibility", "hidden");
    }

    /** Reveals the canvas after the first responsive paint, or when the fallback timer fires. */
    private void revealMainCanvasIfAwaiting() {
        // Both the first full frame and the fallback timer land here; the flag makes the second
        // call do nothing.
        if (!awaitingFirstResponsivePaint) {
            return;
        }
        awaitingFirstResponsivePaint = false;
        if (responsivePaintFallbackHandle != null) {
            responsivePaintFallbackHandle.cancel(false);
        }
        if (mainWindowCanvas != null) {
            mainWindowCanvas.getElement().getStyle().remove("visibility");
            // Re-apply the focus adoption now that the canvas is visible.
            applyFocusAdoption();
        }
        removeLoadingPlaceholder();
    }

    private void removeLoadingPlaceholder() {
        if (loadingPlaceholder.getParent().isPresent()) {
            remove(loadingPlaceholder);
        }
    }

    /**
     * Reveals the canvas after {@link #FIRST_RESPONSIVE_PAINT_FALLBACK_MS} if the first responsive
     * paint has not done so already.
     */
    private void scheduleFirstResponsivePaintFallback() {
        // The timer fires on a scheduler thread, so the reveal is queued through ui.access; the
        // handle is kept so a reveal or a detach can cancel it.
        responsivePaintFallbackHandle = SHARED_FRAME_SCHEDULER.schedule(
            () -> ui.access((Command & java.io.Serializable) this::revealMainCanvasIfAwaiting),
            FIRST_RESPONSIVE_PAINT_FALLBACK_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Applies a {@linkplain ResizableCanvasContainer#addRenderScaleChangeListener device-scale
     * change}: stores the new scale for the session and rescales all windows. Does nothing when
     * render scaling is disabled, the scale is not positive, or it is unchanged.
     */
    void applyRenderScaleChange(final double newScale) {
        if (!com.vaadin.swingbridge.internal.graphics.SwingBridgeRenderScale.enabled()) {
            return;
        }
        // Written as a negated comparison so that NaN is rejected along with zero and negative
        // values.
        if (!(newScale > 0)) {
            return;
        }

        final var sessionId = swingBridgeSession.id();
        // Exact double comparison; only a bit-identical scale counts as unchanged.
        if (SwingBridgeScreenMetrics.scaleOf(sessionId) == newScale) {
            return;
        }

        LOG.debug("Device scale changed to {} for session {}", newScale, sessionId);
        SwingBridgeScreenMetrics.putScale(sessionId, newScale);

        final var manager = SwingBridgeWindowManager.getInstance(sessionId);

        // Rescale on the main window's EDT when there is one
        if (getComponent() instanceof final Window window) {
            // When there is a main window, rescaling runs on its event queue; otherwise it runs on
            // the caller's thread below.
            runInWindowAppContext(() -> {
                manager.rescaleAllWindows(newScale);
            }, window);
        }
        else {
            manager.rescaleAllWindows(newScale);
        }
    }

    /**
     * Runs {@code runnable} on the given window's {@code AppContext} {@code EventQueue}, then
     * completes with the window's size. Completes exceptionally if {@code runnable} throws or the
     * task could not be posted.
     */
    private static java.util.concurrent.CompletableFuture<java.awt.Dimension> runInWindowAppContext(
            Runnable runnable, Window win) {
        java.util.concurrent.CompletableFuture<java.awt.Dimension> future = new java.util.concurrent.CompletableFuture<>();
        // If the task cannot be posted the future fails at once, so dependents such as the canvas
        // resize after a browser resize are skipped.
        final boolean posted = SwingBridgeToolkit.postToTargetEventQueue(win, () -> {
            try {
                runnable.run();
                // Completes with the size the window ended up with after the task, which can
                // differ from the size that was requested.
                future.complete(win.getSize());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        if (!posted) {
            future.completeExceptionally(new IllegalStateException(
                "No AppContext/EventQueue for the window; cannot run on its EDT."));
        }
        return future;
    }

    /**
     * Disposes the given window on its {@code AppContext} {@code EventQueue}.
     */
    protected static void disposeWindowInAppContext(final Window window) {
        SwingBridgeToolkit.disposeOnTargetEventQueue(window);
    }

    /**
     * Looks for the currently visible JFrame on a new thread in the thread group of {@code win}'s
     * app context, retrying until one is found or {@link #TRANSITION_WINDOW_LOOKUP_TIMEOUT_MS} has
     * passed.
     *
     * @param win the Window whose thread group is used for the search
     * @return a future that completes with the found frame, or {@code null} if none became visible
     *         in time
     */
    private static java.util.concurrent.CompletableFuture<java.awt.Window> lookupCurrentlyVisibleJFrameInWindowAppContext(
            java.awt.Window win) {
        LOG.debug("Looking for currently visible JFrame in Window's app context.");

        var future = new java.util.concurrent.CompletableFuture<java.awt.Window>();

        final java.util.Optional<ThreadGroup> threadGroup =
            SwingBridgeToolkit.targetThreadGroup(win);

        // Without a thread group no search thread is started and the returned future stays
        // incomplete.
        threadGroup.ifPresent(tg -> new Thread(tg, () -> {
            try {
                // Each lookup call is passed the 100 ms delay, so if every call uses its full
                // delay the 5 000 ms bound allows about 50 tries.
                final long lookupStart = System.currentTimeMillis();
                JFrame visibleFrame;
                do {
                    visibleFrame =
                        SwingBridgeRunner.lookupCurrentlyVisibleJFrameInstance(
                            TRANSITION_WINDOW_LOOKUP_DELAY_MS);
                } while (visibleFrame == null
                    && !Thread.currentThread().isInterrupted()
                    && System.currentTimeMillis() - lookupStart < TRANSITION_WINDOW_LOOKUP_TIMEOUT_MS);

                future.complete(visibleFrame);
            } catch (Exception e) {
                LOG.error("Lookup JFrame error", e);
                future.completeExceptionally(e);
            }
        }).start());

        return future;
    }
}
