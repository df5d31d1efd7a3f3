package com.vaadin.swingbridge;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.dom.DomListenerRegistration;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.internal.canvas.Canvas;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeRenderScale;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeScreenMetrics;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinDragSourceContextPeer;
import com.vaadin.swingbridge.internal.runtime.CursorMapper;
import com.vaadin.swingbridge.internal.runtime.SwingBridgeRobot;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

/**
 * A low level abstraction to display images in the Vaadin UI. Do not use directly.
 */
@JsModule.Container({ @JsModule("./vaadinswingbridge/swing-bridge-batched-input.js"),
        @JsModule("./vaadinswingbridge/swing-bridge-focus.js"),
        @JsModule("./vaadinswingbridge/swing-bridge-frames.js") })
class SwingBridgeCanvas extends Canvas {
	/** System property that overrides the mouse input batching flush interval in milliseconds. */
	private static final String INPUT_FLUSH_INTERVAL_PROPERTY = "swingbridge.inputFlushInterval";

	/**
	 * Default mouse input flush interval in milliseconds on which batched input is flushed to the
	 * server.
	 */
	private static final int DEFAULT_INPUT_FLUSH_INTERVAL_MS = 50;

	/**
	 * Minimum allowed value (in milliseconds) for the mouse input flush interval. Configured values
	 * below this threshold will be ignored and the default flush interval will be used instead.
	 */
	private static final int MIN_INPUT_FLUSH_INTERVAL_MS = 16;

	/**
	 * Maps browser mouse event type integers to their corresponding event names.
	 */
	private static final Map<Integer, String> MOUSE_EVT_NUM_TO_NAME = Map.of(
		0, "mousemove",
		1, "mousedown",
		2, "mouseup",
		3, "wheel"
	);

	/**
	 * Record representing browser mouse event data received from the client as an array of
	 * integers.
	 */
	record MouseEventData (int clientX,
						   int clientY,
						   int offsetX,
						   int offsetY,
						   int button,
						   int detail,
						   int deltaY,
						   boolean altKey,
						   boolean ctrlKey,
						   boolean metaKey,
						   boolean shiftKey,
						   // 0=pixels, 1=lines, 2=pages
						   int deltaMode,
						   // milliseconds elapsed between the timestamp when the event occurred
						   // and the time origin (which is typically the time the document started loading)
						   int timeStamp
	) {
		// Mapping between browser mouse event property names and their corresponding indices in the received int[]
		// The order of the properties corresponds to the order in which they are sent on the client.
		private static final Map<String, Integer> EVT_KEY_TO_IDX = new HashMap<>();

		static {
			// Index 0 of each batched row holds the event type code (see MOUSE_EVT_NUM_TO_NAME),
			// so properties start at 1 and a row needs at least 14 ints. These indices must match
			// the order in which the client writes the values.
			EVT_KEY_TO_IDX.put("event.clientX", 1);
			EVT_KEY_TO_IDX.put("event.clientY", 2);
			EVT_KEY_TO_IDX.put("event.offsetX", 3);
			EVT_KEY_TO_IDX.put("event.offsetY", 4);
			EVT_KEY_TO_IDX.put("event.button", 5);
			EVT_KEY_TO_IDX.put("event.detail", 6);
			EVT_KEY_TO_IDX.put("event.deltaY", 7);
			EVT_KEY_TO_IDX.put("event.altKey", 8);
			EVT_KEY_TO_IDX.put("event.ctrlKey", 9);
			EVT_KEY_TO_IDX.put("event.metaKey", 10);
			EVT_KEY_TO_IDX.put("event.shiftKey", 11);
			EVT_KEY_TO_IDX.put("event.deltaMode", 12);
			EVT_KEY_TO_IDX.put("event.timeStamp", 13);
		}

		boolean getBoolean(String booleanPropertyName) {
			return switch (booleanPropertyName) {
				case "event.altKey" -> altKey;
				case "event.ctrlKey" -> ctrlKey;
				case "event.metaKey" -> metaKey;
				case "event.shiftKey" -> shiftKey;
				default -> false;
			};
		}

		/**
		 * Combines the held modifiers through MODIFIER_MASK; for example, Alt and Shift give
		 * ALT_DOWN_MASK | SHIFT_DOWN_MASK. Its keys must match the cases in getBoolean.
		 */
		int getModifierMask() {
			return MODIFIER_MASK.entrySet()
				.stream()
				.filter(entry -> this.getBoolean(entry.getKey()))
				.map(Map.Entry::getValue)
				.reduce(
					0,
					(acc, mask) -> acc | mask
				);
		}

		/**
		 * A boolean is true only for exactly 1. The array must hold at least 14 entries, or
		 * indexing throws.
		 */
		static MouseEventData from(int[] data) {
			return new MouseEventData(
				data[EVT_KEY_TO_IDX.get("event.clientX")],
				data[EVT_KEY_TO_IDX.get("event.clientY")],
				data[EVT_KEY_TO_IDX.get("event.offsetX")],
				data[EVT_KEY_TO_IDX.get("event.offsetY")],
				data[EVT_KEY_TO_IDX.get("event.button")],
				data[EVT_KEY_TO_IDX.get("event.detail")],
				data[EVT_KEY_TO_IDX.get("event.deltaY")],
				data[EVT_KEY_TO_IDX.get("event.altKey")] == 1,
				data[EVT_KEY_TO_IDX.get("event.ctrlKey")] == 1,
				data[EVT_KEY_TO_IDX.get("event.metaKey")] == 1,
				data[EVT_KEY_TO_IDX.get("event.shiftKey")] == 1,
				data[EVT_KEY_TO_IDX.get("event.deltaMode")],
				data[EVT_KEY_TO_IDX.get("event.timeStamp")]
			);
		}
	}

	/** Dispatches a gesture event to a resolved target, see {@link #dispatchToPressTarget}. */
	@FunctionalInterface
	private interface GestureDispatch {
		void dispatch(Component target, int x, int y);
	}

	private static final Logger LOG = LoggerFactory.getLogger(SwingBridgeCanvas.class);

	private static final long serialVersionUID = 1L;

	// The keys are DOM event data names, shared by the key path (extractKeyModifiersMask) and the
	// mouse path (MouseEventData.getBoolean).
	private static final Map<String, Integer> MODIFIER_MASK = Map.of(
			"event.altKey", InputEvent.ALT_DOWN_MASK,
			"event.ctrlKey", InputEvent.CTRL_DOWN_MASK,
			"event.metaKey", InputEvent.META_DOWN_MASK,
			"event.shiftKey", InputEvent.SHIFT_DOWN_MASK);

	/**
	 * Vaadin JS API mouse button values (left, middle and right mouse buttons)
	 */
	private static final int VAADIN_LEFT_MOUSE_BUTTON = 0;
	// These equal the DOM MouseEvent.button values.
	private static final int VAADIN_MIDDLE_MOUSE_BUTTON = 1;
	private static final int VAADIN_RIGHT_MOUSE_BUTTON = 2;

	/** Vaadin JS API mouse button codes mapped to Swing mouse button codes. */
	private static final Map<Integer, Integer> VAADIN_TO_SWING_MOUSE_BTN = Map.of(
			VAADIN_LEFT_MOUSE_BUTTON, MouseEvent.BUTTON1,
			VAADIN_MIDDLE_MOUSE_BUTTON, MouseEvent.BUTTON2,
			VAADIN_RIGHT_MOUSE_BUTTON, MouseEvent.BUTTON3);

	/**
	 * The component shown in this panel.
	 */
	private final Component component;

	/** UI to access */
	private final UI ui;

	/**
	 * Private queue object for inbound events.
	 */
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	/** Consumes the inbound queue and inserts swing events. */
	private final Thread consumer;

	/** Set to false in onDetach() to stop consumer thread */
	private volatile boolean running = true;

	/** Active clipboard listener used for copy sync so we don't leak listeners. */
	private volatile FlavorListener activeCopyListener;

	/**
	 * The render scale currently set for this canvas, or {@code 1.0} when disabled.
	 */
	private volatile double renderScale = 1.0;

	/**
	 * Attribute holding the focus adoption mode of the canvas.
	 */
	static final String FOCUS_ADOPTION_ATTRIBUTE = "data-sb-focus";

	/**
	 * Attribute holding the id of the owner of the canvas.
	 */
	static final String FOCUS_OWNER_ATTRIBUTE = "data-sb-owner";

	/**
	 * The press/drag/release state machine: press origination and the click-vs-drag decision.
	 */
	private final PressGesture gesture = new PressGesture(getClickTolerancePx());

	/**
	 * The Swing component hit under the press origination, cached while {@link #gesture}
	 * is down and used as the drag/release dispatch target. {@code null} when no component
	 * was found at the press location.
	 */
	private Component dragSource;

	/**
	 * Whether {@link #dragSource} has no own mouse listeners, so drag/release are routed to the
	 * hosted window instead.
	 */
	private boolean dragViaWindow;

	/**
	 * Whether an internal drag-and-drop gesture is in progress.
	 */
	private boolean dndActive;

	/**
	 * Whether the current drag was found to be a self-drag, so the motion is treated as an
	 * ordinary Swing drag and no further DnD checks run for this gesture.
	 */
	private boolean normalDragConfirmed;

	/**
	 * Browser ({@code clientX}/{@code clientY}) and canvas-local ({@code offsetX}/{@code offsetY})
	 * coordinates of the latest click or hover move, used to position popups.
	 */
	private int latestClickX;
	private int latestClickY;
	private int latestClickOffsetX;
	private int latestClickOffsetY;

	/**
	 * Carries the sub-notch remainder of wheel motion between deltas.
	 */
	private double wheelRemainderLines;

	/**
	 * The full-frame handshake latch: whether the next update paints the whole window. Re-armed
	 * on sequence gaps and client-requested resends.
	 */
	private final FullFrameLatch fullFrame;

	/**
	 * Live buffer bounds; updated through {@link #resizePixelBuffer} when the hosted window
	 * resizes. Read concurrently, hence {@code volatile}.
	 */
	private volatile int pixelWidth;
	private volatile int pixelHeight;

	/**
	 * The CSS cursor name most recently sent to the browser. Cursor updates are diffed against this
	 * so the client only sees a change when the cursor actually changes.
	 */
	private volatile String lastSentCursor = "default";

	/** Coalesces cursor refreshes on the target event queue to one pending task at a time. */
	private final AtomicBoolean cursorRefreshQueued = new AtomicBoolean();

	/** Last pointer location (component coordinates). */
	private int pointerX, pointerY;

	/** Whether a pointer location has been recorded; lets {@link #refreshCursor} skip refreshes before that. */
	private boolean pointerKnown;

	/** The last CSS cursor sent mid-DnD, so repeated drag-over events only touch the DOM on change. */
	private volatile String lastDndCursor;

	/** Last Swing component under the pointer, used to fire tooltip-closed events. */
	private Component lastHoveredComponent;

	/** Tooltip-closed listeners notified when the pointer leaves the hovered Swing component. */
	private final CopyOnWriteArrayList<SwingBridgeTooltipClosedListener> tooltipClosedListeners = new CopyOnWriteArrayList<>();

	/** Outbound frame sequence number stamped onto each emission for gap detection. */
	private final AtomicLong frameSeq = new AtomicLong();

	/** Tracks pointer presence to decide whether mouse moves are accepted. */
	private final PointerPresence presence = new PointerPresence();

	SwingBridgeCanvas(Component component, UI ui, boolean fullFirstFrame) {
		// The scale is resolved once for super and again for the field, because nothing can run
		// before the super call.
		super(component.getWidth(), component.getHeight(), sessionRenderScale(component));
		this.renderScale = sessionRenderScale(component);

		this.component = component;
		this.ui = ui;
		this.fullFrame = new FullFrameLatch(fullFirstFrame);
		this.pixelWidth = component.getWidth();
		this.pixelHeight = component.getHeight();

		// Avoid that the browser handled the drag
		getElement().setAttribute("draggable", "false");

		// Make the canvas focusable so keyboard events are captured.
		getElement().setAttribute("tabindex", "0");

		// Initialize high-frequency mouse event batching
		getElement().executeJs("""
		(function init(el, flushMs) {
		  if (window.VaadinSwingBridge && window.VaadinSwingBridge.initMouseBatchedEvents) {
		    window.VaadinSwingBridge.initMouseBatchedEvents(el, { flushMs: flushMs });
		  } else {
		    setTimeout(function() { init(el, flushMs); }, 50);
		  }
		})($0, $1);
		""", getElement(), getInputFlushIntervalMs());

		addRightClickListener();
		addKeyListeners();
		addEnterLeaveListeners();
		registerCursorChangeListener();

		// Usage of virtual threads
		consumer = Thread.ofVirtual().name("swing-bridge-canvas-consumer").start(this::consumeQueue);
	}

	/**
	 * Consume the inbound queue.
	 */
	private void consumeQueue() {
		while (running) {
			try {
				Runnable task = queue.take();
				try {
					// Throwable is caught so that one failing event does not stop the only
					// consumer; without it, no later input would be processed.
					task.run();
				} catch (Throwable t) {
					// Log and keep the loop alive
					LOG.debug("Error while processing queued events", t);
				}
			} catch (InterruptedException e) {
				// An interrupt while still running is swallowed and the loop waits again. An
				// interrupt that arrives during task.run leaves the flag set, so the next take()
				// throws at once and ends up here.
				if (!running) {
					break;
				}
			}
		}
	}

	// Stops the consumer thread and the cursor listener when detached
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// running must be false before the interrupt. The interrupted take() lands in the catch,
		// which only leaves the loop once running is false.
		running = false;
		consumer.interrupt();
		unregisterCursorChangeListener();
		super.onDetach(detachEvent);
	}

	/**
	 * The client reports broken frame continuity. Re-arm the full-frame latch so the next emission
	 * carries the whole image and resynchronizes the client's canvas.
	 */
	@ClientCallable
	private void reportFrameGap(int expected, int received) {
		LOG.warn("Frame sequence gap: expected {}, received {}. Re-arming a full frame.", expected, received);
		fullFrame.arm();
	}

	/** The client asks for a full frame. */
	@ClientCallable
	private void requestFullFrame() {
		LOG.debug("Client requested a full frame; re-arming.");
		fullFrame.arm();
	}

	FullFrameLatch fullFrame() {
		return fullFrame;
	}

	/**
	 * Returns the input flush interval in milliseconds. The value can be configured via the
	 * {@value #INPUT_FLUSH_INTERVAL_PROPERTY} system property.
	 *
	 * @return the input flush interval in milliseconds, or the default value if the property is not
	 *         set, invalid, or below the configurable minimum threshold
	 */
	static int getInputFlushIntervalMs() {
		// Values below 16 fall back to the default of 50, not to the minimum. For example, "10"
		// gives 50, " 30 " gives 30 after trimming, and "20.5" gives 50.
		String value = System.getProperty(INPUT_FLUSH_INTERVAL_PROPERTY);
		if (value == null || value.isBlank()) {
			return DEFAULT_INPUT_FLUSH_INTERVAL_MS;
		}
		try {
			int parsed = Integer.parseInt(value.trim());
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

	/** System property that overrides the click tolerance in pixels. */
	private static final String CLICK_TOLERANCE_PROPERTY = "swingbridge.clickTolerance";

	/**
	 * Default click tolerance: how many pixels the pointer may travel between press and release
	 * before the gesture is treated as a drag rather than a click.
	 */
	private static final int DEFAULT_CLICK_TOLERANCE_PX = 4;

	/**
	 * Returns the maximum pixel distance allowed between press and release for the gesture to
	 * still be dispatched as a single click. Configurable via the {@value #CLICK_TOLERANCE_PROPERTY}
	 * system property; invalid or negative values fall back to {@link #DEFAULT_CLICK_TOLERANCE_PX}.
	 */
	static int getClickTolerancePx() {
		// This is read when each canvas builds its gesture, so a changed property only affects
		// canvases built afterwards. 0 is accepted.
		String value = System.getProperty(CLICK_TOLERANCE_PROPERTY);
		if (value == null || value.isBlank()) {
			return DEFAULT_CLICK_TOLERANCE_PX;
		}
		try {
			int parsed = Integer.parseInt(value.trim());
			if (parsed < 0) {
				LOG.warn("System property '{}' value {} is negative. Using default: {} px.",
						CLICK_TOLERANCE_PROPERTY, parsed, DEFAULT_CLICK_TOLERANCE_PX);
				return DEFAULT_CLICK_TOLERANCE_PX;
			}
			return parsed;
		} catch (NumberFormatException e) {
			LOG.warn("System property '{}' has invalid value '{}'. Using default: {} px.",
					CLICK_TOLERANCE_PROPERTY, value, DEFAULT_CLICK_TOLERANCE_PX);
			return DEFAULT_CLICK_TOLERANCE_PX;
		}
	}

	@ClientCallable
	private void onBatchedPointerInput(int[][] batch) {
		// The client call only enqueues. Pointer, key, enter/leave and right-click events all pass
		// through this one queue and its single consumer thread, so they are handled in arrival
		// order.
		queue.offer(() -> processBatchedPointerInput(batch));
	}

	private void processBatchedPointerInput(int[][] batch) {
		for (int[] evt : batch) {
			var evtData = MouseEventData.from(evt);
			// evt[0] must be 0 to 3. Any other code maps to null, and a switch on a null String
			// throws NullPointerException; consumeQueue logs it and the rest of this batch is not
			// processed.
			var type = MOUSE_EVT_NUM_TO_NAME.get(evt[0]);
			switch (type) {
				case "mousedown" -> handleMouseDown(evtData);
				case "mouseup" -> handleMouseUp(evtData);
				// Moves are only handled when the pointer presence accepts them;
				// an active press is taken into account.
				case "mousemove" -> {
					if (presence.acceptsMove(gesture.isDown())) {
						handleMouseMove(evtData);
					}
				}
				case "wheel" -> handleMouseWheel(evtData);
			}
		}
	}

	private void handleMouseDown(MouseEventData e) {
		int button = e.button;
		// This returns before press(), so a right press never starts a gesture.
		if (button == VAADIN_RIGHT_MOUSE_BUTTON) {
			// handled by separate listener
			return;
		}
		// Browser buttons 3 and above, such as back and forward, have no Swing mapping.
		if (!VAADIN_TO_SWING_MOUSE_BTN.containsKey(button)) {
			// Ignore buttons without a Swing counterpart.
			return;
		}
		final int x = e.offsetX;
		final int y = e.offsetY;
		final int mb = VAADIN_TO_SWING_MOUSE_BTN.get(button);
		final int modifiers = e.getModifierMask();

		// Record the press origination; the target component is resolved on the
		// component's event queue.
		final int clickCount = Math.max(1, e.detail);
		// The gesture is updated here on the consumer thread, not in the posted task. A move or
		// release later in the same batch therefore already sees isDown() as true, even before
		// Swing has handled the press.
		gesture.press(x, y, e.timeStamp, mb, clickCount);
		// Remember the click point as popup anchor.
		rememberClickPoint(e);

		runInComponentAppContext(() -> {
			// dndActive, normalDragConfirmed, dragViaWindow and dragSource are only read and
			// written in tasks on the component's event queue. The gesture, in contrast, is only
			// touched on the consumer thread.
			dndActive = false;
			normalDragConfirmed = false;
			dragViaWindow = false;
			trackPointer(x, y);
			// A prior gesture that ended without a release may have left its DnD session
			// active; end it.
			VaadinDragSourceContextPeer stalePeer = VaadinDragSourceContextPeer.getActive();
			if (stalePeer != null) {
				stalePeer.end();
			}
			// component must be a Window here, or the cast throws ClassCastException. offsetX and
			// offsetY are used directly as window coordinates.
			dragSource = ((Window) component).findComponentAt(x, y);
			if (dragSource == null) {
				return;
			}
			// A target with no own mouse listeners gets its gesture events routed to the
			// hosted window instead.
			dragViaWindow = dragSource.getMouseListeners().length == 0
					&& dragSource.getMouseMotionListeners().length == 0;
			dispatchToPressTarget(x, y, (target, px, py)
					-> SwingBridgeRobot.dispatchMousePressed(target, px, py, mb, modifiers, clickCount));
		});
	}

	private void handleMouseUp(MouseEventData e) {
		if (!gesture.isDown()) {
			// A release with no tracked down is ignored.
			return;
		}

		if (e.button == VAADIN_RIGHT_MOUSE_BUTTON) {
			// Right button is handled by the contextmenu listener
			return;
		}

		final int x = e.offsetX;
		final int y = e.offsetY;
		// button and clickCount are read before release(), so they describe the press being ended;
		// the release event's own button is not used.
		final int button = gesture.button();
		final int modifiers = e.getModifierMask();
		final int clickCount = gesture.clickCount();
		final boolean click = gesture.release(x, y);
		// Remember the click point as popup anchor.
		rememberClickPoint(e);

		runInComponentAppContext(() -> {
			trackPointer(x, y);

			// A DnD peer registered during this gesture but not yet resolved by a move:
			// a self-drag is ended, otherwise the drag is moved to the release position
			// so the drop below fires.
			VaadinDragSourceContextPeer latePeer = VaadinDragSourceContextPeer.getActive();
			if (!dndActive && !normalDragConfirmed && latePeer != null) {
				if (latePeer.isSelfDrag((Window) component, x, y)) {
					latePeer.end();
				} else {
					latePeer.handleDragMove((Window) component, x, y);
					dndActive = true;
				}
			}
			// This is captured before dndActive is reset below. A drop suppresses the click.
			boolean dropped = dndActive;
			if (dndActive) {
				VaadinDragSourceContextPeer dndPeer = VaadinDragSourceContextPeer.getActive();
				if (dndPeer != null) {
					// Perform the drop and reset the drag cursor.
					dndPeer.handleDrop((Window) component, x, y);
					lastDndCursor = null;
					// lastSentCursor is set to match the style written here, so the diff in
					// refreshCursor stays accurate after the drop.
					lastSentCursor = "default";
					// This runs on the Swing side, so the DOM change goes through ui.access.
					ui.access((Command & Serializable) () -> getElement().getStyle().set("cursor", "default"));
				}
			}
			if (dragSource != null) {
				dispatchToPressTarget(x, y, (target, px, py)
						-> SwingBridgeRobot.dispatchMouseReleased(target, px, py, button, modifiers, clickCount));
				// Only dispatch a click when the gesture was within tolerance, no drop happened
				// and the pointer is still over the press target.
				if (click && !dropped && pointerIsOverPressTarget(x, y)) {
					dispatchToPressTarget(x, y, (target, px, py)
							-> SwingBridgeRobot.dispatchMouseClicked(target, px, py, button, modifiers, clickCount));
				}
			}
			// Clearing dragSource makes refreshCursor follow the pointer again instead of the
			// press target.
			dragSource = null;
			dndActive = false;
			normalDragConfirmed = false;
			// The drop or the press may have changed the component under the pointer.
			scheduleCursorRefresh();
		});
	}

	/**
	 * Dispatches a gesture event to the press origination: the source component, or the
	 * hosted window when the source has no own mouse listeners ({@link #dragViaWindow}).
	 */
	private void dispatchToPressTarget(int x, int y, GestureDispatch dispatch) {
		if (dragViaWindow) {
			dispatch.dispatch(component, x, y);
		} else {
			// Converts window coordinates into the source's own. For example, a source whose
			// origin lies at (100, 40) in the window receives a press at (110, 50) as (10, 10).
			Point p = SwingUtilities.convertPoint(component, x, y, dragSource);
			dispatch.dispatch(dragSource, p.x, p.y);
		}
	}

	/** Whether {@code (x, y)} lies over the press origination, i.e. whether a click should fire. */
	private boolean pointerIsOverPressTarget(int x, int y) {
		// Events routed to the hosted window count as inside.
		if (dragViaWindow) {
			return true;
		}
		Point p = SwingUtilities.convertPoint(component, x, y, dragSource);
		// A target that is no longer showing gets no click.
		return dragSource.isShowing() && dragSource.contains(p);
	}

	/**
	 * Records the browser client- and canvas-offset coordinates of a click, for use as a
	 * popup menu anchor.
	 */
	private void rememberClickPoint(MouseEventData e) {
		latestClickX = e.clientX;
		latestClickY = e.clientY;
		latestClickOffsetX = e.offsetX;
		latestClickOffsetY = e.offsetY;
	}

	public void updateImage(byte[] imageData) {
		// Each emission takes the next sequence number. Numbering starts at 1 and is shared by
		// both overloads, so the client can detect gaps and call reportFrameGap.
		getContext().drawFrame(frameSeq.incrementAndGet(), Base64.getEncoder().encodeToString(imageData), 0.0, 0.0);
	}

	public void updateImage(byte[] imageData, int x, int y, int w, int h) {
		getContext().drawFrame(frameSeq.incrementAndGet(), Base64.getEncoder().encodeToString(imageData), x, y, w, h);
	}

	private void handleMouseMove(MouseEventData event) {
		if (!gesture.isDown()) {
			// Hover move without a pressed button.
			int x = event.offsetX;
			int y = event.offsetY;
			runInComponentAppContext(() -> {
				trackPointer(x, y);
				// Track hovered component and fire tooltip-closed event when it changes.
				Component hoveredComponent = ((Window) component).findComponentAt(x, y);
				// Only leaving a component fires the event. Moving from empty space (null) onto a
				// component does not.
				if (hoveredComponent != lastHoveredComponent) {
					if (lastHoveredComponent != null) {
						fireTooltipClosedEvent();
					}
					lastHoveredComponent = hoveredComponent;
				}
				SwingBridgeRobot.dispatchMouseMoved(component, x, y);
				scheduleCursorRefresh();
			});
			// The hover position also becomes the popup anchor. It is set on the consumer thread
			// without waiting for the posted task.
			latestClickX = event.clientX;
			latestClickY = event.clientY;
			latestClickOffsetX = x;
			latestClickOffsetY = y;
		} else {
			int x = event.offsetX;
			int y = event.offsetY;
			// Below the drag threshold no Swing event is sent and the pointer position is not
			// tracked.
			if (!gesture.dragsTo(x, y, event.timeStamp)) {
				// Not (yet) a drag: ignore the move.
				return;
			}
			final int button = gesture.button();
			final int modifiers = event.getModifierMask();

			runInComponentAppContext(() -> {
				// The press hit no component, so the whole drag is ignored.
				if (dragSource == null) {
					return;
				}
				// Route the drag to the resolved press target.
				dispatchToPressTarget(x, y, (target, px, py)
						-> SwingBridgeRobot.dispatchMouseDragTo(target, px, py, button, modifiers));
				// Decide whether the drag started a DnD gesture.
				if (!dndActive && !normalDragConfirmed) {
					VaadinDragSourceContextPeer dndPeer = VaadinDragSourceContextPeer.getActive();
					if (dndPeer != null) {
						if (dndPeer.isSelfDrag((Window) component, x, y)) {
							// A self-drag is treated as an ordinary Swing drag.
							dndPeer.end();
							normalDragConfirmed = true;
						} else {
							dndActive = true;
						}
					}
				}
				if (dndActive) {
					VaadinDragSourceContextPeer dndPeer = VaadinDragSourceContextPeer.getActive();
					if (dndPeer != null) {
						dndPeer.handleDragMove((Window) component, x, y);
						// Signal over-target vs elsewhere with the copy/grabbing cursor,
						// updated only on change.
						String cssCursor = dndPeer.isOverDropTarget() ? "copy" : "grabbing";
						if (!cssCursor.equals(lastDndCursor)) {
							lastDndCursor = cssCursor;
							ui.access((Command & Serializable) () -> getElement().getStyle().set("cursor", cssCursor));
						}
					}
				} else {
					// The drag may have swept over new components — refresh the cursor.
					notePointer(x, y);
					scheduleCursorRefresh();
				}
			});
		}
	}

	private void handleMouseWheel(MouseEventData event) {
		final int dy = event.deltaY;
		// A zero vertical delta, such as a horizontal-only wheel, is dropped and the carried
		// remainder stays unchanged.
		if (dy == 0) {
			return;
		}

		final int x = event.offsetX;
		final int y = event.offsetY;
		final int modifiers = event.getModifierMask();
		var scroll = SwingBridgeRobot.computeWheelScroll(dy, event.deltaMode, wheelRemainderLines);
		// The remainder is carried on the consumer thread before posting, so consecutive wheel
		// events accumulate in arrival order.
		wheelRemainderLines = scroll.carryLines();

		runInComponentAppContext(() -> SwingBridgeRobot.dispatchMouseWheel((Window) component, x, y, scroll, modifiers));
	}

	/** Control over browser focus adoption of the canvas (see {@code swing-bridge-focus.js}). */
	enum FocusAdoption {
		/** Never adopt browser focus. */
		NEVER,
		/** Claim focus. */
		CLAIM,
		/** Restore focus. */
		RESTORE
	}

	/**
	 * Configures browser focus adoption for this canvas by setting the focus attributes and
	 * initializing the client-side focus handling.
	 *
	 * @param walker the host element passed to the client-side focus initialization
	 * @param mode   the focus adoption mode; {@link FocusAdoption#NEVER} removes the attributes
	 * @param ownerId id of the owner, stored on the canvas element
	 */
	void setFocusAdoption(Element walker, FocusAdoption mode, String ownerId) {
		if (mode == FocusAdoption.NEVER) {
			getElement().removeAttribute(FOCUS_ADOPTION_ATTRIBUTE);
			getElement().removeAttribute(FOCUS_OWNER_ATTRIBUTE);
			return;
		}
		getElement().setAttribute(FOCUS_OWNER_ATTRIBUTE, ownerId);
		// The client sees the mode as "claim" or "restore".
		getElement().setAttribute(FOCUS_ADOPTION_ATTRIBUTE, mode.name().toLowerCase(Locale.ROOT));
		// This polls every 50 ms until the focus module has defined initCanvasFocus, with no retry
		// limit.
		getElement().executeJs("""
				(function init(el, host) {
				  if (window.VaadinSwingBridge && window.VaadinSwingBridge.initCanvasFocus) {
				    window.VaadinSwingBridge.initCanvasFocus(el, host, {});
				  } else {
				    setTimeout(function() { init(el, host); }, 50);
				  }
				})($0, $1);
				""", getElement(), walker);
	}

	private void addKeyListeners() {
		/*
		 Note that here we add separate listeners for the case when normal behaviour should
		 work for key down event (forward a DOM event to the Swing component) and for the case
		 when key down must be prevented (here Tab key press event is prevented by default).
		 */
		addKeyListener("keydown", this::scheduleKeyDown, "event.key !== 'Tab'", false);
		addKeyListener("keydown", this::scheduleKeyDown, "event.key === 'Tab'", true);
		addKeyListener("keypress", this::scheduleKeyPress, "event.key !== 'Tab'", false);
		addKeyListener("keypress", this::scheduleKeyPress, "event.key === 'Tab'", true);
		addKeyListener("keyup", this::scheduleKeyUp, "event.key !== 'Tab'", false);
		addKeyListener("keyup", this::scheduleKeyUp, "event.key === 'Tab'", true);

		// Clipboard paste event listener via JavaScript in browser
		String pasteListener = "this.addEventListener('paste', function(event) {const pastedText = event.clipboardData.getData('text/plain'); this.$server.handleClipboardData(pastedText);})";
		getElement().executeJs(pasteListener);
	}

	@ClientCallable
	public void handleClipboardData(String data) {
		// This is posted directly, not through the consumer queue, so it is not ordered with
		// queued key events.
		runInComponentAppContext(() -> {
			try {
				// Empty or null text leaves the Swing clipboard unchanged, but the paste below
				// still runs with whatever the clipboard currently holds.
				if (data != null && !data.isEmpty()) {
					Toolkit toolkit = Toolkit.getDefaultToolkit();
					Clipboard clipboard = toolkit.getSystemClipboard();
					StringSelection selection = new StringSelection(data);
					clipboard.setContents(selection, null);
				}
			} catch (Exception e) {
				LOG.error("Error happened while performing custom paste routine", e);
			}
			// Dispatch the paste action to the focused component. Components that
			// register a TransferHandler (e.g. text fields) handle it through
			// paste(), which reads the clipboard contents set above.
			dispatchPasteToFocusedComponent((Window) component);
		});
		LOG.debug("Scheduling paste");
	}

	/**
	 * Dispatches the transfer handler paste action of the currently focused
	 * component, which works regardless of the key bindings configured by the
	 * look and feel. Falls back to a key event if no transfer handler is available.
	 */
	private static void dispatchPasteToFocusedComponent(Window w) {
		Component focusOwner = w.getFocusOwner();
		if (focusOwner instanceof JComponent jc) {
			TransferHandler th = jc.getTransferHandler();
			if (th != null) {
				Action pasteAction = TransferHandler.getPasteAction();
				pasteAction.actionPerformed(new ActionEvent(jc, ActionEvent.ACTION_PERFORMED,
						(String) pasteAction.getValue(Action.NAME)));
				return;
			}
		}

		// This path is also taken when no component has focus.
		SwingBridgeRobot.dispatchKeyPressed(w, "v", InputEvent.CTRL_DOWN_MASK);
	}

	private void scheduleKeyDown(DomEvent event) {
		queue.offer(() -> handleKeyDown(event));
		LOG.debug("Scheduling key down");
	}

	private void handleKeyDown(DomEvent event) {
		boolean isCtrl = getBool(event.getEventData(), "event.ctrlKey");
		boolean isMetakey = getBool(event.getEventData(), "event.metaKey");
		String eventKey = getStr(event.getEventData(), "event.key");

		// Handle Ctrl+V for paste, or Meta(⌘)+V on Mac
		if ((isCtrl || isMetakey) && "v".equalsIgnoreCase(eventKey)) {
			// Paste via clipboardData on paste event in browser
			return;
		}

		boolean isCopy = (isCtrl || isMetakey) && "c".equalsIgnoreCase(eventKey);
		int modifiersMask = extractKeyModifiersMask(event);

		// ⌘ (META) is mapped to InputEvent.CTRL_DOWN_MASK for copy.
		if (isCopy && isMetakey) {
			// For example, ⌘+Shift+C turns META|SHIFT into CTRL|SHIFT. If Ctrl was also held, CTRL
			// appears only once in the mask.
			modifiersMask = (modifiersMask & ~InputEvent.META_DOWN_MASK) | InputEvent.CTRL_DOWN_MASK;
		}

		final int finalModifiersMask = modifiersMask;

		runInComponentAppContext(() -> {
			try {
				Toolkit toolkit = SwingBridgeToolkit.getDefaultToolkit();
				Clipboard clipboard = toolkit.getSystemClipboard();

				// Remove any previously registered copy listener to avoid leaks.
				var prev = activeCopyListener;
				if (prev != null) {
					clipboard.removeFlavorListener(prev);
					activeCopyListener = null;
				}

				if (isCopy) {
					// The flavor listener is registered before the copy action is dispatched
					// below, so the clipboard change caused by that copy is observed.
					FlavorListener copyListener = createCopyListener(clipboard);
					activeCopyListener = copyListener;
					clipboard.addFlavorListener(copyListener);
				}
			} catch (Exception e) {
				LOG.error("Error happened while performing custom copy routine", e);
			}
			// Dispatch the copy action to the focused component, or the key
			// itself to Swing otherwise.
			if (isCopy) {
				dispatchCopyToFocusedComponent((Window) component);
			} else {
				SwingBridgeRobot.dispatchKeyPressed((Window) component, getStr(event.getEventData(), "event.key"), finalModifiersMask);
			}
		});
	}

	/**
	 * Dispatches the transfer handler copy action of the currently focused
	 * component, which works regardless of the key bindings configured by the
	 * look and feel. Falls back to a key event if no transfer handler is available.
	 */
	private static void dispatchCopyToFocusedComponent(Window w) {
		Component focusOwner = w.getFocusOwner();
		if (focusOwner instanceof JComponent jc) {
			TransferHandler th = jc.getTransferHandler();
			if (th != null) {
				Action copyAction = TransferHandler.getCopyAction();
				copyAction.actionPerformed(new ActionEvent(jc, ActionEvent.ACTION_PERFORMED,
						(String) copyAction.getValue(Action.NAME)));
				return;
			}
		}

		// Fall back to key dispatch if no transfer handler is registered.
		SwingBridgeRobot.dispatchKeyPressed(w, "c", InputEvent.CTRL_DOWN_MASK);
	}

	private FlavorListener createCopyListener(Clipboard clipboard) {
		return new FlavorListener() {
			@Override
			public void flavorsChanged(FlavorEvent flavorEvent) {
				try {
					// One-shot: the listener removes itself on the first flavor change. The
					// identity check keeps a newer listener, registered by a later key down, from
					// being cleared.
					clipboard.removeFlavorListener(this);
					if (activeCopyListener == this) {
						activeCopyListener = null;
					}

					Transferable contents = clipboard.getContents(null);
					if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						String transferData = (String) contents.getTransferData(DataFlavor.stringFlavor);
						if (transferData != null && !transferData.isEmpty()) {
							// This listener runs on the Swing side, so the browser call goes
							// through ui.access.
							ui.access((Command & Serializable) () ->
									getElement().executeJs("await window.navigator.clipboard.writeText($0)", transferData));
						}
					}
				} catch (Exception e) {
					LOG.error("Error happened while syncing Swing clipboard to browser", e);
				}
			}
		};
	}

	private void scheduleKeyPress(DomEvent event) {
		queue.offer(() -> handleKeyPress(event));
		LOG.debug("Scheduling key press");
	}

	private void handleKeyPress(DomEvent event) {
		int modifiersMask = extractKeyModifiersMask(event);
		runInComponentAppContext(() ->
				SwingBridgeRobot.dispatchKeyTyped(
						(Window) component,
						getStr(event.getEventData(), "event.key"),
						modifiersMask
				)
		);
	}

	private void scheduleKeyUp(DomEvent event) {
		queue.offer(() -> handleKeyUp(event));
		LOG.debug("Scheduling key up");
	}

	private void handleKeyUp(DomEvent event) {
		int modifiersMask = extractKeyModifiersMask(event);

		boolean isMetakey = getBool(event.getEventData(), "event.metaKey");
		String eventKey = getStr(event.getEventData(), "event.key");
		// ⌘ with C or V is released as Ctrl, matching the key down mapping for copy. For V, no key
		// down reached Swing at all.
		if (isMetakey && ("c".equalsIgnoreCase(eventKey) || "v".equalsIgnoreCase(eventKey))) {
			// ⌘ (META) is mapped to InputEvent.CTRL_DOWN_MASK for copy and paste.
			modifiersMask = (modifiersMask & ~InputEvent.META_DOWN_MASK) | InputEvent.CTRL_DOWN_MASK;
		}

		final int finalModifiersMask = modifiersMask;

		runInComponentAppContext(() ->
				SwingBridgeRobot.dispatchKeyReleased(
						(Window) component,
						getStr(event.getEventData(), "event.key"),
						finalModifiersMask
				)
		);
	}

	private void addKeyListener(
			String eventType,
			DomEventListener eventHandler,
			String filterLogic,
			boolean preventDefault
	) {
		DomListenerRegistration eventRegistration = getElement().addEventListener(
				eventType,
				eventHandler
			)
			.addEventData("event.key")
			.addEventData("event.metaKey")
			.addEventData("event.shiftKey")
			.addEventData("event.ctrlKey")
			.addEventData("event.altKey");
		if (filterLogic != null) {
			eventRegistration.setFilter(filterLogic);
		}

		if (preventDefault) {
			eventRegistration.preventDefault();
			eventRegistration.stopPropagation();
		}
	}

	// Same mask rules as MouseEventData.getModifierMask, but read from DOM event data through
	// getBool.
	private int extractKeyModifiersMask(DomEvent event) {
		JsonNode eventData = event.getEventData();
		return MODIFIER_MASK.entrySet()
			.stream()
			.filter(entry -> getBool(eventData, entry.getKey()))
			.map(Map.Entry::getValue)
			.reduce(
				0,
				(acc, mask) -> acc | mask
			);
	}

	private void addEnterLeaveListeners() {
		getElement().addEventListener("mouseenter", this::scheduleMouseEnter)
			.addEventData("event.offsetX")
			.addEventData("event.offsetY");
		getElement().addEventListener("mouseleave", this::scheduleMouseLeave)
			.addEventData("event.offsetX")
			.addEventData("event.offsetY");
	}

	private void scheduleMouseEnter(DomEvent event) {
		queue.offer(() -> handleMouseEnter(event));
		LOG.debug("Scheduling mouse enter");
	}

	private void handleMouseEnter(DomEvent event) {
		// Record that the pointer is over the canvas (see PointerPresence).
		presence.pointerEntered();

		int x = getInt(event.getEventData(), "event.offsetX");
		int y = getInt(event.getEventData(), "event.offsetY");

		runInComponentAppContext(() -> {
			trackPointer(x, y);
			SwingBridgeRobot.postWindowMouseEntered((Window) component, x, y);
		});
	}

	private void scheduleMouseLeave(DomEvent event) {
		queue.offer(() -> handleMouseLeave(event));
		LOG.debug("Scheduling mouse leave");
	}

	private void handleMouseLeave(DomEvent event) {
		// Record that the pointer left the canvas (see PointerPresence).
		presence.pointerLeft();

		int x = getInt(event.getEventData(), "event.offsetX");
		int y = getInt(event.getEventData(), "event.offsetY");

		runInComponentAppContext(() -> SwingBridgeRobot.postWindowMouseExited((Window) component, x, y));
	}

	/**
	 * Records the latest pointer position as component coordinates and mirrors it into the window
	 * manager as a screen position. Must run in the component's thread group so the session
	 * resolves.
	 */
	private void trackPointer(int x, int y) {
		notePointer(x, y);
		if (component instanceof Window window) {
			// The session id is the name of the current thread group, so this must run on the
			// component's event thread. For example, a window at (200, 100) and a pointer at (10,
			// 5) store (210, 105).
			String sessionId = Thread.currentThread().getThreadGroup().getName();
			SwingBridgeWindowManager.getInstance(sessionId)
					.setLastPointerLocation(new Point(window.getX() + x, window.getY() + y));
		}
	}

	private void addRightClickListener() {
		getElement().addEventListener("contextmenu", this::scheduleRightClick)
			.preventDefault()
			.addEventData("event.offsetX")
			.addEventData("event.offsetY")
			.addEventData("event.clientX")
			.addEventData("event.clientY");
	}

	private void scheduleRightClick(DomEvent event) {
		queue.offer(() -> handleRightClick(event));
		LOG.debug("Scheduling right click");
	}

	private void handleRightClick(DomEvent event) {
		JsonNode eventData = event.getEventData();
		int clientX = getInt(eventData, "event.clientX");
		int clientY = getInt(eventData, "event.clientY");
		this.latestClickX = clientX;
		this.latestClickY = clientY;

		final int x = getInt(eventData, "event.offsetX");
		final int y = getInt(eventData, "event.offsetY");
		this.latestClickOffsetX = x;
		this.latestClickOffsetY = y;

		// Keep the mask of a button held by an active press.
		int heldButtonMask = gesture.isDown() ? InputEvent.getMaskForButton(gesture.button()) : 0;

		// Dispatch right click to Swing on the target's own event queue.
		runInComponentAppContext(() -> {
			trackPointer(x, y);
			GestureDispatch contextClick = (target, px, py)
					-> SwingBridgeRobot.dispatchMouseClickAllowPopup(target, px, py,
							1, MouseEvent.BUTTON3, heldButtonMask);
			// A non-null dragSource means a left or middle press is active. The context click then
			// follows the press target and its coordinates.
			if (dragSource != null) {
				// A right-click during a press lands on the press target.
				dispatchToPressTarget(x, y, contextClick);
			} else {
				contextClick.dispatch(component, x, y);
			}
		});
	}

	/**
	 * Records the latest pointer position as component coordinates (see {@link #pointerX}).
	 */
	private void notePointer(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerKnown = true;
	}

	/**
	 * Coalesces cursor refreshes onto the target event queue so only one refresh is pending at a
	 * time. The flag clears before reading so a motion racing the refresh re-queues.
	 */
	private void scheduleCursorRefresh() {
		// At most one refresh task is queued at a time. Calls made while one is pending are
		// absorbed, because that task reads the latest pointer state when it runs.
		if (cursorRefreshQueued.compareAndSet(false, true)) {
			runInComponentAppContext(() -> {
				cursorRefreshQueued.set(false);
				refreshCursor();
			});
		}
	}

	/**
	 * Called when the window cursor may have changed. On the component's target event thread
	 * this refreshes inline; elsewhere it schedules a refresh.
	 */
	private void cursorMayHaveChanged() {
		// Refreshing inline on the target thread avoids posting a task for a change that happened
		// on that thread.
		if (SwingBridgeToolkit.isTargetEventThread(component)) {
			refreshCursor();
		} else {
			scheduleCursorRefresh();
		}
	}

	/**
	 * Mirrors the cursor of the press target, or of the deepest component under the last known
	 * pointer position, to the CSS cursor. Skipped while a DnD gesture owns the cursor.
	 */
	private void refreshCursor() {
		// Nothing is sent before the first tracked pointer position, or while a DnD gesture sets
		// its own cursor.
		if (dndActive || !pointerKnown || !(component instanceof Window window)) {
			return;
		}
		// During a press the cursor follows the press target.
		Component under = dragSource != null ? dragSource
				: window.findComponentAt(pointerX, pointerY);
		if (under == null) {
			return;
		}
		String cssCursor = CursorMapper.toCss(under.getCursor());
		if (!cssCursor.equals(lastSentCursor)) {
			lastSentCursor = cssCursor;
			ui.access((Command & Serializable) () ->
					getElement().getStyle().set("cursor", cssCursor));
		}
	}

	/**
	 * Registers {@link #cursorMayHaveChanged} for cursor changes of the hosted window.
	 */
	private void registerCursorChangeListener() {
		if (component instanceof Window window) {
			// Without a target thread group no listener is registered. Unregistering looks up the
			// session the same way.
			SwingBridgeToolkit.targetThreadGroup(component).ifPresent(tg -> {
				String sessionId = tg.getName();
				SwingBridgeWindowManager.getInstance(sessionId)
						.addCursorChangeListener(window, this::cursorMayHaveChanged);
			});
		}
	}

	private void unregisterCursorChangeListener() {
		if (component instanceof Window window) {
			SwingBridgeToolkit.targetThreadGroup(component).ifPresent(tg -> {
				String sessionId = tg.getName();
				SwingBridgeWindowManager.getInstance(sessionId).removeCursorChangeListener(window);
			});
		}
	}

	/**
	 * Posts the given runnable to the component's target event queue.
	 *
	 * @param runnable the runnable to run
	 */
	private void runInComponentAppContext(Runnable runnable) {
		SwingBridgeToolkit.postToTargetEventQueue(component, runnable);
	}

	/**
	 * Returns the component that is the source of the image content.
	 *
	 * @return the component
	 */
	public Component getComponent() {
		return component;
	}

	/**
	 * The browser client coordinates ({@code clientX/clientY}) of the latest click or hover move,
	 * intended as an anchor for popups.
	 */
	public Point getLatestClickPoint() {
		return new Point(latestClickX, latestClickY);
	}

	/**
	 * The canvas-local coordinates ({@code offsetX/offsetY}) of the latest click or hover move,
	 * intended as an anchor for popups.
	 */
	public Point getLatestClickOffsetPoint() {
		return new Point(latestClickOffsetX, latestClickOffsetY);
	}

	public Registration addTooltipClosedListener(SwingBridgeTooltipClosedListener l) {
		Objects.requireNonNull(l);
		// Registering the same listener twice adds it only once. The returned registration removes
		// it by equals.
		tooltipClosedListeners.addIfAbsent(l);
		return () -> tooltipClosedListeners.remove(l);
	}

	/**
	 * Notifies all registered {@link SwingBridgeTooltipClosedListener}s that the pointer has left the
	 * previously hovered Swing component.
	 */
	protected void fireTooltipClosedEvent() {
		tooltipClosedListeners.forEach(l -> l.tooltipClosed(new SwingBridgeTooltipClosedListener.TooltipClosedEvent(ui)));
	}

	/**
	 * The current pixel buffer width.
	 */
	public int getPixelWidth() {
		return pixelWidth;
	}

	/**
	 * The current pixel buffer height.
	 */
	public int getPixelHeight() {
		return pixelHeight;
	}

	/**
	 * Updates the pixel buffer bounds after the hosted window resized, using the session's
	 * render scale, and arms a full frame.
	 */
	public synchronized void resizePixelBuffer(int pixelWidth, int pixelHeight) {
		resizePixelBuffer(pixelWidth, pixelHeight, sessionRenderScale(component));
	}

	/**
	 * Applies the given size and render scale and arms a full frame, so the next emission
	 * resynchronizes the client.
	 */
	public synchronized void resizePixelBuffer(int pixelWidth, int pixelHeight, double scale) {
		// The canvas geometry changes first, then the fields, and the latch is armed last so that
		// the next emission paints the whole window at the new size. synchronized keeps two
		// resizes from interleaving these steps, while readers rely on the volatile fields.
		applyGeometry(pixelWidth, pixelHeight, scale);
		renderScale = scale;
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
		fullFrame.arm();
	}

	/**
	 * The render scale in effect for this canvas (1.0 when disabled).
	 */
	public double getRenderScale() {
		return renderScale;
	}

	/**
	 * Resolves the render scale of the component's window or session when render scaling is
	 * enabled. Disabled or with no resolvable session, the scale is {@code 1.0}.
	 */
	private static double sessionRenderScale(Component component) {
		if (SwingBridgeRenderScale.enabled() && component != null) {
			return SwingBridgeToolkit.targetThreadGroup(component)
					.map(ThreadGroup::getName)
					.map(sessionId -> {
						// A per-window scale takes precedence over the session's screen scale.
						if (component instanceof Window window) {
							OptionalDouble windowScale = SwingBridgeWindowManager.getInstance(sessionId)
									.renderScaleOf(window);
							if (windowScale.isPresent()) {
								return windowScale.getAsDouble();
							}
						}
						return SwingBridgeScreenMetrics.scaleOf(sessionId);
					})
					.orElse(1.0);
		}
		return 1.0;
	}

	/**
	 * Reads an integer value from the event data for the given key.
	 *
	 * <p>
	 * This method safely extracts a value from the provided {@link JsonNode}. If the node or its
	 * associated value is {@code null}, it returns {@code 0}.
	 * </p>
	 *
	 * @param data
	 *            the {@link JsonNode} containing the event data
	 * @param key
	 *            the key for which the integer value is to be extracted
	 * @return the integer value associated with the key, or {@code 0} if the key does not exist or
	 *         the value is not valid
	 */
	private static int getInt(JsonNode data, String key) {
		if (data == null) {
			return 0;
		}
		JsonNode n = data.get(key);
		if (n == null || n.isNull()) {
			return 0;
		}
		if (n.isInt() || n.isLong()) {
			return n.intValue();
		}
		if (n.isNumber()) {
			// Fractions truncate toward zero: 12.7 gives 12, and -3.9 gives -3.
			return (int) n.doubleValue();
		}
		if (n.isBoolean()) {
			return n.booleanValue() ? 1 : 0;
		}
		if (n.isString()) {
			try {
				// Only integer text parses, so "12.5" gives 0.
				return Integer.parseInt(n.asString());
			} catch (NumberFormatException ignore) {
				// return 0 below
			}
		}
		return 0;
	}

	/**
	 * Reads a boolean value from the event data for the given key.
	 *
	 * <p>
	 * This method safely extracts and converts a value from the provided {@link JsonNode}. Numeric
	 * values are interpreted as {@code true} if they are non-zero.
	 * </p>
	 *
	 * @param data
	 *            the {@link JsonNode} containing the event data
	 * @param key
	 *            the key for which the boolean value is to be extracted
	 * @return {@code true} if the value is a boolean {@code true}, a non-zero number or the string
	 *         {@code "true"}, otherwise {@code false}
	 */
	private static boolean getBool(JsonNode data, String key) {
		if (data == null) {
			return false;
		}
		JsonNode n = data.get(key);
		if (n == null || n.isNull()) {
			return false;
		}
		if (n.isBoolean()) {
			return n.booleanValue();
		}
		if (n.isNumber()) {
			// intValue truncates first, so 0.5 counts as false.
			return n.intValue() != 0;
		}
		if (n.isString()) {
			// "true"/"false" parsing; treat others as false
			return Boolean.parseBoolean(n.asString());
		}
		return false;
	}

	/**
	 * Reads a string value from the event data for the given key.
	 *
	 * <p>
	 * This method safely extracts a string value from the provided {@link JsonNode}. If the node or
	 * its associated value is {@code null}, it returns {@code null}.
	 * </p>
	 *
	 * @param data
	 *            the {@link JsonNode} containing the event data
	 * @param key
	 *            the key for which the string value is to be extracted
	 * @return the string value associated with the key, or {@code null} if the key does not exist
	 *         or the value is not valid
	 */
	private static String getStr(JsonNode data, String key) {
		if (data == null) {
			return null;
		}
		JsonNode n = data.get(key);
		if (n == null || n.isNull()) {
			return null;
		}
		return n.isString() ? n.asString() : n.asString(null);
	}

}
