package com.vaadin.swingbridge.internal.graphics;

import com.vaadin.swingbridge.internal.graphics.peer.VaadinDesktopPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinDialogPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinDragSourceContextPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinFramePeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinKeyboardFocusManagerPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinMenuBarPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinMenuPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinMouseInfoPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinTaskbarPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinWindowPeer;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.SystemTray;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.peer.DragSourceContextPeer;
import java.awt.event.AWTEventListener;
import java.awt.event.InvocationEvent;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.peer.DesktopPeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.awt.peer.MenuBarPeer;
import java.awt.peer.MenuPeer;
import java.awt.peer.MouseInfoPeer;
import java.awt.peer.SystemTrayPeer;
import java.awt.peer.TaskbarPeer;
import java.awt.peer.TrayIconPeer;
import java.awt.peer.WindowPeer;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sun.awt.AppContext;
import sun.awt.LightweightFrame;
import sun.awt.SunToolkit;

public class SwingBridgeToolkit extends SunToolkit {

	/**
	 * A private identity object, so no other AppContext entry can share this key.
	 */
	private static final Object KFM_PEER_KEY = new Object();
	private static final LogHelper LOG = new LogHelper(SwingBridgeToolkit.class);

	/**
	 * Tenant-scoped wrappers around the global AWT listeners added via
	 * {@link #addAWTEventListener}, keyed by the original listener so
	 * {@link #removeAWTEventListener} can find and detach the same wrapper.
	 */
	private final Map<AWTEventListener, AWTEventListener> awtEventListenerWrappers = new ConcurrentHashMap<>();

	/**
	 * Per-tenant index: thread-group name of the registering thread -&gt;
	 * set of original listeners that tenant has registered. Lets
	 * {@link #clearAWTEventListenersForSession(String)} strip a session's
	 * leftover listeners.
	 */
	private final Map<String, Set<AWTEventListener>> tenantAwtListeners = new ConcurrentHashMap<>();

	public SwingBridgeToolkit() {
		LOG.debug(() -> String.format("%s created.", getClass().getSimpleName()));
	}

	public void createClipboard() {
	    // The clipboard is stored under the thread group's name, and getSystemClipboard reads that
	    // same key. Each thread group therefore sees only the clipboard created by this call in
	    // its own AppContext.
	    final AppContext appContext = AppContext.getAppContext();
	    final String threadGroupName = appContext.getThreadGroup().getName();
	    appContext.put(threadGroupName, new SwingBridgeClipboard("swing-bridge-clipboard-" + threadGroupName));
	}



	@Override
	public Cursor createCustomCursor(final Image cursor, final Point hotSpot, final String name) {
		return new SwingBridgeCustomCursor(cursor, hotSpot, name);
	}

	@Override
	public Dimension getBestCursorSize(int preferredWidth, int preferredHeight) {
		// Example: (0, 200) gives 32x128, and (24, 24) stays 24x24.
		return new Dimension(bestCursorExtent(preferredWidth), bestCursorExtent(preferredHeight));
	}

	/**
	 * Clamps a preferred cursor edge to a usable cursor size: a non-positive
	 * edge becomes {@code 32}, larger edges are capped at {@code 128}.
	 */
	private static int bestCursorExtent(final int preferred) {
		if (preferred <= 0) {
			return 32;
		}
		return Math.min(preferred, 128);
	}

	@Override
	public int getMaximumCursorColors() {
		// 0x1000000 is 16,777,216, the number of colors in 24-bit RGB.
		return 0x1000000;
	}

	/**
	 * Creates a WindowPeer for browser-based rendering.
	 */
	@Override
	public WindowPeer createWindow(Window target) {
		return new VaadinWindowPeer(target);
	}

    @Override
	public FramePeer createFrame(Frame target) {
		return new VaadinFramePeer(target);
	}

	@Override
	public DialogPeer createDialog(Dialog target) {
		return new VaadinDialogPeer(target);
	}

	@Override
	public FramePeer createLightweightFrame(LightweightFrame target) throws HeadlessException {
		LOG.debug(() -> "createLightweightFrame is called.");
		return null;
	}


	@Override
	public TrayIconPeer createTrayIcon(final TrayIcon target) throws HeadlessException, AWTException {
		LOG.debug(() -> "createTrayIcon is called.");
		return null;
	}

	@Override
	public SystemTrayPeer createSystemTray(final SystemTray target) {
		LOG.debug(() -> "createSystemTray is called.");
		return null;
	}

	@Override
	public InputMethodDescriptor getInputMethodAdapterDescriptor() throws AWTException {
		LOG.debug(() -> "getInputMethodAdapterDescriptor is called.");
		return null;
	}

	@Override
	public boolean isTraySupported() {
		LOG.debug(() -> "isTraySupported is called.");
		return false;
	}

	@Override
	public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() throws HeadlessException {
		LOG.debug(() -> "getKeyboardFocusManagerPeer is called.");
		// One no-op peer per AppContext, created on first use.
		final AppContext ctx = AppContext.getAppContext();
		// Looked up per AppContext, so each session keeps its own focus-manager peer instead of
		// sharing one.
		KeyboardFocusManagerPeer p = (KeyboardFocusManagerPeer) ctx.get(KFM_PEER_KEY);
		if (p == null) {
			p = new VaadinKeyboardFocusManagerPeer();
			ctx.put(KFM_PEER_KEY, p);
		}
		return p;
	}

	@Override
	protected boolean syncNativeQueue(final long timeout) {
		LOG.debug(() -> String.format("syncNativeQueue is called with timeout: %d", timeout));
		return false;
	}

	/**
	 * Scopes the listener to the Vaadin-session that called
	 * {@code addAWTEventListener}, so a listener added by one session
	 * does not receive events of other sessions sharing the JVM.
	 * We wrap the listener so dispatch only happens when the current
	 * {@link AppContext} matches the one that was active at registration
	 * time -> each session sees only its own listeners.
	 */
	@Override
	public void addAWTEventListener(final AWTEventListener listener, final long eventMask) {
		// A null listener is ignored without an exception, as the default AWT toolkit does.
		if (listener == null) return;
		final AppContext home = AppContext.getAppContext();
		// Such a listener is neither wrapped nor indexed by tenant, so clearAWTEventListeners can
		// never remove it.
		if (home == null) {
			// No AppContext for the caller: fall back to the JDK default.
			super.addAWTEventListener(listener, eventMask);
			return;
		}
		// The AppContext is compared by identity with the one captured at registration. Events
		// dispatched in any other AppContext are skipped silently.
		final AWTEventListener scoped = event -> {
			if (AppContext.getAppContext() == home) {
				listener.eventDispatched(event);
			}
		};
		// If the same listener was already registered, drop the
		// previous wrapper so the new one is the only live one for
		// this tenant.
		AWTEventListener previous = awtEventListenerWrappers.put(listener, scoped);
		// The wrapper map is keyed by listener alone. Registering the same instance from another
		// session replaces and detaches the first session's wrapper.
		if (previous != null) {
			super.removeAWTEventListener(previous);
		}
		super.addAWTEventListener(scoped, eventMask);
		// Indexed by the registering thread's group name, which uses the same key scheme as the
		// screen metrics. This lets clearAWTEventListenersForSession find the listener by Vaadin
		// session id.
		tenantAwtListeners
			.computeIfAbsent(Thread.currentThread().getThreadGroup().getName(),
				k -> ConcurrentHashMap.newKeySet())
			.add(listener);
	}

	/**
	 * Removes the tenant-scoped wrapper that was registered for
	 * {@code listener}, or the listener itself when it was registered
	 * without a wrapper.
	 */
	@Override
	public void removeAWTEventListener(final AWTEventListener listener) {
		if (listener == null) return;
		// Falls back to the raw listener for registrations made without an AppContext, which were
		// never wrapped.
		AWTEventListener scoped = awtEventListenerWrappers.remove(listener);
		super.removeAWTEventListener(scoped != null ? scoped : listener);
		final Set<AWTEventListener> owned = tenantAwtListeners.get(Thread.currentThread().getThreadGroup().getName());
		if (owned != null) {
			owned.remove(listener);
		}
	}

	/**
	 * Removes from the default toolkit every AWT listener that threads of
	 * the given Vaadin session registered through
	 * {@link #addAWTEventListener}. Does nothing when the default toolkit
	 * is not a {@code SwingBridgeToolkit}. Idempotent.
	 *
	 * @param vaadinSessionId the Vaadin session ID being disposed
	 */
	public static void clearAWTEventListeners(final String vaadinSessionId) {
		if (Toolkit.getDefaultToolkit() instanceof SwingBridgeToolkit tk) {
			tk.clearAWTEventListenersForSession(vaadinSessionId);
		}
	}

	void clearAWTEventListenersForSession(final String vaadinSessionId) {
		// Walk the per-tenant index and drop every tenant whose
		// key belongs to the requested Vaadin session.
		tenantAwtListeners.entrySet().removeIf(entry -> {
			// Composite keys such as "abc|1" match session "abc"; "abcd" does not.
			if (!vaadinSessionIdOf(entry.getKey()).equals(vaadinSessionId)) {
				return false;
			}
			for (AWTEventListener listener : entry.getValue()) {
				// Each removal is guarded so that one failing listener does not stop the rest. The
				// tenant entry is dropped either way.
				try {
					removeAWTEventListener(listener);
				} catch (RuntimeException ex) {
					LOG.debug(() -> String.format("Error removing tenant AWT listener during teardown: %s", ex.getMessage()));
				}
			}
			return true;
		});
	}

	private static String vaadinSessionIdOf(final String compositeSessionId) {
		final int bar = compositeSessionId.indexOf('|');
		return bar >= 0 ? compositeSessionId.substring(0, bar) : compositeSessionId;
	}

	@Override
	public void grab(Window w) {
		LOG.debug(() -> String.format("grab called with: %s", w));
	}

	@Override
	public void ungrab(Window w) {
		LOG.debug(() -> String.format("ungrab called with: %s", w));
	}

	@Override
	public boolean isDesktopSupported() {
		LOG.debug(() -> "isDesktopSupported is called.");
		return true;
	}

	@Override
	public boolean isTaskbarSupported() {
		LOG.debug(() -> "isTaskbarSupported is called.");
		return true;
	}

	@Override
	public TaskbarPeer createTaskbarPeer(Taskbar target) {
		return new VaadinTaskbarPeer(target);
	}

	@Override
	public int getScreenResolution() throws HeadlessException {
		LOG.debug(() -> "getScreenResolution is called.");
		// Matches SwingBridgeScreenMetrics.SCREEN_RESOLUTION_DPI (96 DPI = 100% scale).
		return 96;
	}

	@Override
	public Insets getScreenInsets(GraphicsConfiguration gc) {
		LOG.debug(() -> "getScreenInsets is called.");
		// Zero insets make the whole reported screen bounds usable for window placement.
		return new Insets(0, 0, 0, 0);
	}

	@Override
	public void sync() {
		LOG.debug(() -> "sync is called.");
		// Intentionally empty: there is no native queue to synchronize.
	}

	@Override
	public PrintJob getPrintJob(Frame frame, String jobtitle, Properties props) {
		LOG.debug(() -> String.format("getPrintJob is called with: %s, %s, %s", frame, jobtitle, props));
		return null;
	}

	@Override
	public void beep() {
		LOG.debug(() -> "beep is called.");
	}

	@Override
	public Clipboard getSystemClipboard() throws HeadlessException {
		LOG.debug(() -> "getSystemClipboard is called.");
	    final AppContext appContext = AppContext.getAppContext();
	    final String threadGroupName = appContext.getThreadGroup().getName();
	    return (SwingBridgeClipboard) appContext.get(threadGroupName);
	}

	@Override
	public Map<TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight highlight) throws HeadlessException {
		LOG.debug(() -> String.format("mapInputMethodHighlight is called with: %s", highlight));
		return null;
	}

	@Override
	public boolean getLockingKeyState(int keyCode) {
		LOG.debug(() -> String.format("getLockingKeyState is called with: %d", keyCode));
		// Headless mode throws here, as the Toolkit contract for this method requires.
		if (SwingBridgeGraphicsEnvironment.isHeadless()) {
			throw new HeadlessException();
		}

		// No real locking key state is available here, so every locking key reads as off.
		return false;
	}

	@Override
	public synchronized MouseInfoPeer getMouseInfoPeer() {
		LOG.debug(() -> "getMouseInfoPeer is called.");
		return new VaadinMouseInfoPeer();
	}

	/*
	 * Uses the event queue of the caller's AppContext; without one, the
	 * AppContext of the current thread group is used, or a new AppContext
	 * is created for it, so each thread group gets its own event queue.
	 */
	@Override
	protected EventQueue getSystemEventQueueImpl() {
		LOG.debug(() -> "getSystemEventQueueImpl is called.");
		// Lookup order matters: the caller's AppContext first, then an existing one for the
		// current thread group, and a new AppContext only when neither exists.
		if (AppContext.getAppContext() != null) {
			return getSystemEventQueueImplPP(AppContext.getAppContext());
		} else {
			final Optional<AppContext> existingAppCtxForCurrentTG = getCurrentThreadGroupAppContext();

			if (existingAppCtxForCurrentTG.isPresent()) {
				return getSystemEventQueueImplPP(existingAppCtxForCurrentTG.get());
			} else {
				return getSystemEventQueueImplPP(createNewAppContext());
			}
		}
	}

	@Override
	public DesktopPeer createDesktopPeer(final Desktop target) {
		return new VaadinDesktopPeer(target);
	}

	@Override
	public MenuBarPeer createMenuBar(final MenuBar target) {
		return new VaadinMenuBarPeer(target);
	}

	@Override
	public MenuPeer createMenu(final Menu target) {
		return new VaadinMenuPeer(target);
	}

	@Override
	public DragSourceContextPeer createDragSourceContextPeer(final DragGestureEvent dge) {
		LOG.debug(() -> "createDragSourceContextPeer");
		return new VaadinDragSourceContextPeer(dge);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends DragGestureRecognizer> T createDragGestureRecognizer(final Class<T> abstractRecognizerClass, final DragSource ds,
			final Component c, final int srcActions, final DragGestureListener dgl) {
		// abstractRecognizerClass is not consulted. The unchecked cast returns a
		// VaadinDragGestureRecognizer for every request.
		return (T) new VaadinDragGestureRecognizer(ds, c, srcActions, dgl);
	}

	/*
	 * Public methods which call these protected methods from SunToolkit
	 */

	public static Optional<AppContext> getCurrentThreadGroupAppContext() {
		final String currentThreadGroupName = Thread.currentThread().getThreadGroup().getName();

		// Matching is by group name, not identity, so two thread groups with the same name resolve
		// to the same AppContext. findFirst picks one when several match.
		return AppContext.getAppContexts().stream()
				.filter(appCtx -> appCtx.getThreadGroup().getName().equals(currentThreadGroupName))
				.findFirst();
	}

	public static void targetCreatedPeer(final Object target, final Object peer) {
		SunToolkit.targetCreatedPeer(target, peer);
	}

	public static void targetDisposedPeer(final Object target, final Object peer) {
		SunToolkit.targetDisposedPeer(target, peer);
	}

	public static AppContext createNewAppContext() {
		return SunToolkit.createNewAppContext();
	}

	public static Optional<ThreadGroup> targetThreadGroup(final Object target) {
		return Optional.ofNullable(SunToolkit.targetToAppContext(target))
				.map(AppContext::getThreadGroup);
	}

	/**
	 * Posts {@code task} to the {@link EventQueue} of the {@link AppContext}
	 * that owns {@code target}.
	 *
	 * @param target the AWT component whose owning AppContext the task should run on
	 * @param task   the work to run on that AppContext's EDT
	 * @return {@code true} when the task was posted; {@code false} when target is
	 *         {@code null}, has no resolvable {@code AppContext}, or that
	 *         {@code AppContext} has no event queue
	 */
	public static boolean postToTargetEventQueue(final Object target, final Runnable task) {
		if (target == null) return false;
		final AppContext targetAc = SunToolkit.targetToAppContext(target);
		if (targetAc == null) return false;
		// An AppContext that has no event queue yet yields false rather than having one created.
		final EventQueue eq = (EventQueue) targetAc.get(AppContext.EVENT_QUEUE_KEY);
		if (eq == null) {
			return false;
		}
		// This only enqueues: true means posted, not run. The task runs later on that queue's
		// dispatch thread.
		eq.postEvent(new InvocationEvent(Toolkit.getDefaultToolkit(), task));
		return true;
	}

	/**
	 * Returns {@code true} when the calling thread's {@link AppContext} is the
	 * one that owns {@code target} <em>and</em> the calling thread is an
	 * event dispatch thread.
	 *
	 * @return {@code true} when the calling thread is the target's own EDT,
	 *         {@code false} otherwise (or when {@code target} has no resolvable
	 *         {@link AppContext})
	 */
	public static boolean isTargetEventThread(final Object target) {
		if (target == null) return false;
		final AppContext targetTc = SunToolkit.targetToAppContext(target);
		if (targetTc == null) return false;
		// Both checks are needed, because being on some EDT is not enough when that EDT belongs to
		// another AppContext.
		return targetTc == AppContext.getAppContext() && EventQueue.isDispatchThread();
	}

	/**
	 * Disposes {@code window} on the {@link EventQueue} that belongs to its
	 * owning {@link AppContext} rather than on the calling thread. Nothing
	 * happens when that queue cannot be resolved.
	 *
	 * @param window the AWT window to dispose; null-safe
	 */
	public static void disposeOnTargetEventQueue(final Window window) {
		if (window == null) return;
		// Asynchronous, and the posting result is ignored. The window may still be displayable
		// when this returns, and it stays undisposed if no queue resolves.
		postToTargetEventQueue(window, window::dispose);
	}

}
