package com.vaadin.swingbridge.javafx;

import com.sun.glass.ui.vaadin.VaadinView;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.frame.FrameDeliveryContext;
import com.vaadin.swingbridge.frame.FrameDeliveryStrategy;
import com.vaadin.swingbridge.frame.FrameScheduler;
import com.vaadin.swingbridge.frame.PollingFrameDelivery;
import com.vaadin.swingbridge.frame.PushFrameDelivery;
import com.vaadin.swingbridge.frame.Reconcile;
import com.vaadin.swingbridge.frame.SurfaceDamageListener;
import com.vaadin.swingbridge.frame.SurfaceLifecycleListener;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeRenderScale;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeScreenMetrics;
import com.vaadin.swingbridge.internal.runtime.ClientScreenMetrics;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXClipboards;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXFileDialogs;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;
import com.vaadin.swingbridge.javafx.internal.interop.JavaFXBridgeInteropRegistry;
import com.vaadin.swingbridge.javafx.internal.runtime.JavaFXBridgeRobot;
import com.vaadin.swingbridge.javafx.internal.runtime.JavaFXBridgeRunner;
import com.vaadin.swingbridge.javafx.interop.JavaFXBridgeInterop;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.Serializable;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Vaadin component that renders JavaFX applications in the browser.
 *
 * <p>
 * It owns the {@link JavaFXBridgeSession} and the Vaadin side, while the
 * mechanics live in the {@code internal} runtime and graphics packages.
 *
 * <p>
 * Startup is non-blocking. {@code onAttach} launches the guest application and
 * returns; a failure or a window-less application surfaces as
 * {@link #handleLaunchFailure}, the close of the last window as
 * {@link #showApplicationClosed()}, and the first shown window is set up via
 * {@link #init}.
 *
 * <p>
 * Frame delivery is push by default ({@link PushFrameDelivery}). Secondary
 * windows are shown as overlays (dialogs or popups); when the primary window is
 * gone, a successor window takes over, or the application is considered closed
 * after {@link #PRIMARY_WINDOW_GONE_GRACE_MS}. Set
 * {@code -Dswingbridge.frameDelivery=poll} for fixed-rate polling.
 *
 * @see JavaFXBridgeSession
 * @see JavaFXBridgeRunner
 */
@CssImport("./vaadinswingbridge/swing-bridge-loading.css")
@SuppressWarnings("serial")
public class JavaFXBridge extends Div {
	private static final Logger LOG = LoggerFactory.getLogger(JavaFXBridge.class);

	static final String FRAME_DELIVERY_PROPERTY = "swingbridge.frameDelivery";
	static final String AUTO_FOCUS_PROPERTY = "swingbridge.javafx.autoFocusOnAttach";
	private static final boolean DEFAULT_AUTO_FOCUS_ON_ATTACH = true;

	/** Upper bound for showing the canvas when the first paint never arrives. */
	private static final int FIRST_PAINT_FALLBACK_MS = 5000;

	/** How long the primary window may be gone before the app is considered closed. */
	static final int PRIMARY_WINDOW_GONE_GRACE_MS = 2000;

	/** Shared scheduler for delayed frame tasks and the first-paint fallback. */
	private static final ScheduledExecutorService SHARED_FRAME_SCHEDULER = createSharedFrameScheduler();

	/** Frame work runs on virtual threads. */
	private static final ExecutorService FRAME_WORKERS = Executors
			.newThreadPerTaskExecutor(Thread.ofVirtual().name("javafx-bridge-frame-", 0).factory());

	private final Supplier<URLClassLoader> classLoaderSupplier;

	private final JavaFXBridgeSession javafxBridgeSession;

	/** Captured at construction: the access() calls fire off-request on other threads. */
	private final UI ui;

	private final Div loadingPlaceholder = createLoadingPlaceholder();

	/** Opaque token that ties restored canvas focus to this bridge owner. */
	private final String focusOwnerId = UUID.randomUUID().toString();

	private FrameDeliveryStrategy frameDelivery;

	/**
	 * True between {@code startFrameUpdater} and {@code stopFrameDelivery}.
	 * Once false, no more frame work is queued.
	 */
	private volatile boolean deliveryActive;

	/** Frame work queued for the frame worker. */
	private final ConcurrentLinkedQueue<Runnable> frameWork = new ConcurrentLinkedQueue<>();

	/** Ensures only one consumer drains {@link #frameWork}. */
	private final AtomicBoolean frameWorkerActive = new AtomicBoolean();

	/** Fallback that reveals the canvas when the first paint never arrives. */
	private ScheduledFuture<?> firstPaintFallbackHandle;

	private volatile String primaryWindowId;

	/** Claims this bridge's windows in the session-wide registry while attached. */
	private volatile SessionWindowClaims.Claim windowClaim;
	private volatile JavaFXBridgeCanvas mainWindowCanvas;
	private ResizableCanvasContainer canvasContainer;

	/** Millis when the primary window was first seen gone; 0 while it is open. */
	private volatile long primaryWindowGoneSince;

	/** True once the JavaFX application has closed its last window. */
	private volatile boolean applicationClosed;
	private boolean autoFocusOnAttach = isAutoFocusOnAttachDefault();
	private boolean awaitingFirstPaint;

	/** Window id → overlay realizing that window, main window excluded. */
	private final Map<String, JavaFXBridgeOverlay> overlays = Collections.synchronizedMap(new LinkedHashMap<>());

	private static final FrameScheduler SCHEDULER = (delayMs, task) -> {
		ScheduledFuture<?> future = SHARED_FRAME_SCHEDULER.schedule(task, delayMs, TimeUnit.MILLISECONDS);
		// cancel(false) does not interrupt a task that is already running. The intersection cast
		// makes the lambda serializable like the rest of the component state.
		return (Registration & Serializable) () -> future.cancel(false);
	};

	private static ScheduledExecutorService createSharedFrameScheduler() {
		// Daemon threads keep this shared scheduler from holding the JVM open.
		ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2, runnable -> {
			Thread thread = new Thread(runnable, "javafx-bridge-frame-scheduler");
			thread.setDaemon(true);
			return thread;
		});
		// Cancelled fallbacks are taken out of the queue at once instead of waiting there for
		// their 5 s delay.
		scheduler.setRemoveOnCancelPolicy(true);
		return scheduler;
	}

	/** Marks an overlay whose opening is queued but not yet done. */
	private static final JavaFXBridgeOverlay PENDING = new JavaFXBridgeOverlay() {
		@Override
		public void updateImageBuffer(byte[] imageData) {
		}

		@Override
		public void updateImageBuffer(byte[] imageData, Rectangle bounds) {
		}

		@Override
		public JavaFXBridgeCanvas getCanvas() {
			// A null canvas lets every path skip the pending marker: updateImageBuffers returns
			// without sending, viewportOriginOf yields null, and close() does nothing when
			// closeOverlay removes the marker.
			return null;
		}

		@Override
		public void close() {
		}

		@Override
		public JavaFXBridgeOverlay.OverlayType getOverlayType() {
			return JavaFXBridgeOverlay.OverlayType.DIALOG;
		}

		@Override
		public String getWindowId() {
			return null;
		}
	};

	/**
	 * Creates a bridge for a JavaFX application.
	 *
	 * @param mainClassFQN
	 *            the fully qualified class name of a class extending
	 *            {@link javafx.application.Application}
	 * @param classLoaderSupplier
	 *            a supplier for a class loader providing the classes of the
	 *            application
	 */
	public JavaFXBridge(String mainClassFQN, Supplier<URLClassLoader> classLoaderSupplier) {
		this.classLoaderSupplier = classLoaderSupplier;
		javafxBridgeSession = createSession(mainClassFQN);
		// The UI must be current at construction, because later access calls come from threads
		// that have no current UI.
		ui = UI.getCurrent();
		setSizeFull();
	}

	/**
	 * Creates a bridge for a JavaFX application. The classes of the application
	 * are loaded from the jar files given by
	 * {@link JavaFXBridgeRunner#loadJarsFromDirectory()}.
	 *
	 * @param mainClassFQN
	 *            the fully qualified class name of a class extending
	 *            {@link javafx.application.Application}
	 */
	public JavaFXBridge(String mainClassFQN) {
		classLoaderSupplier = createClassLoaderSupplier();
		javafxBridgeSession = createSession(mainClassFQN);
		ui = UI.getCurrent();
		setSizeFull();
	}

	private static JavaFXBridgeSession createSession(String mainClassFQN) {
		return new JavaFXBridgeSession(
				VaadinSession.getCurrent().getSession().getId(),
				mainClassFQN);
	}

	/**
	 * Creates the supplier for the class loader used to load the classes of the
	 * JavaFX application.
	 *
	 * @return a supplier for a class loader which loads classes from the jar
	 *         files of {@link JavaFXBridgeRunner#loadJarsFromDirectory()}
	 */
	protected Supplier<URLClassLoader> createClassLoaderSupplier() {
		return () -> JavaFXBridgeRunner.createClassLoader(JavaFXBridgeRunner.loadJarsFromDirectory(),
				applicationClassLoaderParent());
	}

	/**
	 * Parent of the application class loader: the current thread's context class
	 * loader when set, else the class loader that loaded this Vaadin component.
	 */
	static ClassLoader applicationClassLoaderParent() {
		ClassLoader contextCl = Thread.currentThread().getContextClassLoader();
		return contextCl != null ? contextCl : JavaFXBridge.class.getClassLoader();
	}

	/**
	 * Gets the JavaFX Bridge session object.
	 *
	 * @return the session
	 */
	public JavaFXBridgeSession getJavaFXBridgeSession() {
		return javafxBridgeSession;
	}

	/**
	 * Whether the JavaFX canvas takes the keyboard focus. Defaults to
	 * {@code true}; the new setting is applied to the current canvas at once.
	 *
	 * @param autoFocusOnAttach {@code true} to restore focus on attach
	 */
	public void setAutoFocusOnAttach(boolean autoFocusOnAttach) {
		this.autoFocusOnAttach = autoFocusOnAttach;
		// Before init there is no canvas, so only the stored flag changes.
		applyFocusAdoption(JavaFXBridgeCanvas.FocusAdoption.RESTORE);
	}

	/**
	 * Whether component attach restores the JavaFX canvas focus.
	 *
	 * @return {@code true} if attach restores focus
	 */
	public boolean isAutoFocusOnAttach() {
		return autoFocusOnAttach;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The claim is taken before launch, so init and promotion can register their windows with
		// it.
		windowClaim = SessionWindowClaims.attach(javafxBridgeSession.id());
		// Make sure the interop of this application exists in the session.
		JavaFXBridgeInteropRegistry.ensure(javafxBridgeSession.vaadinSessionId(),
				javafxBridgeSession.javafxAppMainFQN());

		// Show the loading hint before launching the guest app so the placeholder is
		// visible for the (potentially slow) startup.
		showLoadingPlaceholder();
		// The client screen is seeded and published before launch, so the guest starts with this
		// session's screen size.
		ClientScreenMetrics.seed(javafxBridgeSession.id(), attachEvent.getUI(), perUserScreenSize());
		publishScreen();
		// With render scaling, the launch waits for the browser's device pixel ratio so the guest
		// starts at the right scale. Otherwise it launches at once.
		if (SwingBridgeRenderScale.enabled()) {
			attachEvent.getUI().getPage().retrieveExtendedClientDetails(
					(Page.ExtendedClientDetailsReceiver & Serializable) details -> {
						JavaFXSessionRegistry.setRenderScale(javafxBridgeSession.id(),
								(float) SwingBridgeRenderScale.resolve(details.getDevicePixelRatio()));
						runJavaFXApp(javafxBridgeSession);
					});
		} else {
			runJavaFXApp(javafxBridgeSession);
		}
	}

	/**
	 * Whether this bridge uses its own screen size. Defaults to
	 * {@link SwingBridgeScreenMetrics#perUserMode()}.
	 */
	protected boolean perUserScreenSize() {
		return SwingBridgeScreenMetrics.perUserMode();
	}

	/** Publishes the effective size of this session's screen for the runner. */
	private void publishScreen() {
		String sessionId = javafxBridgeSession.id();
		Dimension size = SwingBridgeScreenMetrics.sizeOf(sessionId);
		// When no size is known, 0 x 0 is published.
		JavaFXSessionRegistry.setScreenSize(sessionId,
				size == null ? 0 : size.width, size == null ? 0 : size.height);
	}

	/**
	 * Override to pick the stage that should render the canvas from a launched
	 * application. {@code null} uses the default selection.
	 *
	 * @return the resolver function, or {@code null} for the default
	 */
	protected Function<Application, Stage> stageResolver() {
		return null;
	}

	/**
	 * Launches the JavaFX application off the UI thread. When the application
	 * shows a window, the canvas is set up via {@code init}; otherwise the
	 * launch failure is shown.
	 *
	 * @param session the session to launch
	 */
	protected void runJavaFXApp(JavaFXBridgeSession session) {
		LOG.info("runJavaFXApp: launching session={}", session.id());
		JavaFXBridgeRunner
				.runJavaFXApp(session, classLoaderSupplier, stageResolver())
				.whenComplete((windowId, failure) -> ui.access(
						(Command & Serializable) () -> {
							// On success the interop calls queued before startup run before the
							// canvas is built.
							if (failure != null) {
								handleLaunchFailure(unwrap(failure));
							} else if (windowId != null) {
								notifyInteropStarted(session);
								init(windowId);
							} else {
								handleLaunchFailure(new IllegalStateException(
										"The JavaFX application did not show a window."));
							}
						}));
	}

	/**
	 * Runs the bridge interop calls that were queued before the application
	 * started; failures are logged and do not break the launch flow.
	 */
	private static void notifyInteropStarted(JavaFXBridgeSession session) {
		ClassLoader appClassLoader = JavaFXSessionRegistry.classLoaderFor(session.id());
		// No class loader registered for the session means there is nothing to run the queued
		// calls against.
		if (appClassLoader == null) {
			return;
		}
		try {
			JavaFXBridgeInteropRegistry.ensure(session.vaadinSessionId(),
					session.javafxAppMainFQN())
					.onApplicationStarted(appClassLoader);
		} catch (RuntimeException e) {
			LOG.warn("Running the queued interop calls of {} failed",
					session.javafxAppMainFQN(), e);
		}
	}

	/**
	 * Gets the current {@link JavaFXBridgeInterop} instance of this
	 * {@link com.vaadin.flow.server.VaadinSession}.
	 * <p>Shortcut for {@link JavaFXBridgeInteropRegistry#getCurrent()}
	 *
	 * @return the current interop instance
	 */
	public static JavaFXBridgeInterop interop() {
		return JavaFXBridgeInteropRegistry.getCurrent();
	}

	/**
	 * Gets the {@link JavaFXBridgeInterop} instance of the {@link JavaFXBridge}
	 * identified by its main class fully qualified name.
	 * <p>Shortcut for {@link JavaFXBridgeInteropRegistry#getCurrent(String)}
	 *
	 * @param mainClassFQN the corresponding main class name
	 * @return the current interop instance matching the main class name
	 */
	public static JavaFXBridgeInterop interop(String mainClassFQN) {
		return JavaFXBridgeInteropRegistry.getCurrent(mainClassFQN);
	}

	private void handleLaunchFailure(Throwable cause) {
		LOG.error("Failed to launch {}", javafxBridgeSession.javafxAppMainFQN(), cause);
		// A failed launch stops delivery and the first-paint fallback. removeAll also drops the
		// loading placeholder before the error view is shown.
		stopFrameDelivery();
		if (firstPaintFallbackHandle != null) {
			firstPaintFallbackHandle.cancel(false);
		}
		removeAll();
		add(new JavaFXBridgeErrorView(cause));
	}

	/** Unwraps the CompletionException and ExecutionException layers of a launch failure. */
	private static Throwable unwrap(Throwable failure) {
		Throwable cause = failure;
		// Only the wrapper layers are peeled. A wrapper without a cause is returned as it is.
		while ((cause instanceof CompletionException || cause instanceof ExecutionException)
				&& cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	/** Called once the guest application has shown its first window. */
	protected void init(String windowId) {
		LOG.info("init: windowId={}", windowId);
		primaryWindowId = windowId;
		claimWindow(windowId);

		JavaFXBridgeWindowManager.WindowInfo info = windowManager()
				.getWindowInfo(windowId);
		// Without window info the canvas starts at 1200 x 800 at scale 1.0, until
		// reconcileCanvasDimensions resizes it to the first frame.
		int width = info != null ? info.getWidth() : 1200;
		int height = info != null ? info.getHeight() : 800;
		mainWindowCanvas = new JavaFXBridgeCanvas(windowId,
				javafxBridgeSession.id(), width, height, renderScaleOf(info), ui, true);
		// Attach the guest view so keyboard / mouse events dispatch into it.
		if (info != null && info.getViewRef() instanceof VaadinView view) {
			mainWindowCanvas.setView(view);
		}

		// Fluid sizing: the canvas fills the host element in both axes; container
		// resizes and render scale changes are forwarded to the guest.
		// A container from an earlier attach is dropped before the new one is added.
		if (canvasContainer != null) {
			canvasContainer.removeFromParent();
		}
		canvasContainer = new ResizableCanvasContainer();
		canvasContainer.setResponsiveAxes(true, true, "100%", "100%");
		canvasContainer.setCanvas(mainWindowCanvas);
		canvasContainer.addResizeListener(this::handleContainerResize);
		canvasContainer.addRenderScaleChangeListener(this::applyRenderScale);
		addComponentAsFirst(canvasContainer);

		hideCanvasUntilFirstPaint();
		applyFocusAdoption(JavaFXBridgeCanvas.FocusAdoption.CLAIM);
		connectSessionServices();

		startFrameUpdater();
	}

	/**
	 * Wires the guest-to-client services whose target is this session's UI:
	 * clipboard writes and file dialogs.
	 */
	private void connectSessionServices() {
		String sessionId = javafxBridgeSession.id();
		JavaFXClipboards.setTextListener(sessionId,
				text -> ui.access((Command & Serializable) () -> getElement().executeJs(
						"window.VaadinSwingBridgeJavaFX && window.VaadinSwingBridgeJavaFX.writeClipboard($0)",
						text)));
		JavaFXFileDialogs.setHandler(sessionId,
				(request, done) -> ui.access((Command & Serializable) () -> openFileDialog(
						request, done)));
	}

	/** Opens the upload or download dialog and bridges the user's result. */
	private void openFileDialog(JavaFXFileDialogs.Request request,
			Consumer<JavaFXFileDialogs.Result> done) {
		try {
			if (request.kind() == JavaFXFileDialogs.Kind.OPEN) {
				new JavaFXBridgeUploadDialog(request, done).open();
			} else {
				new JavaFXBridgeDownloadDialog(request, done).open();
			}
		} catch (Exception e) {
			LOG.error("Could not open a file dialog", e);
			done.accept(JavaFXFileDialogs.Result.CANCELLED);
		}
	}

	/** Resizes the guest Stage when the container is resized. */
	private void handleContainerResize(ResizableCanvasContainer.ResizeEvent e) {
		// Keep the tenant screen in step with the container.
		ClientScreenMetrics.update(javafxBridgeSession.id(), e.newWidth(), e.newHeight(),
				canvasContainer.isResponsiveWidth(), canvasContainer.isResponsiveHeight(),
				perUserScreenSize());
		publishScreen();

		JavaFXBridgeWindowManager.WindowInfo info = windowManager().getWindowInfo(primaryWindowId);
		if (info != null && info.getStageRef() instanceof javafx.stage.Stage stage) {
			LOG.debug("Container resized to {}x{}, dispatching Stage resize", e.newWidth(),
					e.newHeight());
			JavaFXBridgeRobot.dispatchStageResized(stage, e.newWidth(), e.newHeight())
					.exceptionally(t -> { LOG.error("Stage resize failed", t); return null; });
		} else {
			LOG.debug("Container resized to {}x{} — no Stage ref yet, skipping", e.newWidth(),
					e.newHeight());
		}
	}

	/**
	 * Applies a render scale reported by the canvas container: updates the
	 * session scale and applies each window's effective scale to its owner
	 * window. Does nothing when the scale is unchanged.
	 */
	private void applyRenderScale(double scale) {
		String sessionId = javafxBridgeSession.id();
		// The registry stores a float, so the scale is compared after the same narrowing. Repeated
		// reports of one scale cause no work.
		if (JavaFXSessionRegistry.renderScaleFor(sessionId) == (float) scale) {
			return;
		}
		JavaFXSessionRegistry.setRenderScale(sessionId, (float) scale);
		// The loop below runs on a copy of the window list, not on the live map.
		List<JavaFXBridgeWindowManager.WindowInfo> windows = new ArrayList<>(
				windowManager().getWindows().values());
		// Apply the scales on behalf of this session's tenant.
		JavaFXBridgeRobot.runAsTenant(sessionId, () -> {
			for (JavaFXBridgeWindowManager.WindowInfo info : windows) {
				if (info.getViewRef() instanceof VaadinView view
						&& view.getOwnerWindow() != null) {
					view.getOwnerWindow().applyRenderScale((float) SwingBridgeRenderScale
							.effectiveScaleFor(scale, info.getWidth(), info.getHeight()));
				}
			}
		});
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// Delivery is stopped first, so no frame task targets overlays while they are being
		// closed.
		stopFrameDelivery();
		SessionWindowClaims.Claim claim = windowClaim;
		if (claim != null) {
			SessionWindowClaims.detach(claim);
			windowClaim = null;
		}
		if (firstPaintFallbackHandle != null) {
			firstPaintFallbackHandle.cancel(false);
		}

		// Close every overlay of this bridge.
		List<JavaFXBridgeOverlay> toClose;
		// The overlays are snapshotted and cleared under the map lock, and closed outside it. A
		// concurrent reconcile then finds no entries rather than closing ones already being
		// closed.
		synchronized (overlays) {
			toClose = new ArrayList<>(overlays.values());
			overlays.clear();
		}
		toClose.forEach(JavaFXBridgeOverlay::close);

		// The superclass detach runs last, after all bridge resources are released.
		super.onDetach(detachEvent);
	}

	/** Starts the frame delivery once the primary window is open. */
	protected void startFrameUpdater() {
		// Stopping any running strategy first means that calling this again never leaves two
		// strategies delivering frames.
		stopFrameDelivery();
		deliveryActive = true;
		frameDelivery = createFrameDelivery();
		frameDelivery.start(new BridgeFrameDeliveryContext());
	}

	/**
	 * Selects the delivery strategy created by {@link #startFrameUpdater()}. Push
	 * is the default; the {@value #FRAME_DELIVERY_PROPERTY} system property
	 * ({@code poll}) asks for fixed-rate polling.
	 */
	protected FrameDeliveryStrategy createFrameDelivery() {
		return isPushFrameDelivery() ? new PushFrameDelivery() : new PollingFrameDelivery();
	}

	/**
	 * Stops the frame delivery and drops queued frame work.
	 * {@link #frameWorkerActive} is deliberately left untouched: only the
	 * worker's own drain loop resets it.
	 */
	private void stopFrameDelivery() {
		// The flag is cleared before the strategy is stopped and the queue is cleared, so no new
		// work is accepted during teardown. frameWorkerActive is not touched here, because a
		// running drain loop still owns it.
		deliveryActive = false;
		FrameDeliveryStrategy running = frameDelivery;
		frameDelivery = null;
		if (running != null) {
			running.stop();
		}
		frameWork.clear();
	}

	private boolean postFrameWork(Runnable body) {
		// Once delivery is stopped, posting returns false and queues nothing. The strategy learns
		// of the teardown through the return value of postToGuestThread.
		if (!deliveryActive) {
			return false;
		}
		frameWork.add(body);
		scheduleFrameWorker();
		return true;
	}

	private void scheduleFrameWorker() {
		// Only the caller that flips the flag from false to true starts a worker, so at most one
		// drain loop runs per bridge and bodies run in posting order.
		if (!frameWorkerActive.compareAndSet(false, true)) {
			return;
		}
		try {
			FRAME_WORKERS.execute(this::runFrameWork);
		} catch (RejectedExecutionException e) {
			// The flag is reset so that the next post can try again; the queued bodies are kept
			// and run by that later worker.
			frameWorkerActive.set(false);
			LOG.debug("Frame worker rejected; work stays queued", e);
		}
	}

	private void runFrameWork() {
		try {
			Runnable body;
			while ((body = frameWork.poll()) != null) {
				try {
					// A failing body is logged, and the loop goes on with the next one.
					body.run();
				} catch (RuntimeException | Error e) {
					LOG.error("Frame work failed", e);
				}
			}
		} finally {
			// Clearing the flag before checking the queue closes a gap: a body posted after the
			// loop's last empty poll found the flag still set, so its scheduleFrameWorker call did
			// nothing. Without this recheck that body would wait until some later post.
			frameWorkerActive.set(false);
			if (!frameWork.isEmpty()) {
				scheduleFrameWorker();
			}
		}
	}

	/**
	 * Bookkeeping for one surface: handles the tracking of windows, their
	 * overlays and the close of the primary window.
	 */
	private Reconcile reconcileSurface(String surfaceId) {
		if (applicationClosed) {
			return Reconcile.DONE;
		}
		JavaFXBridgeWindowManager wm = windowManager();

		String primary = primaryWindowId;
		// A primary with no window info is treated as gone. The check runs on every reconcile,
		// whichever surface is being reconciled.
		if (primary != null && wm.getWindowInfo(primary) == null) {
			if (!handlePrimaryWindowGone(wm)) {
				// Grace period / awaiting a successor's first frame: retry later.
				return Reconcile.DEFER;
			}
			if (applicationClosed) {
				return Reconcile.DONE; // shutdown decided
			}
			// A secondary window took over the role — reconcile the new primary below.
			primary = primaryWindowId;
		} else {
			// Resetting here means a short absence followed by a return starts a fresh 2000 ms
			// grace period the next time.
			primaryWindowGoneSince = 0L; // the primary is open again
		}

		// The primary is never realized as an overlay; its pixels go to mainWindowCanvas.
		if (surfaceId.equals(primary)) {
			return Reconcile.DONE; // the primary canvas is realized elsewhere
		}

		JavaFXBridgeWindowManager.WindowInfo info = wm.getWindowInfo(surfaceId);
		JavaFXBridgeOverlay overlay = overlays.get(surfaceId);
		if (overlay != null) {
			if (info != null && info.isVisible() && handlesWindow(surfaceId)) {
				if (overlay instanceof JavaFXBridgePopup popup) {
					// Popup positions are recomputed on every reconcile, so a moved owner or popup
					// follows in the viewport.
					int[] newPos = calculatePopupViewportPosition(info);
					ui.access((Command & Serializable) () -> popup.updatePosition(
							newPos[0], newPos[1]));
				}
			} else {
				closeOverlay(surfaceId);
			}
			return Reconcile.DONE;
		}

		// No overlay yet — should one be realized (once the frame is in place)?
		if (info != null && info.isVisible() && handlesWindow(surfaceId)) {
			// No overlay is opened before the first frame exists, so it never opens empty. DEFER
			// makes the strategy retry.
			if (!info.hasFrame()) {
				return Reconcile.DEFER; // waits for the surface's first frame
			}
			openOverlay(surfaceId, info);
			return Reconcile.DONE;
		}
		return Reconcile.DONE;
	}

	private void closeOverlay(String windowId) {
		JavaFXBridgeOverlay overlay;
		synchronized (overlays) {
			overlay = overlays.remove(windowId);
		}
		if (overlay != null) {
			ui.access((Command & Serializable) overlay::close);
		}
	}

	/** Whether frame delivery uses the push strategy (default) or the polling mode. */
	static boolean isPushFrameDelivery() {
		String value = System.getProperty(FRAME_DELIVERY_PROPERTY);
		if (value == null || value.isBlank()) {
			return true;
		}
		// The value is trimmed and compared case-insensitively. An unknown value logs a warning
		// and falls back to push.
		String mode = value.trim().toLowerCase(Locale.ROOT);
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
	 * Handles the absence of the primary window.
	 *
	 * <p>
	 * When a top-level window not claimed by another bridge is available, it
	 * becomes the new primary once it has a frame. Without a successor, the
	 * application is considered closed after
	 * {@link #PRIMARY_WINDOW_GONE_GRACE_MS}.
	 *
	 * @param wm session window manager
	 * @return {@code true} when the absence has been handled (successor promoted
	 *         or application closed); {@code false} to retry later
	 */
	private boolean handlePrimaryWindowGone(JavaFXBridgeWindowManager wm) {
		SessionWindowClaims.Claim claim = windowClaim;
		// Windows that other bridges of the same session have claimed are excluded, so two bridges
		// never promote the same window. With no claim, nothing is excluded.
		String successorId = JavaFXBridgeRunner.topLevelWindowId(
				javafxBridgeSession.id(),
				claim == null ? java.util.Set.of() : SessionWindowClaims.claimedByOthers(claim));
		JavaFXBridgeWindowManager.WindowInfo successor = successorId == null
				? null
				: wm.getWindowInfo(successorId);
		if (successor != null) {
			// A successor without a frame is not promoted yet, because its canvas would start
			// blank. The grace timer is not started meanwhile.
			if (!successor.hasFrame()) {
				return false; // wait for the successor's first frame
			}
			primaryWindowGoneSince = 0L;
			promoteToPrimary(successorId, successor);
			return true;
		}

		// Without a successor, the first call only records the time. A later call closes the
		// application once 2000 ms have passed. Example: gone first seen at 10 000, reconciled at
		// 11 500 → defer, at 12 000 → closed.
		long now = System.currentTimeMillis();
		if (primaryWindowGoneSince == 0L) {
			primaryWindowGoneSince = now;
		} else if (now - primaryWindowGoneSince >= PRIMARY_WINDOW_GONE_GRACE_MS) {
			applicationClosed = true;
			showApplicationClosed();
			return true;
		}
		return false;
	}

	/** Whether this bridge handles the given window according to the session's window claims. */
	private boolean handlesWindow(String windowId) {
		SessionWindowClaims.Claim claim = windowClaim;
		// Without a claim every window is handled, and the primary is always handled.
		if (claim == null || windowId.equals(primaryWindowId)) {
			return true;
		}
		JavaFXBridgeWindowManager wm = windowManager();
		return SessionWindowClaims.handles(claim, windowId,
				id -> {
					JavaFXBridgeWindowManager.WindowInfo info = wm.getWindowInfo(id);
					return info == null ? null : info.getOwnerWindowId();
				});
	}

	/** Claims a window for this bridge. */
	private void claimWindow(String windowId) {
		SessionWindowClaims.Claim claim = windowClaim;
		if (claim != null) {
			SessionWindowClaims.claim(claim, windowId);
		}
	}

	private void promoteToPrimary(String windowId,
			JavaFXBridgeWindowManager.WindowInfo info) {
		LOG.debug("Primary window {} closed; {} takes over",
				primaryWindowId, windowId);

		primaryWindowId = windowId;
		claimWindow(windowId);
		// The successor may have been shown as an overlay; it is no longer one.
		JavaFXBridgeOverlay shownAs = overlays.remove(windowId);

		// Sizes are clamped to at least 1 x 1, so a window reporting 0 x 0 still gets a canvas.
		int width = Math.max(info.getWidth(), 1);
		int height = Math.max(info.getHeight(), 1);
		double scale = renderScaleOf(info);
		ui.access((Command & Serializable) () -> {
			// shownAs is the pending marker when the open task had not run yet. That task then
			// finds no entry and returns, so only a realized dialog needs detaching.
			if (shownAs instanceof JavaFXBridgeDialog dialog) {
				dialog.detachFromWindow();
			}
			JavaFXBridgeCanvas canvas = new JavaFXBridgeCanvas(windowId, javafxBridgeSession.id(),
					width, height, scale, ui, true);
			// Attach input routing to the new primary view.
			if (info.getViewRef() instanceof VaadinView view) {
				canvas.setView(view);
			}
			mainWindowCanvas = canvas;
			// The new canvas replaces the old one in the same container. This assumes init has
			// already created canvasContainer.
			canvasContainer.setCanvas(canvas);
			applyFocusAdoption(JavaFXBridgeCanvas.FocusAdoption.CLAIM);
			// The new canvas needs a full frame first.
			canvas.armFullFrame();
		});
	}

	private void showApplicationClosed() {
		LOG.info("The JavaFX application {} closed its last window",
				javafxBridgeSession.javafxAppMainFQN());
		stopFrameDelivery();
		ui.access((Command & Serializable) () -> {
			if (firstPaintFallbackHandle != null) {
				firstPaintFallbackHandle.cancel(false);
			}
			List<JavaFXBridgeOverlay> toClose;
			synchronized (overlays) {
				toClose = new ArrayList<>(overlays.values());
				overlays.clear();
			}
			toClose.forEach(JavaFXBridgeOverlay::close);
			removeAll();
			add(createClosedView());
		});
	}

	/** Builds the view shown after the JavaFX application has closed. */
	protected Component createClosedView() {
		Div closed = new Div();
		closed.setText("The application has closed.");
		closed.addClassName("javafx-bridge-closed");
		closed.getElement().setAttribute("data-javafx-bridge-state", "closed");
		return closed;
	}

	private void openOverlay(String windowId,
			JavaFXBridgeWindowManager.WindowInfo info) {
		int width = Math.max(info.getWidth(), 1);
		int height = Math.max(info.getHeight(), 1);
		double scale = renderScaleOf(info);
		boolean isPopup = info.isPopup();

		LOG.debug("New secondary window: windowId={} title='{}' isPopup={} size={}x{}",
				windowId, info.getTitle(), isPopup, width, height);

		if (isPopup) {
			int[] viewportPos = calculatePopupViewportPosition(info);
			// The marker goes in before the UI task is queued, for the same reason as for dialogs
			// below.
			overlays.put(windowId, PENDING);
			ui.access((Command & Serializable) () -> {
				// A missing or replaced entry means closeOverlay or promoteToPrimary ran first.
				// The popup is then not created.
				if (overlays.get(windowId) != PENDING) {
					return;
				}
				JavaFXBridgePopup popup = new JavaFXBridgePopup(windowId, javafxBridgeSession.id(),
						width, height, scale, info.getStageRef(), ui);

				// The popup replaces the marker before openAt, so frames and position updates
				// already reach it during opening.
				overlays.put(windowId, popup);
				if (info.getViewRef() instanceof VaadinView view) {
					popup.wireView(view);
				}
				popup.openAt(viewportPos[0], viewportPos[1]);
				// Only once the overlay is attached, else the updates are dropped.
				popup.getCanvas().armFullFrame();
			});
		} else {
			javafx.stage.Stage stage = info.getStageRef() instanceof javafx.stage.Stage s ? s : null;
			// Register a pending marker before queueing the UI task:
			// reconcileSurface() can run again for the same surface before the
			// open callback has executed, and an unmarked map miss would open
			// duplicate dialogs for the same surface.
			overlays.put(windowId, PENDING);
			ui.access((Command & Serializable) () -> {
				// Entries other than the marker are a removed entry (closeOverlay) or a promotion
				// to primary. In both cases the queued open is dropped.
				if (overlays.get(windowId) != PENDING) {
					return; // the window vanished or was promoted in the meantime
				}
				JavaFXBridgeDialog dialog = new JavaFXBridgeDialog(windowId, javafxBridgeSession.id(),
						width, height, scale, info.getTitle(), info.isResizable(), stage, ui,
						autoFocusOnAttach ? focusOwnerId : null);

				if (info.getViewRef() instanceof VaadinView view) {
					dialog.wireView(view);
				}
				dialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable)
						event -> {
							if (!event.isOpened()) {
								// Any close of the dialog, including one made from the browser,
								// drops its entry, so reconcileSurface can realize the window
								// again if it is still visible.
								overlays.remove(windowId);
							}
						});
				overlays.put(windowId, dialog);
				dialog.open();
				// Only once the overlay is attached, else the updates are dropped.
				dialog.getCanvas().armFullFrame();
			});
		}
	}

	/**
	 * Maps the popup's guest position to a position inside the browser
	 * viewport: relative to its owner's viewport origin when that is known,
	 * else at the latest click on the main canvas.
	 */
	private int[] calculatePopupViewportPosition(JavaFXBridgeWindowManager.WindowInfo popupInfo) {
		JavaFXBridgeWindowManager wm = windowManager();
		String ownerId = popupInfo.getOwnerWindowId();
		JavaFXBridgeWindowManager.WindowInfo owner = ownerId == null ? null : wm.getWindowInfo(ownerId);
		// The owner's origin is used only when the owner window still exists. Example: owner at
		// guest (100,50), popup at (130,90), owner origin (400,300) → popup at (430,340).
		int[] origin = owner == null ? null : viewportOriginOf(ownerId);
		if (origin != null) {
			// Keep the popup's guest offset within its owner.
			return new int[] {
					origin[0] + popupInfo.getX() - owner.getX(),
					origin[1] + popupInfo.getY() - owner.getY()};
		}
		// Without a known owner origin, the popup opens at the last click on the main canvas.
		JavaFXBridgeCanvas canvas = mainWindowCanvas;
		return new int[] {canvas.getLatestClickX(), canvas.getLatestClickY()};
	}

	/**
	 * Current viewport origin of the realized surface (overlay canvas for
	 * realized windows, main canvas for the primary); null while not yet
	 * realized. Derived from the latest click and its offset on the canvas.
	 */
	private int[] viewportOriginOf(String windowId) {
		JavaFXBridgeOverlay overlay = windowId.equals(primaryWindowId)
				? null
				: overlays.get(windowId);
		// A placed popup knows its own position.
		if (overlay instanceof JavaFXBridgePopup popup && popup.getX() >= 0) {
			// A negative x means the popup has not been placed yet, so the click-derived origin is
			// used instead.
			return new int[] {popup.getX(), popup.getY()};
		}
		JavaFXBridgeCanvas canvas = overlay != null
				? overlay.getCanvas()
				: windowId.equals(primaryWindowId) ? mainWindowCanvas : null;
		if (canvas == null) {
			return null;
		}
		// Origin = click position minus its offset inside the canvas. Example: click at (500,320),
		// offset (100,20) → origin (400,300).
		return new int[] {
				canvas.getLatestClickX() - canvas.getLatestClickOffsetX(),
				canvas.getLatestClickY() - canvas.getLatestClickOffsetY()};
	}

	private void updateImageBuffers(String windowId, JavaFXBridgeWindowManager wm) {
		boolean isMain = windowId.equals(primaryWindowId);
		JavaFXBridgeOverlay overlay = isMain ? null : overlays.get(windowId);
		JavaFXBridgeCanvas canvas = isMain
				? mainWindowCanvas
				: overlay != null ? overlay.getCanvas() : null;
		if (canvas == null) {
			return;
		}

		// Match the canvas to the surface's current frame dimensions before
		// any frame is sent.
		reconcileCanvasDimensions(windowId, canvas, wm);

		// The first send of a canvas carries the whole buffer. Pending damage is taken and dropped
		// because the full frame already covers it.
		if (canvas.getAndSetInitialRender()) {
			wm.takeDirtyRect(windowId);
			byte[] imageData = wm.getImageBufferOf(windowId);
			// With no buffer yet, the initial-render flag is re-armed so a later send tries the
			// full frame again.
			if (imageData == null) {
				canvas.rearmInitialRender();
				return;
			}
			// ui.access throws UIDetachedException once the UI is detached, and nothing is sent in
			// that case.
			try {
				ui.access((Command & Serializable) () -> {
					if (isMain) {
						canvas.updateImage(imageData);
						revealCanvasIfAwaiting();
					} else {
						overlay.updateImageBuffer(imageData);
					}
				});
			} catch (UIDetachedException e) {
				// Detach during delivery: re-arm so a reattach gets the full frame.
				canvas.rearmInitialRender();
				LOG.debug("UI detached; the initial frame of {} is kept", windowId);
			}
		} else {
			JavaFXBridgeWindowManager.DirtyRegion region = wm.getDirtyRegionOf(windowId);
			if (region != null) {
				try {
					ui.access((Command & Serializable) () -> {
						if (isMain) {
							canvas.updateImage(region.imageData(),
									region.bounds().x, region.bounds().y,
									region.bounds().width, region.bounds().height);
						} else {
							overlay.updateImageBuffer(region.imageData(), region.bounds());
						}
					});
				} catch (UIDetachedException e) {
					// No client received the image: re-merge the damage so a reattach
					// gets the pixels that were already drained from the dirty set.
					wm.restoreDirtyRect(windowId, region.bounds());
					LOG.debug("UI detached; damage of {} restored", windowId);
				}
			}
		}
	}

	/**
	 * Resizes the canvas buffer when the surface's logical size or render scale
	 * no longer matches it. Surfaces without a frame keep their size. A resized
	 * buffer is marked fully dirty so the next update paints a complete frame.
	 */
	private void reconcileCanvasDimensions(String windowId, JavaFXBridgeCanvas canvas,
			JavaFXBridgeWindowManager wm) {
		JavaFXBridgeWindowManager.WindowInfo info = wm.getWindowInfo(windowId);
		if (info == null || !info.hasFrame()) {
			return;
		}
		int wantW = info.getWidth();
		int wantH = info.getHeight();
		// The render scale can change without the window size changing, so it
		// is compared too.
		double wantScale = renderScaleOf(info);
		// A zero or negative logical size keeps the current buffer.
		if (wantW <= 0 || wantH <= 0) {
			return;
		}
		// The frame must already match the scale — during a scale change,
		// frames of the previous scale are skipped.
		if (!frameMatches(info, wantScale)) {
			return;
		}
		if (wantW != canvas.getLogicalWidth() || wantH != canvas.getLogicalHeight()
				|| wantScale != canvas.getRenderScale()) {
			// The resize runs later on the UI, but the full-dirty mark is set at once. The next
			// region sent is then the whole new buffer.
			ui.access((Command & Serializable) () -> canvas.resizePixelBuffer(wantW, wantH, wantScale));
			// The recreated buffer is blank; paint a complete frame on the next update.
			wm.markFullyDirty(windowId);
		}
	}

	/** The render scale of a window, derived from the session's current ratio. */
	private double renderScaleOf(JavaFXBridgeWindowManager.WindowInfo info) {
		if (info == null) {
			return 1.0;
		}
		double sessionScale = JavaFXSessionRegistry.renderScaleFor(javafxBridgeSession.id());
		return SwingBridgeRenderScale.effectiveScaleFor(sessionScale, info.getWidth(), info.getHeight());
	}

	/**
	 * Whether the frame carries the pixel dimensions of the given scale, within
	 * one pixel.
	 */
	private static boolean frameMatches(JavaFXBridgeWindowManager.WindowInfo info, double scale) {
		// Example: logical width 400 at scale 1.5 expects 600 px; frame widths 599 to 601 match,
		// and a frame still 400 px wide does not.
		return Math.abs(info.getFrameWidth() - info.getWidth() * scale) <= 1
			&& Math.abs(info.getFrameHeight() - info.getHeight() * scale) <= 1;
	}

	private void applyFocusAdoption(JavaFXBridgeCanvas.FocusAdoption mode) {
		if (mainWindowCanvas == null || canvasContainer == null) {
			return;
		}
		// With auto focus off, every request becomes NEVER whatever mode is asked for.
		mainWindowCanvas.setFocusAdoption(
				getElement(),
				autoFocusOnAttach ? mode : JavaFXBridgeCanvas.FocusAdoption.NEVER,
				focusOwnerId);
	}

	// ── Loading placeholder ────────────────────────────────────────────────────

	private static Div createLoadingPlaceholder() {
		Div container = new Div();
		container.addClassName("swing-bridge-loading");
		Div spinner = new Div();
		spinner.addClassName("swing-bridge-loading-spinner");
		Div label = new Div();
		label.addClassName("swing-bridge-loading-label");
		label.setText("Loading…");
		container.add(spinner, label);
		return container;
	}

	private void showLoadingPlaceholder() {
		// The placeholder is added only once, even though attach and init both call this.
		if (loadingPlaceholder.getParent().isEmpty()) {
			add(loadingPlaceholder);
		}
	}

	/**
	 * Hides the canvas (without removing it) and arms a deferred reveal: either
	 * the first successful render or a fallback timeout, whichever comes first.
	 */
	private void hideCanvasUntilFirstPaint() {
		awaitingFirstPaint = true;
		// Make the host a positioning context so the placeholder overlays the
		// canvas instead of stacking below it.
		getElement().getStyle().set("position", "relative");
		loadingPlaceholder.getElement().getStyle().set("position", "absolute").set("inset", "0");
		showLoadingPlaceholder();
		mainWindowCanvas.getElement().getStyle().set("visibility", "hidden");
		// If the first paint never arrives, the canvas is revealed after 5000 ms. The reveal runs
		// on the UI through access.
		firstPaintFallbackHandle = SHARED_FRAME_SCHEDULER.schedule(
				() -> ui.access((Command & Serializable) this::revealCanvasIfAwaiting),
				FIRST_PAINT_FALLBACK_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reveals the canvas and removes the loading placeholder. Idempotent: can be
	 * called by either the first-paint render path or the fallback timer.
	 */
	private void revealCanvasIfAwaiting() {
		if (!awaitingFirstPaint) {
			return;
		}
		awaitingFirstPaint = false;
		if (firstPaintFallbackHandle != null) {
			firstPaintFallbackHandle.cancel(false);
		}
		if (mainWindowCanvas != null) {
			mainWindowCanvas.getElement().getStyle().remove("visibility");
			// Focus is claimed only after the canvas becomes visible.
			applyFocusAdoption(JavaFXBridgeCanvas.FocusAdoption.CLAIM);
		}
		if (loadingPlaceholder.getParent().isPresent()) {
			remove(loadingPlaceholder);
		}
	}

	// ── Session Registry ───────────────────────────────────────────────────────

	private JavaFXBridgeWindowManager windowManager() {
		return JavaFXBridgeWindowManager.getInstance(javafxBridgeSession.id());
	}

	static boolean isAutoFocusOnAttachDefault() {
		String value = System.getProperty(AUTO_FOCUS_PROPERTY);
		if (value == null || value.isBlank()) {
			return DEFAULT_AUTO_FOCUS_ON_ATTACH;
		}
		String trimmed = value.trim();
		// Only "true" or "false", in any case, are accepted. Anything else logs a warning and uses
		// the default.
		if ("true".equalsIgnoreCase(trimmed)) {
			return true;
		}
		if ("false".equalsIgnoreCase(trimmed)) {
			return false;
		}
		LOG.warn("System property '{}' has invalid value '{}'. Using default: {}.",
				AUTO_FOCUS_PROPERTY, value, DEFAULT_AUTO_FOCUS_ON_ATTACH);
		return DEFAULT_AUTO_FOCUS_ON_ATTACH;
	}

	private final class BridgeFrameDeliveryContext implements FrameDeliveryContext {
		@Override
		public Collection<String> trackedSurfaceIds() {
			return JavaFXBridge.this.windowManager().getWindows()
					.keySet().stream()
					.filter(JavaFXBridge.this::handlesWindow)
					.toList();
		}

		@Override
		public void sendFrame(String surfaceId) {
			// No surface frame is captured once the application has ended.
			if (applicationClosed || !handlesWindow(surfaceId)) {
				return;
			}
			JavaFXBridge.this.updateImageBuffers(surfaceId, JavaFXBridge.this.windowManager());
		}

		@Override
		public Reconcile reconcileSurface(String surfaceId) {
			return JavaFXBridge.this.reconcileSurface(surfaceId);
		}

		@Override
		public Set<String> ownersOf(String surfaceId) {
			JavaFXBridgeWindowManager wm = JavaFXBridge.this.windowManager();
			JavaFXBridgeWindowManager.WindowInfo info = wm.getWindowInfo(surfaceId);
			String owner = info == null ? null : info.getOwnerWindowId();
			// A window owned by itself, or by a window that no longer exists, reports no owners.
			return owner == null || owner.equals(surfaceId)
					|| wm.getWindowInfo(owner) == null
					? Set.of()
					: Set.of(owner);
		}

		/** Tracked surfaces, open overlays and the primary window. */
		@Override
		public Collection<String> reconcilableSurfaceIds() {
			// The set removes duplicates between tracked ids, overlay ids and the primary, and
			// keeps their insertion order.
			Set<String> ids = new LinkedHashSet<>(trackedSurfaceIds());
			synchronized (overlays) {
				ids.addAll(overlays.keySet());
			}
			String primary = JavaFXBridge.this.primaryWindowId;
			if (primary != null) {
				ids.add(primary);
			}
			return ids;
		}

		/** Queues frame work; fails once the delivery was torn down. */
		@Override
		public boolean postToGuestThread(Runnable body) {
			return JavaFXBridge.this.postFrameWork(body);
		}

		@Override
		public FrameScheduler scheduler() {
			return SCHEDULER;
		}

		@Override
		public Registration onDamage(SurfaceDamageListener listener) {
			JavaFXBridgeWindowManager wm = JavaFXBridge.this.windowManager();
			// The adapter is kept so that the very same instance is removed when the registration
			// is cancelled.
			JavaFXBridgeWindowManager.DamageListener adapter = listener::onDamage;
			wm.addDamageListener(adapter);
			return (Registration & Serializable) () -> wm
					.removeDamageListener(adapter);
		}

		@Override
		public Registration onSurfaceChanged(SurfaceLifecycleListener listener) {
			JavaFXBridgeWindowManager wm = JavaFXBridge.this.windowManager();
			JavaFXBridgeWindowManager.SurfaceLifecycleListener adapter = listener::onSurfaceChanged;
			wm.addSurfaceLifecycleListener(adapter);
			return (Registration & Serializable) () -> wm
					.removeSurfaceLifecycleListener(adapter);
		}
	}
}
