package com.vaadin.swingbridge.javafx;

import com.sun.glass.ui.vaadin.VaadinView;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.internal.canvas.Canvas;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXClipboards;
import com.vaadin.swingbridge.javafx.internal.runtime.GlassCursorMapper;
import com.vaadin.swingbridge.javafx.internal.runtime.WheelScroll;

import java.io.Serializable;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code <canvas>}-based Vaadin component for JavaFX bridge rendering. Receives
 * base64 image frames through the frame-protocol methods declared on
 * {@link Canvas}, and captures user input from the browser, translating it into
 * mouse, scroll and key dispatches on the {@link VaadinView}.
 */
@JsModule.Container({ @JsModule("./swingbridgejavafx/javafx-bridge-input.js"),
		@JsModule("./vaadinswingbridge/swing-bridge-focus.js"),
		@JsModule("./vaadinswingbridge/swing-bridge-frames.js") })
class JavaFXBridgeCanvas extends Canvas {

	// The interval is passed to the client as flushMs when input is set up. It applies only to
	// canvases created after the property changes.
	static final String INPUT_FLUSH_INTERVAL_PROPERTY = "swingbridge.inputFlushInterval";
	static final int DEFAULT_INPUT_FLUSH_INTERVAL_MS = 50;
	// Values below this fall back to the default, not to this minimum: 15 gives 50, while 16 is
	// accepted.
	static final int MIN_INPUT_FLUSH_INTERVAL_MS = 16;

	private static final Logger LOG = LoggerFactory.getLogger(JavaFXBridgeCanvas.class);
	private static final long serialVersionUID = 1L;

	// Typed-array indices
	private static final int TYPE = 0;
	private static final int CLIENT_X = 1;
	private static final int CLIENT_Y = 2;
	private static final int OFFSET_X = 3;
	private static final int OFFSET_Y = 4;
	private static final int BUTTON = 5;
	// Index 6 is never read here.
	private static final int DELTA_Y = 7;
	private static final int ALT = 8;
	private static final int CTRL = 9;
	private static final int META = 10;
	private static final int SHIFT = 11;
	// Index 12 is shared with KEY_LENGTH. Wheel events carry the delta mode there, while key and
	// paste events carry the key string's length there.
	private static final int DELTA_MODE = 12;
	private static final int KEY_LENGTH = 12;
	// Event types — must match data[TYPE] values in javafx-bridge-input.js
	private static final int TYPE_MOVE = 0;
	private static final int TYPE_DOWN = 1;
	private static final int TYPE_UP = 2;
	private static final int TYPE_WHEEL = 3;
	private static final int TYPE_KEY_DOWN = 4;
	private static final int TYPE_KEY_UP = 5;
	private static final int TYPE_PASTE = 6;

	// Value of the client's Mac flag in key events.
	private static final int MAC_CLIENT = 1;
	// A missing os.name reads as "", so the server is then treated as not Mac.
	private static final boolean MAC_SERVER = System.getProperty("os.name", "").startsWith("Mac");

	// Client-side focus adoption (see swing-bridge-focus.js). The attribute
	// values are the enum names lowercased.
	static final String FOCUS_ADOPTION_ATTRIBUTE = "data-sb-focus";
	static final String FOCUS_OWNER_ATTRIBUTE = "data-sb-owner";

	enum FocusAdoption {
		NEVER, CLAIM, RESTORE,
	}

	private final String windowId;
	private final String sessionId;
	private final UI ui;
	private volatile VaadinView view;
	private boolean initialRender;

	private final AtomicLong frameSeq = new AtomicLong();

	// Reported geometry — what the client knows this canvas should be.
	private volatile int logicalWidth;
	private volatile int logicalHeight;
	private volatile double renderScale;

	// Stateful processing helpers
	private boolean mouseDown;
	// pressedButton and mouseDown are only touched from the consumer thread, which keeps press,
	// drag and release state consistent without locking.
	private int pressedButton = 211; // glass "no button"
	private int lastSentCursorType = -1;
	private JavaFXBridgeWindowManager.CursorChangeListener cursorChangeListener;

	// Geometry of the latest mouse-down, or of the latest move while no button
	// is held; replayed by the keyboard context-menu dispatch.
	private volatile int latestClickX;
	private volatile int latestClickY;
	private volatile int latestClickOffsetX;
	private volatile int latestClickOffsetY;

	// Inbound event consumer — input dispatch goes through an unbounded queue
	// drained on a dedicated thread so client callbacks never block on event
	// dispatch.
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
	private final Thread consumer;
	private volatile boolean running = true;

	JavaFXBridgeCanvas(String windowId, String sessionId, int logicalWidth, int logicalHeight, double renderScale,
			UI ui, boolean initialRender) {
		super(logicalWidth, logicalHeight, renderScale);
		this.windowId = windowId;
		this.sessionId = sessionId;
		this.ui = ui;
		this.initialRender = initialRender;
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.renderScale = renderScale;
		getElement().setAttribute("draggable", "false");
		getElement().setAttribute("tabindex", "0");

		// The input module may not be loaded yet. This retries every 50 ms until initInput exists.
		getElement().executeJs(
				"(function init(el) {" + "  if (window.VaadinSwingBridgeJavaFX && window.VaadinSwingBridgeJavaFX.initInput) {"
						+ "    window.VaadinSwingBridgeJavaFX.initInput(el, {flushMs: $1});" + "  } else {"
						+ "    setTimeout(function() { init(el); }, 50);" + "  }" + "})($0);",
				getElement(), inputFlushIntervalMs());

		registerCursorChangeListener();

		// There is a single consumer, so events are dispatched strictly in arrival order, across
		// batches too.
		consumer = Thread.ofVirtual().name("javafx-bridge-canvas-consumer").start(this::consumeQueue);
	}

	/**
	 * Wires the VaadinView for input dispatch.
	 *
	 * @param view
	 *            the view to wire
	 */
	void setView(VaadinView view) {
		this.view = view;
	}

	// Re-look up the live view from the windowManager so input dispatch
	// follows view replacement. Falls back to the stored ref when no lookup is
	// possible.
	private VaadinView currentView() {
		// If the manager or window is gone, this keeps the last known view, which may still be
		// null.
		JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
		JavaFXBridgeWindowManager.WindowInfo info = wm == null ? null : wm.getWindowInfo(windowId);
		if (info != null && info.getViewRef() instanceof VaadinView current) {
			view = current;
		}
		return view;
	}

	String getWindowId() {
		return windowId;
	}

	int getLogicalWidth() {
		return logicalWidth;
	}

	int getLogicalHeight() {
		return logicalHeight;
	}

	double getRenderScale() {
		return renderScale;
	}

	int getLatestClickX() {
		return latestClickX;
	}

	int getLatestClickY() {
		return latestClickY;
	}

	int getLatestClickOffsetX() {
		return latestClickOffsetX;
	}

	int getLatestClickOffsetY() {
		return latestClickOffsetY;
	}

	// --- Queue consumer ---

	private void consumeQueue() {
		while (running) {
			try {
				// A task that throws is only logged. Later events still run.
				Runnable task = queue.take();
				try {
					task.run();
				} catch (Throwable t) {
					LOG.debug("Error while processing queued events", t);
				}
			} catch (InterruptedException e) {
				// An interrupt while still running is ignored and the loop keeps waiting. Only
				// detach, which clears running first, ends the thread.
				if (!running) {
					return;
				}
			}
		}
	}

	// --- Lifecycle ---

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// running must be cleared before the interrupt, or the consumer would treat the interrupt
		// as spurious and keep waiting. Tasks still queued are dropped.
		running = false;
		consumer.interrupt();
		unregisterCursorChangeListener();
		super.onDetach(detachEvent);
	}

	// --- Input dispatch (decoded from browser pointer/keyboard events) ---

	/**
	 * Input event batch from javafx-bridge-input.js. Each event is an int array
	 * {@code [type, clientX, clientY, offsetX, offsetY, button, -, deltaY, alt,
	 * ctrl, meta, shift, ...]}; wheel events carry the delta mode at index 12,
	 * key and paste events a length-prefixed key string there, followed by the
	 * length-prefixed code string.
	 *
	 * @param batch
	 *            Java-side events from JavaScript
	 */
	@ClientCallable
	private void onBatchedPointerInput(int[][] batch) {
		// offer on an unbounded queue never blocks or fails, so the client call returns at once.
		queue.offer(() -> processBatchedPointerInput(batch));
	}

	private void processBatchedPointerInput(int[][] batch) {
		for (var evt : batch) {
			// Unknown event types fall through the switch and are ignored.
			switch (evt[TYPE]) {
			case TYPE_MOVE -> handleMouseMove(evt);
			case TYPE_DOWN -> handleMouseDown(evt);
			case TYPE_UP -> handleMouseUp(evt);
			case TYPE_WHEEL -> handleMouseWheel(evt);
			case TYPE_KEY_DOWN -> handleKey(evt, true);
			case TYPE_KEY_UP -> handleKey(evt, false);
			case TYPE_PASTE -> handlePaste(stringAt(evt, KEY_LENGTH));
			}
		}
	}

	// Build a GLASS modifier mask from the four modifier-state fields of an
	// input event (indices SHIFT/CTRL/ALT/META).
	private static int modifierMask(int[] e) {
		// Only the value 1 counts as held; any other value means released.
		return JavaFXBridgeEventRouter.buildModifierMask(e[SHIFT] == 1, e[CTRL] == 1, e[ALT] == 1, e[META] == 1);
	}

	// Capture geometry from the given event so the keyboard context-menu
	// dispatch can replay it without fresh client coordinates.
	private void trackClickPosition(int[] e) {
		latestClickX = e[CLIENT_X];
		latestClickY = e[CLIENT_Y];
		latestClickOffsetX = e[OFFSET_X];
		latestClickOffsetY = e[OFFSET_Y];
	}

	private void handleMouseDown(int[] e) {
		// The pressed state and click position are recorded even with no view, so a later move or
		// key still sees the press.
		mouseDown = true;
		trackClickPosition(e);
		VaadinView v = currentView();
		if (v == null) {
			return;
		}
		int button = JavaFXBridgeEventRouter.mapDomButtonToGlass(e[BUTTON]);
		pressedButton = button;
		int modifiers = modifierMask(e) | JavaFXBridgeEventRouter.buttonDownBit(button);
		// 221 = glass mouse down; 213 = right button (popup trigger)
		v.dispatchMouseEvent(221, button, e[OFFSET_X], e[OFFSET_Y], modifiers, button == 213, false);
	}

	private void handleMouseUp(int[] e) {
		mouseDown = false;
		VaadinView v = currentView();
		if (v != null) {
			int button = JavaFXBridgeEventRouter.mapDomButtonToGlass(e[BUTTON]);
			int modifiers = modifierMask(e) | JavaFXBridgeEventRouter.buttonDownBit(button);
			boolean isPopup = button == 213;
			// 222 = glass mouse up
			v.dispatchMouseEvent(222, button, e[OFFSET_X], e[OFFSET_Y], modifiers, isPopup, false);
			// Context menu follows the popup-trigger release.
			if (isPopup) {
				// The menu event comes only after the popup-trigger release has been dispatched.
				v.dispatchMenuEvent(e[OFFSET_X], e[OFFSET_Y], false);
			}
		}
		// This resets even when no view was found, so a lost release cannot leave a stale button
		// for later drags.
		pressedButton = 211;
	}

	private void handleMouseMove(int[] e) {
		VaadinView v = currentView();
		if (v != null) {
			// 223 = glass drag, 224 = glass move; 211 = no button
			int type = mouseDown ? 223 : 224;
			int button = mouseDown ? pressedButton : 211;
			int modifiers = modifierMask(e) | JavaFXBridgeEventRouter.buttonDownBit(button);
			v.dispatchMouseEvent(type, button, e[OFFSET_X], e[OFFSET_Y], modifiers, false, false);
		}
		// During a drag the position is left alone, so the context-menu key replays the press
		// point, not the drag end.
		if (!mouseDown) {
			trackClickPosition(e);
		}
	}

	private void handleMouseWheel(int[] e) {
		VaadinView v = currentView();
		// Zero-delta wheel events, such as horizontal-only scrolls, are dropped.
		if (v == null || e[DELTA_Y] == 0) {
			return;
		}
		// Older or shorter events without a delta-mode field are treated as mode 0.
		var scroll = WheelScroll.fromBrowser(e[DELTA_Y], e.length > DELTA_MODE ? e[DELTA_MODE] : 0);
		v.dispatchScrollEvent(e[OFFSET_X], e[OFFSET_Y], 0.0, scroll.rotation(), modifierMask(e), scroll.lines(), 0,
				3, 0, 0.0, scroll.multiplier());
	}

	// --- Frame protocol (server → client) ---

	/**
	 * Paints the new buffer contents onto the client canvas.
	 */
	void updateImage(byte[] imageData) {
		// Full and partial frames share one sequence starting at 1, so the client can detect any
		// gap and call reportFrameGap.
		getContext().drawFrame(frameSeq.incrementAndGet(), Base64.getEncoder().encodeToString(imageData), 0d, 0d);
	}

	void updateImage(byte[] imageData, int x, int y, int width, int height) {
		getContext().drawFrame(frameSeq.incrementAndGet(), Base64.getEncoder().encodeToString(imageData), x, y,
				width, height);
	}

	// --- Non-frame client callables ---

	// The client detected a frame sequence gap. Re-arm a full-buffer paint so
	// the next render tick emits a complete frame.
	@ClientCallable
	private void reportFrameGap(int expected, int received) {
		LOG.debug("Frame gap on {}: expected {}, got {}", windowId, expected, received);
		armFullFrame();
	}

	// The client asks for a complete frame.
	@ClientCallable
	private void requestFullFrame() {
		armFullFrame();
	}

	// --- Swing overlay integration ---

	/**
	 * Configures client-side focus adoption for this canvas inside an overlay.
	 * {@link FocusAdoption#NEVER} clears the focus attributes.
	 *
	 * @param host
	 *            the overlay host element
	 * @param mode
	 *            how keyboard focus should be adopted for this canvas
	 * @param ownerId
	 *            the owning window id (used client-side to locate the owner
	 *            container); ignored when {@code mode} is
	 *            {@link FocusAdoption#NEVER}
	 */
	void setFocusAdoption(Element host, FocusAdoption mode, String ownerId) {
		if (mode == FocusAdoption.NEVER) {
			getElement().removeAttribute(FOCUS_ADOPTION_ATTRIBUTE);
			getElement().removeAttribute(FOCUS_OWNER_ATTRIBUTE);
			return;
		}
		getElement().setAttribute(FOCUS_OWNER_ATTRIBUTE, ownerId);
		getElement().setAttribute(FOCUS_ADOPTION_ATTRIBUTE, mode.name().toLowerCase(Locale.ROOT));
		getElement().executeJs(
				"(function init(el, host) {" + "  if (window.VaadinSwingBridge && window.VaadinSwingBridge.initCanvasFocus) {"
						+ "    window.VaadinSwingBridge.initCanvasFocus(el, host, {});" + "  } else {"
						+ "    setTimeout(function() { init(el, host); }, 50);" + "  }" + "})($0, $1);",
				getElement(), host);
	}

	// --- Keyboard / clipboard input ---

	// Translate a DOM KeyboardEvent into glass key events.
	private void handleKey(int[] e, boolean pressed) {
		VaadinView v = currentView();
		if (v == null) {
			return;
		}
		String key = stringAt(e, KEY_LENGTH);
		// The code string starts right after the key string. For key "a", e[12]=1, e[13]='a', and
		// the code length sits at e[14].
		String code = stringAt(e, KEY_LENGTH + 1 + key.length());
		// Key events carry the client's Mac flag at index 1; Ctrl and Command
		// are swapped when client and server platforms differ.
		boolean swap = (e[1] == MAC_CLIENT) != MAC_SERVER;
		boolean ctrl = swap ? e[META] == 1 : e[CTRL] == 1;
		boolean meta = swap ? e[CTRL] == 1 : e[META] == 1;
		int modifiers = JavaFXBridgeEventRouter.buildModifierMask(e[SHIFT] == 1, ctrl, e[ALT] == 1, meta);
		int keyCode = JavaFXBridgeEventRouter.mapDomCodeToGlass(code);
		// 0 = unknown code, 17 = Control, 768 = Command
		if (keyCode == 0) {
			keyCode = JavaFXBridgeEventRouter.mapDomKeyToGlass(key);
		} else if (swap && keyCode == 17) {
			keyCode = 768;
		} else if (swap && keyCode == 768) {
			keyCode = 17;
		}
		// Only single-UTF-16-unit keys produce characters and a typed event. Named keys such as
		// "Enter", and keys of two units, send only press and release.
		char[] chars = key.length() == 1 ? new char[] { key.charAt(0) } : new char[0];
		// 111 = press, 112 = release, 113 = typed
		if (!pressed) {
			v.dispatchKeyEvent(112, keyCode, chars, modifiers);
			return;
		}
		v.dispatchKeyEvent(111, keyCode, chars, modifiers);
		if (chars.length > 0) {
			v.dispatchKeyEvent(113, keyCode, chars, modifiers);
		}
		if ("ContextMenu".equals(key)) {
			v.dispatchMenuEvent(latestClickOffsetX, latestClickOffsetY, true);
		}
	}

	private void handlePaste(String text) {
		VaadinView v = currentView();
		if (v == null) {
			return;
		}
		// The pasted text is stored before the simulated shortcut, so the paste handler can read
		// it.
		JavaFXClipboards.pasted(sessionId, text);
		// Command (16) on Mac servers, Control (4) elsewhere
		int shortcut = MAC_SERVER ? 16 : 4;
		char[] chars = { 'v' };
		// 86 = V key
		v.dispatchKeyEvent(111, 86, chars, shortcut);
		v.dispatchKeyEvent(112, 86, chars, shortcut);
	}

	// Read a length-prefixed string from an integer array at a given index.
	static String stringAt(int[] e, int index) {
		// A missing prefix or a negative length yields "". Reads stop at the array end: a length
		// of 3 with only 2 values left returns 2 characters.
		int length = e.length > index ? e[index] : 0;
		int available = Math.max(0, e.length - index - 1);
		// The capacity is clamped at 0 because a negative StringBuilder capacity throws.
		StringBuilder value = new StringBuilder(Math.max(0, Math.min(length, available)));
		for (int i = 0; i < length && (index + 1 + i) < e.length; i++) {
			value.append((char) e[index + 1 + i]);
		}
		return value.toString();
	}

	/**
	 * Returns whether a full render is pending for this canvas and clears the
	 * flag.
	 *
	 * @return {@code true}, if a full render is pending, else {@code false}
	 */
	synchronized boolean getAndSetInitialRender() {
		// This is synchronized with rearmInitialRender and resizePixelBuffer, so a re-arm cannot
		// be lost between the read and the clear.
		var state = initialRender;
		if (initialRender) {
			initialRender = false;
		}
		return state;
	}

	/**
	 * Resolves the input-event coalescing interval.
	 * <p>
	 * Uses the system property {@value #INPUT_FLUSH_INTERVAL_PROPERTY} when
	 * present, otherwise returns {@link #DEFAULT_INPUT_FLUSH_INTERVAL_MS}. Values
	 * below {@link #MIN_INPUT_FLUSH_INTERVAL_MS} or invalid values fall back to
	 * the default with a warning.
	 *
	 * @return input flush interval in milliseconds
	 */
	static int inputFlushIntervalMs() {
		var value = System.getProperty(INPUT_FLUSH_INTERVAL_PROPERTY);
		if (value == null || value.isBlank()) {
			return DEFAULT_INPUT_FLUSH_INTERVAL_MS;
		}
		try {
			// Surrounding whitespace is allowed. There is no upper bound.
			var parsed = Integer.parseInt(value.trim());
			if (parsed < MIN_INPUT_FLUSH_INTERVAL_MS) {
				LOG.warn("System property '{}' value {} is below minimum {}. Using default: {} ms.",
						INPUT_FLUSH_INTERVAL_PROPERTY, parsed, MIN_INPUT_FLUSH_INTERVAL_MS,
						DEFAULT_INPUT_FLUSH_INTERVAL_MS);
				return DEFAULT_INPUT_FLUSH_INTERVAL_MS;
			}
			return parsed;
		} catch (NumberFormatException e) {
			LOG.warn("System property '{}' has invalid value '{}'. Using default: {} ms.",
					INPUT_FLUSH_INTERVAL_PROPERTY, value, DEFAULT_INPUT_FLUSH_INTERVAL_MS);
			return DEFAULT_INPUT_FLUSH_INTERVAL_MS;
		}
	}

	/**
	 * Re-arms {@link #getAndSetInitialRender()} so the next render cycle emits a
	 * full buffer.
	 */
	synchronized void rearmInitialRender() {
		initialRender = true;
	}

	// Re-arm a full render and ask the windowManager to schedule the next
	// tick on this window.
	void armFullFrame() {
		// The flag is set before announcing damage, so the tick that damage triggers already sees
		// the full-frame request.
		rearmInitialRender();
		JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
		if (wm != null) {
			wm.announceDamage(windowId);
		}
	}

	// Applies new geometry and forces a full frame on the next render.
	synchronized void resizePixelBuffer(int logicalWidth, int logicalHeight, double scale) {
		// Geometry, the stored size and the full-frame flag change under one lock, so a render
		// never gets a partial buffer at the new size.
		applyGeometry(logicalWidth, logicalHeight, scale);
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		renderScale = scale;
		initialRender = true;
	}

	private void registerCursorChangeListener() {
		cursorChangeListener = cursorType -> {
			// Repeated cursor types are skipped, so the style is only pushed to the client on a
			// real change.
			if (cursorType != lastSentCursorType) {
				lastSentCursorType = cursorType;
				var cssCursor = GlassCursorMapper.toCss(cursorType);
				// The style change needs the UI session lock, hence ui.access. The cast makes the
				// lambda serializable.
				ui.access((Command & Serializable) () -> getElement().getStyle().set("cursor", cssCursor));
			}
		};
		// Registration creates the manager if needed, while unregistration only looks it up and
		// skips when none exists.
		JavaFXBridgeWindowManager.getInstance(sessionId).addCursorChangeListener(windowId, cursorChangeListener);
	}

	private void unregisterCursorChangeListener() {
		if (cursorChangeListener == null) {
			return;
		}
		var wm = JavaFXBridgeWindowManager.lookup(sessionId);
		if (wm != null) {
			wm.removeCursorChangeListener(windowId, cursorChangeListener);
		}
	}
}
