/*
 * Shows a Swing window in a Vaadin canvas and forwards browser mouse and keyboard input to it.
 * Batched pointer events from the browser script and DOM click, context-menu and key events are
 * all put on one blocking queue, which a single virtual thread drains in arrival order. Each
 * handler updates drag or hover state and posts the matching Swing dispatch to the event queue of
 * the component's thread group through runInComponentAppContext. Cursor changes come back from
 * hover tracking and from a window-manager listener, and both set the element's CSS cursor through
 * ui.access. PNG frames are drawn as base64 data URLs.
 */
package com.vaadin.modernization.swing.bridge.component;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.dom.DomListenerRegistration;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;
import com.vaadin.modernization.swing.bridge.canvas.Canvas;
import com.vaadin.modernization.swing.bridge.utility.CursorMapper;
import com.vaadin.modernization.swing.bridge.utility.SwingBridgeRobot;
import com.vaadin.modernization.swing.graphics.SwingBridgeToolkit;
import com.vaadin.modernization.swing.graphics.SwingBridgeWindowManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

/**
 * Loads the script that defines window.VaadinSwingBridge.initMouseBatchedEvents, which the
 * constructor calls.
 */
@JsModule("./vaadinswingbridge/swing-bridge-batched-input.js")
public class SwingBridgeCanvas extends Canvas {

	private static final Logger LOG = LoggerFactory.getLogger(SwingBridgeCanvas.class);

    private static final long serialVersionUID = 1L;

    /**
     * Maps the type code held at index 0 of each batched event array to a name;
     * processBatchedPointerInput skips events whose code is not 0 to 3.
     */
    private static final Map<Integer, String> MOUSE_EVT_NUM_TO_NAME = Map.of(
            0, "mousemove",
            1, "mousedown",
            2, "mouseup",
            3, "wheel"
    );

    /**
     * One decoded pointer event, with each field read from the array position listed in
     * EVT_KEY_TO_IDX.
     */
    record MouseEventData(
            int clientX,
            int clientY,
            int offsetX,
            int offsetY,
            int button,
            int detail,
            int deltaY,
            boolean altKey,
            boolean ctrlKey,
            boolean metaKey,
            boolean shiftKey
    ) {
        /**
         * Index 0 holds the type code, so the fields start at 1; the highest index is 11, so a
         * complete event array has at least 12 entries.
         */
        private static final Map<String,Integer> EVT_KEY_TO_IDX = new HashMap<>();
        static {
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
        }

        /**
         * Unknown keys give false, so only the four modifier keys can add to the mask.
         */
        boolean getBoolean(String key) {
            return switch (key) {
                case "event.altKey" -> altKey;
                case "event.ctrlKey" -> ctrlKey;
                case "event.metaKey" -> metaKey;
                case "event.shiftKey" -> shiftKey;
                default -> false;
            };
        }

        /**
         * ORs together the AWT masks of the pressed modifiers; with ctrl and shift set it gives
         * CTRL_DOWN_MASK | SHIFT_DOWN_MASK, and with none set it gives 0.
         */
        int getModifierMask() {
            return MODIFIER_MASK.entrySet()
                    .stream()
                    .filter(entry -> getBoolean(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .reduce(0, (acc, mask) -> acc | mask);
        }

        /**
         * A null or short array gives false, so the caller skips it and from() never indexes past
         * the end; with a highest index of 11, length 12 passes and length 11 fails.
         */
        static boolean isComplete(int[] data) {
            if (data == null) {
                return false;
            }
            int maxIdx = EVT_KEY_TO_IDX.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            return data.length > maxIdx;
        }

        /**
         * Callers check isComplete first. Booleans count as true only when the entry is exactly 1.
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
                data[EVT_KEY_TO_IDX.get("event.shiftKey")] == 1
            );
        }
    }

    /**
     * Shared by the batched pointer path and the key path to turn browser modifier flags into AWT
     * extended modifier masks.
     */
    private static final Map<String, Integer> MODIFIER_MASK = Map.of(
            "event.altKey", InputEvent.ALT_DOWN_MASK,
            "event.ctrlKey", InputEvent.CTRL_DOWN_MASK,
            "event.metaKey", InputEvent.META_DOWN_MASK,
            "event.shiftKey", InputEvent.SHIFT_DOWN_MASK
    );

    private static final int VAADIN_LEFT_MOUSE_BUTTON = 0;
    private static final int VAADIN_MIDDLE_MOUSE_BUTTON = 1;
    private static final int VAADIN_RIGHT_MOUSE_BUTTON = 2;
    /**
     * Browser button numbers 0, 1 and 2 map to AWT BUTTON1, BUTTON2 and BUTTON3.
     */
    private static final Map<Integer, Integer> VAADIN_TO_SWING_MOUSE_BTN = Map.of(
            VAADIN_LEFT_MOUSE_BUTTON, MouseEvent.BUTTON1,
            VAADIN_MIDDLE_MOUSE_BUTTON, MouseEvent.BUTTON2,
            VAADIN_RIGHT_MOUSE_BUTTON, MouseEvent.BUTTON3
    );

    /**
     * Mouse move, wheel and key handlers cast this to Window, and clicks are dispatched to it
     * directly.
     */
    private final Component component;
    private final UI ui;

    /**
     * The component under the pointer when a drag started. It is set and cleared inside tasks
     * running on the Swing event thread, and null means no drag has started.
     */
    private Component dragSource;

    /**
     * Set by a batched mousedown, and cleared by mouseup and by a right click.
     */
    private boolean mouseDown;
    /**
     * Set by a move while the button is down and read by the next click, which then ends the drag
     * instead of clicking.
     */
    private boolean mouseDrag;
    /**
     * Last pointer position in page coordinates, followed by canvas offsets, updated by clicks,
     * right clicks and non-drag moves.
     */
    private int latestClickX;
    private int latestClickY;
    private int latestClickOffsetX;
    private int latestClickOffsetY;
    /**
     * Read and cleared once through getAndSetInitialRender.
     */
    private boolean initialRender;

    /**
     * Volatile because both Swing-thread tasks and the window-manager listener write it; it keeps
     * the same cursor from being sent again.
     */
    private volatile int lastSentCursorType = Cursor.DEFAULT_CURSOR;
    /**
     * Compared with the component under the pointer to decide between exit/enter pairs and plain
     * moves.
     */
    private Component lastHoveredComponent;
    private final List<SwingBridgeTooltipClosedListener> tooltipClosedListeners = new ArrayList<>();
    /**
     * Every input handler runs from this queue on the consumer thread, so browser input keeps its
     * order.
     */
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread consumer;
    /**
     * Cleared on detach so the consumer loop ends.
     */
    private volatile boolean running = true;

    /**
     * The canvas takes the component's size at construction. Setting draggable to false turns off
     * native browser dragging, and tabindex 0 makes the element focusable so it receives key
     * events. The consumer thread starts only after all listeners are registered.
     */
    public SwingBridgeCanvas(Component component, UI ui, boolean initialRender) {
		super(component.getWidth(), component.getHeight());
        this.component = component;
        this.ui = ui;
        this.initialRender = initialRender;
        getElement().setAttribute("draggable", "false");
		getElement().setAttribute("tabindex", "0");
        getElement().executeJs("window.VaadinSwingBridge.initMouseBatchedEvents($0, {});", getElement());
        addClickListener();
		addRightClickListener();
		addKeyListeners();
        registerCursorChangeListener();
        this.consumer = Thread.ofVirtual()
                .name("swing-bridge-canvas-consumer")
                .start(this::consumeQueue);
    }

    /**
     * take() blocks until a task arrives. A failing task is logged at debug level and the loop
     * goes on. An interrupt while still running is ignored, and after detach the method returns,
     * dropping any tasks left in the queue.
     */
    private void consumeQueue() {
        while (running) {
            try {
                Runnable task = queue.take();
                try {
                    task.run();
                } catch (Throwable t) {
                    LOG.debug("Error while processing queued events", t);
                }
            } catch (InterruptedException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /**
     * running is cleared before the interrupt, so the consumer's catch block sees false and
     * returns instead of waiting again.
     */
    @Override
    protected void onDetach(DetachEvent detachEvent) {
        this.running = false;
        this.consumer.interrupt();
        unregisterCursorChangeListener();
        super.onDetach(detachEvent);
    }

    /**
     * Called by the browser script with an array of events, each an int array. They are processed
     * on the consumer thread in the same queue as click and key events, so all input keeps arrival
     * order.
     */
    @ClientCallable
    private void onBatchedPointerInput(int[][] batch) {
            queue.offer(() -> processBatchedPointerInput(batch));
    }

    /**
     * Incomplete arrays and unknown type codes are skipped one at a time. For example,
     * [1,300,200,40,60,0,1,0,0,0,0,0] is a mousedown at canvas offset (40,60) with the left button
     * and no modifiers.
     */
    private void processBatchedPointerInput(int[][] batch) {
        if (batch == null) {
            return;
        }
        for (int[] evt : batch) {
            if (!MouseEventData.isComplete(evt)) {
                continue;
            }
            String type = MOUSE_EVT_NUM_TO_NAME.get(evt[0]);
            if (type == null) {
                continue;
            }
            MouseEventData evtData = MouseEventData.from(evt);
            switch (type) {
                case "mousedown" -> handleMouseDown(evtData);
                case "mouseup" -> handleMouseUp(evtData);
                case "mousemove" -> handleMouseMove(evtData);
                case "wheel" -> handleMouseWheel(evtData);
            }
        }
    }

    /**
     * Only state is recorded here: a drag start is dispatched by the first move, and a click by
     * the click listener.
     */
    private void handleMouseDown(MouseEventData e) {
       mouseDown = true;
       mouseDrag = false;
    }

    /**
     * mouseDrag is left set so that the click event following the release can finish the drag.
     */
    private void handleMouseUp(MouseEventData e) {
       mouseDown = false;
    }

    /**
     * The whole frame is drawn at the canvas origin.
     */
    public void updateImage(byte[] imageData) {
        String b64 = Base64.getEncoder().encodeToString(imageData);
        getContext().drawImage("data:image/png;base64," + b64, 0, 0);
    }

    /**
     * Draws a partial frame into the given region, scaled to width and height.
     */
    public void updateImage(byte[] imageData, int x, int y, int width, int height) {
        String b64 = Base64.getEncoder().encodeToString(imageData);
        getContext().drawImage("data:image/png;base64," + b64, x, y, width, height);
    }

    /**
     * detail carries the browser click count, which is passed to Swing as the click count.
     */
    private void addClickListener() {
		getElement().addEventListener("click", (DomEventListener & Serializable) this::scheduleMouseClick)
            .addEventData("event.button")
			.addEventData("event.detail")
			.addEventData("event.offsetX")
			.addEventData("event.offsetY")
			.addEventData("event.clientX")
			.addEventData("event.clientY");
    }

    /**
     * The DomEvent is captured and read later on the consumer thread.
     */
    private void scheduleMouseClick(DomEvent clickEvent) {
        queue.offer(() -> handleMouseClick(clickEvent));
        LOG.debug("Scheduling mouse click");
    }

    /**
     * Stores the positions, then either ends a drag or dispatches a click, depending on mouseDrag.
     */
    private void handleMouseClick(DomEvent clickEvent) {
        JsonNode eventData = clickEvent.getEventData();
        int clientX = getInt(eventData, "event.clientX");
        int clientY = getInt(eventData, "event.clientY");
        latestClickX = clientX;
        latestClickY = clientY;
        int relativeX = getInt(eventData, "event.offsetX");
        int relativeY = getInt(eventData, "event.offsetY");
        latestClickOffsetX = relativeX;
        latestClickOffsetY = relativeY;
        int mouseBtn = getInt(eventData, "event.button");
        int button = VAADIN_TO_SWING_MOUSE_BTN.get(mouseBtn);
        // The flag is copied before it is reset, because the lambda below runs later on the Swing
        // thread.
        boolean dragEnded = mouseDrag;
        mouseDrag = false;
        runInComponentAppContext(() -> {
            if (dragEnded) {
                // Converts window coordinates to dragSource coordinates; for a dragSource at
                // (20,30) inside the window, (100,80) becomes (80,50).
                Point p = SwingUtilities.convertPoint(component, relativeX, relativeY, dragSource);
                SwingBridgeRobot.dispatchMouseDragEnd(dragSource, p.x, p.y, button, 0);
                dragSource = null;
            } else {
                int clickCount = getInt(eventData, "event.detail");
                SwingBridgeRobot.dispatchMouseClick(component, relativeX, relativeY, clickCount, button);
            }
        });
    }

    /**
     * While the button is down a move drives a drag; otherwise it drives hover tracking and cursor
     * updates.
     */
    private void handleMouseMove(MouseEventData event) {
        if (mouseDown) {
            mouseDrag = true;
            int x = event.offsetX;
            int y = event.offsetY;
            int button = event.button;
            int modifier = event.getModifierMask();
            runInComponentAppContext(() -> {
                // The first drag move picks the deepest component at the point and sends a drag
                // start. If no component is there, nothing is sent and the next move tries again.
                if (dragSource == null) {
                    dragSource = ((Window) component).findComponentAt(x, y);
                    if (dragSource == null) {
                        return;
                    }
                    Point p = SwingUtilities.convertPoint(component, x, y, dragSource);
                    SwingBridgeRobot.dispatchMouseDragStart(dragSource, p.x, p.y, VAADIN_TO_SWING_MOUSE_BTN.get(button), modifier);
                } else {
                    Point p = SwingUtilities.convertPoint(component, x, y, dragSource);
                    SwingBridgeRobot.dispatchMouseDragTo(dragSource, p.x, p.y, VAADIN_TO_SWING_MOUSE_BTN.get(button), modifier);
                }
                updateCursorIfChanged(dragSource);
            });
        } else {
            // The hover branch resets mouseDrag, so a later click is treated as a click.
            mouseDrag = false;
            int x = event.offsetX;
            int y = event.offsetY;
            runInComponentAppContext(() -> {
                Component hoveredComponent = ((Window) component).findComponentAt(x, y);
                // When the component under the pointer changes, the old one gets an exit and
                // tooltip listeners are told, then the new one gets an enter; otherwise the same
                // component gets a move. Failures are printed, so the cursor update still runs.
                if (hoveredComponent != lastHoveredComponent) {
                    if (lastHoveredComponent != null) {
                        try {
                            Point p = SwingUtilities.convertPoint(component, x, y, lastHoveredComponent);
                            SwingBridgeRobot.dispatchMouseExited(lastHoveredComponent, p.x, p.y);
                        } catch (Throwable t) {
                            System.err.println(t.getMessage());
                        }
                        fireTooltipClosedEvent();
                    }
                    lastHoveredComponent = hoveredComponent;
                    try {
                        Point p = SwingUtilities.convertPoint(component, x, y, lastHoveredComponent);
                        SwingBridgeRobot.dispatchMouseEntered(hoveredComponent, p.x, p.y);
                    } catch (Throwable t) {
                        System.err.println(t.getMessage());
                    }
                } else {
                    try {
                        Point p = SwingUtilities.convertPoint(component, x, y, lastHoveredComponent);
                        SwingBridgeRobot.dispatchMouseMoved(lastHoveredComponent, p.x, p.y);
                    } catch (Throwable t) {
                        System.err.println(t.getMessage());
                    }
                }
                updateCursorIfChanged(hoveredComponent);
            });
            // These are updated here on the consumer thread, not inside the Swing task.
            latestClickX = event.clientX;
            latestClickY = event.clientY;
            latestClickOffsetX = x;
            latestClickOffsetY = y;
        }
    }

    /**
     * Wheel events go to the window at canvas offsets with the raw deltaY and modifiers, whatever
     * the drag state.
     */
    private void handleMouseWheel(MouseEventData event) {
        int x = event.offsetX;
        int y = event.offsetY;
        int deltaY = event.deltaY;
        int modifier = event.getModifierMask();
        runInComponentAppContext(() -> SwingBridgeRobot.dispatchMouseWheel(((Window) component), x, y, deltaY, modifier));
    }


	/**
	 * Each key event type is registered twice: non-Tab keys keep browser default handling, while
	 * Tab has its default and propagation stopped so the browser does not move focus off the
	 * canvas and the key reaches Swing.
	 */
	private void addKeyListeners() {
		addKeyListener("keydown", (DomEventListener & Serializable)this::scheduleKeyDown, "event.key !== 'Tab'", false);
		addKeyListener("keydown", (DomEventListener & Serializable)this::scheduleKeyDown, "event.key === 'Tab'", true);
		addKeyListener("keypress", (DomEventListener & Serializable)this::scheduleKeyPress, "event.key !== 'Tab'", false);
		addKeyListener("keypress", (DomEventListener & Serializable)this::scheduleKeyPress, "event.key === 'Tab'", true);
		addKeyListener("keyup", (DomEventListener & Serializable)this::scheduleKeyUp, "event.key !== 'Tab'", false);
		addKeyListener("keyup", (DomEventListener & Serializable)this::scheduleKeyUp, "event.key === 'Tab'", true);
    }

    private void scheduleKeyDown(DomEvent event) {
        queue.offer(() -> handleKeyDown(event));
        LOG.debug("Scheduling key down");
    }

    /**
     * keydown becomes a Swing key press, keypress a key typed and keyup a key released, each with
     * the event.key string and the modifier mask.
     */
    private void handleKeyDown(DomEvent event) {
        int modifiersMask = extractKeyModifiersMask(event);
        runInComponentAppContext(() -> SwingBridgeRobot.dispatchKeyPressed(((Window)component), getStr(event.getEventData(),"event.key"), modifiersMask));
    }

    private void scheduleKeyPress(DomEvent event) {
        queue.offer(() -> handleKeyPress(event));
        LOG.debug("Scheduling key press");
    }

    private void handleKeyPress(DomEvent event) {
        int modifiersMask = extractKeyModifiersMask(event);
        runInComponentAppContext(() -> SwingBridgeRobot.dispatchKeyTyped(((Window)component), getStr(event.getEventData(),"event.key"), modifiersMask));
    }

    private void scheduleKeyUp(DomEvent event) {
        queue.offer(() -> handleKeyUp(event));
        LOG.debug("Scheduling key up");
    }

    private void handleKeyUp(DomEvent event) {
        int modifiersMask = extractKeyModifiersMask(event);
        runInComponentAppContext(() -> SwingBridgeRobot.dispatchKeyReleased(((Window)component), getStr(event.getEventData(),"event.key"), modifiersMask));
    }

	/**
	 * The filter is a client-side expression, so only matching events reach the server; a null
	 * filter lets every event through.
	 */
	private void addKeyListener(String eventType, DomEventListener eventHandler, String filterLogic,
			boolean preventDefault) {
		DomListenerRegistration eventRegistration = getElement().addEventListener(eventType, eventHandler)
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

    /**
     * Same mask as getModifierMask, but read from JSON through getBool; for example
     * {"event.altKey":true} gives ALT_DOWN_MASK.
     */
    private int extractKeyModifiersMask(DomEvent event) {
        JsonNode eventData = event.getEventData();
        return MODIFIER_MASK.entrySet()
                .stream()
                .filter(entry -> getBool(eventData, entry.getKey()))
                .map(Map.Entry::getValue)
                .reduce(0, (acc, mask) -> acc | mask);
    }

	/**
	 * preventDefault stops the browser's own context menu so the Swing popup can be shown instead.
	 */
	private void addRightClickListener() {
		getElement().addEventListener("contextmenu", (DomEventListener & Serializable)this::scheduleRightClick)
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

    /**
     * mouseDown is cleared so that moves after a right click are handled as hover, not drag.
     */
    private void handleRightClick(DomEvent event) {
        mouseDown = false;
        JsonNode eventData = event.getEventData();
        int clientX = getInt(eventData, "event.clientX");
        int clientY = getInt(eventData, "event.clientY");
        latestClickX = clientX;
        latestClickY = clientY;
        int x = getInt(eventData, "event.offsetX");
        int y = getInt(eventData, "event.offsetY");
        latestClickOffsetX = x;
        latestClickOffsetY = y;
        // Sent as a single BUTTON3 click that is allowed to open a popup.
        runInComponentAppContext(() -> SwingBridgeRobot.dispatchMouseClickAllowPopup(component, x, y, 1, MouseEvent.BUTTON3));
    }

    /**
     * Only a changed cursor type is sent. This runs on the Swing thread, so the style change goes
     * through ui.access.
     */
    private void updateCursorIfChanged(Component comp) {
        if (comp == null || comp.getCursor() == null) {
            return;
        }
        final int cursorType = comp.getCursor().getType();
        if (cursorType != lastSentCursorType) {
            lastSentCursorType = cursorType;
            final String cssCursor = CursorMapper.toCss(cursorType);
            ui.access((Command & Serializable) () -> getElement().getStyle().set("cursor", cssCursor));
        }
    }

    /**
     * Register a listener for hover-based cursor changes, so the DOM cursor updates
     * even when no mouse interaction is happening.
     */
    private void registerCursorChangeListener() {
        // The session id is the name of the component's thread group, and the listener applies the
        // same check against the last sent cursor.
        if (component instanceof Window window) {
            SwingBridgeToolkit.targetThreadGroup(component).ifPresent(tg -> {
                String sessionId = tg.getName();
                SwingBridgeWindowManager.getInstance(sessionId)
                        .addCursorChangeListener(window, cursorType -> {
                            if (cursorType != lastSentCursorType) {
                                lastSentCursorType = cursorType;
                                String cssCursor = CursorMapper.toCss(cursorType);
                                ui.access((Command & Serializable) () ->
                                        getElement().getStyle().set("cursor", cssCursor));
                            }
                        });
            });
        }
    }

    /**
     * Uses the same session lookup as registration; with no thread group found, nothing is
     * removed.
     */
    private void unregisterCursorChangeListener() {
        if (component instanceof Window window) {
            SwingBridgeToolkit.targetThreadGroup(component).ifPresent(tg -> {
                String sessionId = tg.getName();
                SwingBridgeWindowManager.getInstance(sessionId).removeCursorChangeListener(window);
            });
        }
    }

    /**
     * Runs the task on a new thread in the component's thread group, so invokeLater targets that
     * group's event queue, and waits for that thread so tasks are posted in call order. With no
     * thread group found, the task is silently dropped.
     */
    private void runInComponentAppContext(Runnable runnable) {
        SwingBridgeToolkit.targetThreadGroup(component).ifPresent(targetThreadGroup -> {
            Thread poster = new Thread(
                    targetThreadGroup,
                    () -> SwingUtilities.invokeLater(runnable)
            );
            poster.start();
            try {
                // join waits only until invokeLater has posted the task, not until it has run.
                // Restoring the interrupt flag makes the consumer's next take() throw, and the
                // loop exits if running is false.
                poster.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    public Component getComponent() {
        return component;
    }
	/**
	 * Page (client) coordinates of the last click, right click or hover move.
	 */
	public Point getLatestClickPoint() {
		return new Point(latestClickX, latestClickY);
	}
	/**
	 * Canvas-relative offsets for the same event.
	 */
	public Point getLatestClickOffsetPoint() {
		return new Point(latestClickOffsetX, latestClickOffsetY);
	}

    /**
     * Adding a listener that is already registered does nothing. The returned registration removes
     * it.
     */
    public Registration addTooltipClosedListener(SwingBridgeTooltipClosedListener l) {
        Objects.requireNonNull(l);
        if (!tooltipClosedListeners.contains(l)) {
            tooltipClosedListeners.add(l);
        }
		return (Registration & Serializable) () -> {
			tooltipClosedListeners.remove(l);
		};
	}

    /**
     * Called from the hover branch on the Swing thread; each listener gets its own event holding
     * the UI.
     */
    protected void fireTooltipClosedEvent() {
        tooltipClosedListeners.forEach(l -> l.tooltipClosed(new SwingBridgeTooltipClosedListener.TooltipClosedEvent(ui)));
    }

    /**
     * Returns true only on the first call when the canvas was built with initialRender true; every
     * later call returns false.
     */
    public synchronized boolean getAndSetInitialRender() {
        boolean state = initialRender;
        if (initialRender) {
            initialRender = false;
        }
        return state;
    }

    /**
     * Converts loosely: 12.7 gives 12, "42" gives 42, true gives 1, and a missing key, null or
     * unparsable text gives 0.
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
            return (int) n.doubleValue();
        }
        if (n.isBoolean()) {
            return n.booleanValue() ? 1 : 0;
        }
        if (n.isString()) {
            try {
                return Integer.parseInt(n.asString());
            } catch (NumberFormatException ignore) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Numbers count as true when nonzero, and strings go through Boolean.parseBoolean, so "TRUE"
     * gives true and "1" gives false.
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
            return n.intValue() != 0;
        }
        if (n.isString()) {
            return Boolean.parseBoolean(n.asString());
        }
        return false;
    }

    /**
     * A missing or null value gives null; other node types go through asString with null as the
     * fallback.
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
