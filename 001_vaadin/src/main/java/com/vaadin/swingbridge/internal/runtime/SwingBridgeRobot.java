/*
 * Turns browser-style input (DOM wheel deltas, mouse coordinates and key names) into AWT mouse,
 * wheel and key events and delivers them to Swing components. Most events go straight to the
 * target through Component.dispatchEvent on the calling thread. Window enter and exit events are
 * instead queued on the system event queue. Key events go to the component chosen by keyTarget,
 * which falls back from the focus owner to the window itself. Wheel deltas pass through
 * computeWheelScroll, and the caller must feed each call's carryLines into the next call of the
 * same gesture.
 */
package com.vaadin.swingbridge.internal.runtime;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class SwingBridgeRobot {
    /**
     * Values of the DOM WheelEvent deltaMode field, compared against the deltaMode argument of
     * computeWheelScroll.
     */
    private static final int DOM_DELTA_PIXEL = 0, DOM_DELTA_LINE = 1, DOM_DELTA_PAGE = 2;

    /** Pixels per wheel line for pixel-mode deltas; overridable via a system property. */
    static final double PIXELS_PER_LINE = parsePixelsPerLine(
            System.getProperty("swingbridge.wheel.pixelsPerLine"));

    private static final int SCROLL_AMOUNT = 1; // scroll amount carried by each MouseWheelEvent

    /**
     * Falls back to 40.0 for null, blank, unparseable, zero or negative input, so " 20 " gives
     * 20.0 while "-5" and "abc" give 40.0; "NaN" also gives 40.0 because NaN > 0 is false.
     */
    static double parsePixelsPerLine(String value) {
        if (value == null || value.isBlank()) {
            return 40.0;
        }
        try {
            double parsed = Double.parseDouble(value.trim());
            return parsed > 0 ? parsed : 40.0;
        } catch (NumberFormatException e) {
            return 40.0;
        }
    }

    /** Result of translating a DOM wheel delta into Swing equivalents. */
    public record WheelScroll(int scrollType, int wheelRotation, double preciseWheelRotation, int scrollAmount,
            double carryLines) {
    }

    /**
     * Computes a {@link WheelScroll} from a DOM wheel delta.
     *
     * @param delta        raw wheel delta.
     * @param deltaMode    {@code 0} = {@code DOM_DELTA_PIXEL} , {@code 1} =
     *                     {@code DOM_DELTA_LINE} , {@code 2} = {@code DOM_DELTA_PAGE}
     *                     .
     * @param carriedLines previous {@code carryLines} in; pass {@code 0} for the
     *                     first event of a gesture.
     */
    public static WheelScroll computeWheelScroll(double delta, int deltaMode, double carriedLines) {
        int scrollType;
        double lines;
        if (deltaMode == DOM_DELTA_LINE) {
            scrollType = MouseWheelEvent.WHEEL_UNIT_SCROLL;
            lines = delta;
        } else if (deltaMode == DOM_DELTA_PAGE) {
            scrollType = MouseWheelEvent.WHEEL_BLOCK_SCROLL;
            lines = delta; // pages are scrolled as blocks
        } else {
            scrollType = MouseWheelEvent.WHEEL_UNIT_SCROLL;
            lines = delta / PIXELS_PER_LINE; // fractional accumulates; sign preserved
        }
        double notches = carriedLines + lines;
        int steps = (int) notches; // cast truncates toward zero for negatives too
        // The carry keeps the sign of notches and its magnitude stays below 1, so small deltas
        // build up until a whole notch is reached.
        double carry = notches - steps;
        // preciseWheelRotation receives only this event's lines and leaves out the carry, while
        // wheelRotation includes it.
        return new WheelScroll(scrollType, steps, lines, SCROLL_AMOUNT, carry);
    }

    /**
     * Sends press, release and click in that order, with the popup-trigger flag set on all three,
     * so a listener that checks isPopupTrigger on any of them will react. Only the press carries
     * the button's mask.
     */
    public static void dispatchMouseClickAllowPopup(Component source, int x, int y, int clickCount, int button,
            int heldModifiersMask) {
        postButtonEvent(source, MouseEvent.MOUSE_PRESSED, x, y, button, heldModifiersMask, clickCount, true);
        postButtonEvent(source, MouseEvent.MOUSE_RELEASED, x, y, button, heldModifiersMask, clickCount, true);
        postButtonEvent(source, MouseEvent.MOUSE_CLICKED, x, y, button, heldModifiersMask, clickCount, true);
    }

    public static void dispatchMousePressed(Component target, int x, int y, int button, int keyModifiersMask, int clickCount) {
        postButtonEvent(target, MouseEvent.MOUSE_PRESSED, x, y, button, keyModifiersMask, clickCount, false);
    }

    public static void dispatchMouseReleased(Component target, int x, int y, int button, int keyModifiersMask, int clickCount) {
        postButtonEvent(target, MouseEvent.MOUSE_RELEASED, x, y, button, keyModifiersMask, clickCount, false);
    }

    public static void dispatchMouseClicked(Component target, int x, int y, int button, int keyModifiersMask, int clickCount) {
        postButtonEvent(target, MouseEvent.MOUSE_CLICKED, x, y, button, keyModifiersMask, clickCount, false);
    }

    private static void postButtonEvent(Component target, int id, int x, int y, int button, int heldModifiersMask,
            int clickCount, boolean popupTrigger) {
        // A null target is dropped silently.
        if (target == null) {
            return;
        }
        // Only MOUSE_PRESSED gets the button's down mask. Release and click carry just the held
        // modifiers, so button 1 pressed with Shift gives BUTTON1_DOWN_MASK | SHIFT_DOWN_MASK, and
        // its release gives SHIFT_DOWN_MASK alone.
        int buttonMask = id == MouseEvent.MOUSE_PRESSED ? InputEvent.getMaskForButton(button) : 0;
        int modifiers = buttonMask | heldModifiersMask;
        MouseEvent event = new MouseEvent(target, id, System.currentTimeMillis(), modifiers, x, y, clickCount,
                popupTrigger, button);
        postEvent(event, target);
    }

    public static void dispatchMouseDragTo(Component dragSource, int x, int y, int button, int keyModifiersMask) {
        if (dragSource == null) {
            return;
        }
        // During a drag the button is held down, so its mask is always present. The event itself
        // has NOBUTTON and a click count of 0.
        int modifiers = InputEvent.getMaskForButton(button) | keyModifiersMask;
        MouseEvent mouseDragged = new MouseEvent(dragSource, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                modifiers, x, y, 0, false, MouseEvent.NOBUTTON);
        // Drag events are delivered to the press-source; do not retarget via findComponentAt.
        postEvent(mouseDragged, dragSource);
    }

    /**
     * Enter, move and exit events carry no modifiers and a click count of 0, and they use the
     * coordinates exactly as given.
     */
    public static void dispatchMouseEntered(Component component, int x, int y) {
        if (component == null) {
            return;
        }
        MouseEvent enter = new MouseEvent(component, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, x, y,
                0, false);
        postEvent(enter, component);
    }

    public static void dispatchMouseMoved(Component component, int x, int y) {
        if (component == null) {
            return;
        }
        MouseEvent move = new MouseEvent(component, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y,
                0, false);
        postEvent(move, component);
    }

    public static void dispatchMouseExited(Component component, int x, int y) {
        if (component == null) {
            return;
        }
        MouseEvent exit = new MouseEvent(component, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, x, y,
                0, false);
        postEvent(exit, component);
    }

    /**
     * Unlike dispatchMouseEntered, this queues the event rather than dispatching it, so it is
     * handled later on the event dispatch thread, after this method has returned.
     */
    public static void postWindowMouseEntered(Window window, int x, int y) {
        if (window == null) {
            return;
        }
        MouseEvent enter = new MouseEvent(window, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, x, y,
                0, false);
        postToSystemQueue(enter);
    }

    public static void postWindowMouseExited(Window window, int x, int y) {
        if (window == null) {
            return;
        }
        MouseEvent exit = new MouseEvent(window, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, x, y,
                0, false);
        postToSystemQueue(exit);
    }

    /**
     * Queued events have their source set to the window, not to a child component.
     */
    private static void postToSystemQueue(AWTEvent e) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }

    public static void dispatchMouseWheel(Window w, int x, int y, WheelScroll scroll, int modifiersMask) {
        // The deepest visible component at the window-relative point receives the wheel event. If
        // the point lies outside the window, nothing is found, and the event is logged and
        // dropped.
        Component source = w.findComponentAt(x, y);
        if (source == null) {
            System.out.printf("No Component at [%d , %d] %n", x, y);
            return;
        }
        // The event location is relative to the source; the absolute location stays the window's.
        Point p = SwingUtilities.convertPoint(w, x, y, source);
        // Example: with window point (100, 50) and a source at (80, 40) inside the window, p is
        // (20, 10).
        MouseWheelEvent event = new MouseWheelEvent(source, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                modifiersMask, p.x, p.y, x, y, 0, false, scroll.scrollType(), scroll.scrollAmount(),
                scroll.wheelRotation(), scroll.preciseWheelRotation());
        postEvent(event, source);
    }

    /**
     * The component that receives KeyEvents for window {@code w}:
     *
     * <ol>
     * <li>{@code w}'s current focus owner, if any;</li>
     * <li>else {@code w}'s most-recent focus owner, unless that is {@code w}
     * itself;</li>
     * <li>else {@code w}'s initial component ({@code initialComponent});</li>
     * <li>else {@code w} itself.</li>
     * </ol>
     */
    static Component keyTarget(Window w) {
        Component focusOwner = w.getFocusOwner();
        if (focusOwner != null) {
            return focusOwner;
        }
        // Fall back to the focus the window remembers from its last activation.
        Component mostRecent = w.getMostRecentFocusOwner();
        // When the remembered owner is the window itself, it is skipped, so the focus policy's
        // default component can be tried first.
        if (mostRecent != null && mostRecent != w) {
            return mostRecent;
        }
        Component initial = initialComponent(w);
        return initial != null ? initial : w;
    }

    /**
     * {@code w}'s initial component via its {@link FocusTraversalPolicy} —
     * {@code policy.getDefaultComponent(root)}, where {@code root} is the window's
     * root pane for a {@link RootPaneContainer} and the window itself for a plain
     * {@link Window}. Returns {@code null} for a policy-less window or when the
     * policy yields the window itself.
     */
    static Component initialComponent(Window w) {
        FocusTraversalPolicy policy = w.getFocusTraversalPolicy();
        if (policy == null) {
            return null;
        }
        Container cycleRoot = w;
        if (w instanceof RootPaneContainer rpc && rpc.getRootPane() != null) {
            cycleRoot = rpc.getRootPane();
        }
        // The policy may return null here, and keyTarget then falls back to the window.
        Component initial = policy.getDefaultComponent(cycleRoot);
        return initial != w ? initial : null;
    }

    /**
     * The target is looked up again on every call, so if focus moves between a press and its
     * release, the two can reach different components. An unknown key name is still dispatched,
     * with VK_UNDEFINED as its key code.
     */
    public static void dispatchKeyPressed(Window w, String key, int modifiersMask) {
        int keyCode = getKeyCode(key);
        Component source = keyTarget(w);
        KeyEvent ke = new KeyEvent(source, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiersMask, keyCode,
                KeyEvent.CHAR_UNDEFINED);
        postEvent(ke, source);
    }

    public static void dispatchKeyTyped(Window w, String key, int modifiersMask) {
        Character ch;
        // Only single characters and a few names, compared case-insensitively, produce a
        // character. For example, "Enter" gives '\n', while "ArrowLeft", null or an empty string
        // return without sending any event.
        if (key == null) {
            ch = null;
        } else if (key.length() == 1) {
            ch = key.charAt(0);
        } else {
            ch = switch (key.toLowerCase()) {
                case "enter", "return" -> '\n';
                case "tab" -> '\t';
                case "backspace" -> (char) 8;
                case "escape", "esc" -> (char) 27;
                case "space", "spacebar" -> ' ';
                default -> null;
            };
        }
        if (ch == null) {
            return;
        }
        Component source = keyTarget(w);
        // modifiersMask is carried as-is (no CTRL/META filtering in KEY_TYPED).
        KeyEvent ke = new KeyEvent(source, KeyEvent.KEY_TYPED, System.currentTimeMillis(), modifiersMask, 0, ch);
        postEvent(ke, source);
    }

    public static void dispatchKeyReleased(Window w, String key, int modifiersMask) {
        int keyCode = getKeyCode(key);
        Component source = keyTarget(w);
        KeyEvent ke = new KeyEvent(source, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiersMask, keyCode,
                KeyEvent.CHAR_UNDEFINED);
        postEvent(ke, source);
    }

    /**
     * Resizing happens on the caller's thread; validate then lays out the children at the new
     * size, and repaint schedules a redraw.
     */
    public static void dispatchWindowResized(Window win, int newWidth, int newHeight) {
        win.setSize(newWidth, newHeight);
        win.validate();
        win.repaint();
    }

    /**
     * Despite its name, this delivers the event synchronously, so all listeners have run before it
     * returns.
     */
    private static void postEvent(AWTEvent e, Component c) {
        c.dispatchEvent(e);

    }

    /**
     * A single character is mapped with getExtendedKeyCodeForChar, so "a" gives VK_A. Longer names
     * are looked up in KEY_CODE_MAP, and that lookup is case-sensitive, so "enter" gives
     * VK_UNDEFINED while "Enter" gives VK_ENTER.
     */
    private static int getKeyCode(String key) {
        if (key == null || key.isEmpty()) {
            return KeyEvent.VK_UNDEFINED;
        }
        if (key.length() == 1) {
            int kc = KeyEvent.getExtendedKeyCodeForChar(key.charAt(0));
            return kc;
        } else {
            return KEY_CODE_MAP.getOrDefault(key, KeyEvent.VK_UNDEFINED);
        }
    }

    /**
     * Filled once in the static initializer and only read after that. Its keys follow DOM
     * KeyboardEvent.key names.
     */
    private static final Map<String, Integer> KEY_CODE_MAP = new HashMap<>();
    static {
        KEY_CODE_MAP.put("Backspace", KeyEvent.VK_BACK_SPACE);
        KEY_CODE_MAP.put("Delete",    KeyEvent.VK_DELETE);
        KEY_CODE_MAP.put("Tab",       KeyEvent.VK_TAB);
        KEY_CODE_MAP.put("Enter",     KeyEvent.VK_ENTER);
        KEY_CODE_MAP.put("ArrowLeft", KeyEvent.VK_LEFT);
        KEY_CODE_MAP.put("ArrowRight", KeyEvent.VK_RIGHT);
        KEY_CODE_MAP.put("ArrowUp",   KeyEvent.VK_UP);
        KEY_CODE_MAP.put("ArrowDown", KeyEvent.VK_DOWN);
        KEY_CODE_MAP.put("End",       KeyEvent.VK_END);
        KEY_CODE_MAP.put("Home",      KeyEvent.VK_HOME);
        KEY_CODE_MAP.put("PageDown",  KeyEvent.VK_PAGE_DOWN);
        KEY_CODE_MAP.put("PageUp",    KeyEvent.VK_PAGE_UP);
        KEY_CODE_MAP.put("Escape",    KeyEvent.VK_ESCAPE);
        KEY_CODE_MAP.put("F1",        KeyEvent.VK_F1);
        KEY_CODE_MAP.put("F2",        KeyEvent.VK_F2);
        KEY_CODE_MAP.put("F3",        KeyEvent.VK_F3);
        KEY_CODE_MAP.put("F4",        KeyEvent.VK_F4);
        KEY_CODE_MAP.put("F5",        KeyEvent.VK_F5);
        KEY_CODE_MAP.put("F6",        KeyEvent.VK_F6);
        KEY_CODE_MAP.put("F7",        KeyEvent.VK_F7);
        KEY_CODE_MAP.put("F8",        KeyEvent.VK_F8);
        KEY_CODE_MAP.put("F9",        KeyEvent.VK_F9);
        KEY_CODE_MAP.put("F10",       KeyEvent.VK_F10);
        KEY_CODE_MAP.put("F11",       KeyEvent.VK_F11);
        KEY_CODE_MAP.put("F12",       KeyEvent.VK_F12);
        KEY_CODE_MAP.put("F13",       KeyEvent.VK_F13);
        KEY_CODE_MAP.put("F14",       KeyEvent.VK_F14);
        KEY_CODE_MAP.put("F15",       KeyEvent.VK_F15);
        KEY_CODE_MAP.put("F16",       KeyEvent.VK_F16);
        KEY_CODE_MAP.put("F17",       KeyEvent.VK_F17);
        KEY_CODE_MAP.put("F18",       KeyEvent.VK_F18);
        KEY_CODE_MAP.put("F19",       KeyEvent.VK_F19);
        KEY_CODE_MAP.put("F20",       KeyEvent.VK_F20);
        KEY_CODE_MAP.put("F21",       KeyEvent.VK_F21);
        KEY_CODE_MAP.put("F22",       KeyEvent.VK_F22);
        KEY_CODE_MAP.put("F23",       KeyEvent.VK_F23);
        KEY_CODE_MAP.put("F24",       KeyEvent.VK_F24);
    }
}
