/*
 * Turns remote input into AWT events and hands each straight to its target through
 * Component.dispatchEvent, so it is processed on the calling thread before the method returns. A
 * click is sent as pressed, released and clicked with the same click count; a drag is split over
 * three calls that must come as start, any number of moves, then end, all on one component. Key
 * methods target the window's focus owner, falling back to the window, and turn key names into
 * codes through KEY_CODE_MAP. Resizing sets a preferred size that includes the window insets and
 * re-packs.
 */
package com.vaadin.modernization.swing.bridge.utility;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import javax.swing.SwingUtilities;

/**
 * Dispatches AWT events directly to given component without relying on OS level APIs and involvement of the
 * EventQueue.
 */
public class SwingBridgeRobot {

    /**
     * The button number becomes its DOWN mask, e.g. button 1 gives BUTTON1_DOWN_MASK, and
     * InputEvent.getMaskForButton throws IllegalArgumentException for a number it does not
     * support; the popup trigger flag is false on all three events.
     */
    public static void dispatchMouseClick(Component source, int xPos, int yPos, int clickCount, int button) {
        final int modifiers = createMouseEventModifier(InputEvent.getMaskForButton(button));
        MouseEvent clickEvent1 = new MouseEvent(source, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                modifiers, xPos, yPos, clickCount, false, button);
        postEvent(clickEvent1, source);
        MouseEvent clickEvent2 = new MouseEvent(source, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                modifiers, xPos, yPos, clickCount, false, button);
        postEvent(clickEvent2, source);
        MouseEvent clickEvent3 = new MouseEvent(source, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                modifiers, xPos, yPos, clickCount, false, button);
        postEvent(clickEvent3, source);
    }

    /**
     * Same sequence as dispatchMouseClick but with the popup trigger flag true on every event, so
     * listeners checking isPopupTrigger on press or release can open a popup.
     */
    public static void dispatchMouseClickAllowPopup(Component source, int xPos, int yPos, int clickCount, int button) {
        final int modifiers = createMouseEventModifier(InputEvent.getMaskForButton(button));
        MouseEvent clickEvent1 = new MouseEvent(source, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                modifiers, xPos, yPos, clickCount, true, button);
        postEvent(clickEvent1, source);
        MouseEvent clickEvent2 = new MouseEvent(source, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                modifiers, xPos, yPos, clickCount, true, button);
        postEvent(clickEvent2, source);
        MouseEvent clickEvent3 = new MouseEvent(source, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                modifiers, xPos, yPos, clickCount, true, button);
        postEvent(clickEvent3, source);
    }

    /**
     * Starts a drag with a single press of click count 1, the held button's mask ORed with the key
     * modifiers, e.g. button 1 with SHIFT_DOWN_MASK; a null source makes each of the three drag
     * calls a no-op.
     */
    public static void dispatchMouseDragStart(Component dragSource, int xPos, int yPos, int button, int keyModifiersMask) {
        if (dragSource == null) {
            return;
        }
        int modifiers = InputEvent.getMaskForButton(button) | keyModifiersMask;
        MouseEvent mousePressed = new MouseEvent(dragSource, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                modifiers, xPos, yPos, 1, false, button);
        postEvent(mousePressed, dragSource);
    }

    public static void dispatchMouseDragTo(Component dragSource, int xPos, int yPos, int button, int keyModifiersMask) {
        if (dragSource == null) {
            return;
        }
        int modifiers = InputEvent.getMaskForButton(button) | keyModifiersMask;
        // The drag event carries button 0 (NOBUTTON); the held button is known only from the DOWN
        // mask in the modifiers.
        MouseEvent mouseDragged = new MouseEvent(dragSource, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                modifiers, xPos, yPos, 0, false, 0);
        postEvent(mouseDragged, dragSource);
    }

    public static void dispatchMouseDragEnd(Component dragSource, int xPos, int yPos, int button, int keyModifiersMask) {
        if (dragSource == null) {
            return;
        }
        int modifiers = InputEvent.getMaskForButton(button) | keyModifiersMask;
        // The release ends the drag with click count 0, and no MOUSE_CLICKED follows.
        MouseEvent mouseReleased = new MouseEvent(dragSource, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                modifiers, xPos, yPos, 0, false, button);
        postEvent(mouseReleased, dragSource);
    }

    /**
     * Enter, move and exit events carry no modifiers or clicks and use x and y as given, in the
     * component's own coordinates.
     */
    public static void dispatchMouseEntered(Component component, int x, int y) {
        if (component == null) {
            return;
        }
        MouseEvent enter = new MouseEvent(component, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, x, y, 0, false);
        postEvent(enter, component);
    }

    public static void dispatchMouseMoved(Component component, int x, int y) {
        if (component == null) {
            return;
        }
        MouseEvent move = new MouseEvent(component, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false);
        postEvent(move, component);
    }

    public static void dispatchMouseExited(Component component, int x, int y) {
        if (component == null) {
            return;
        }
        MouseEvent exit = new MouseEvent(component, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, x, y, 0, false);
        postEvent(exit, component);
    }

    /**
     * ORs any number of masks together; with no arguments the result is 0.
     */
    public static int createMouseEventModifier(int... modifiers) {
        int result = 0;
        for (int m : modifiers) {
            result |= m;
        }
        return result;
    }

    /**
     * x and y are window coordinates; findComponentAt picks the deepest component there, and the
     * point is converted into that component's coordinates.
     */
    public static void dispatchMouseWheel(Window w, int x, int y, int deltaY, int modifiersMask) {
        Component source = w.findComponentAt(x, y);
        if (source == null) {
            // With no component at the point, a message goes to standard output and nothing is
            // dispatched.
            System.out.printf("No Component at [%d , %d] %n", x, y);
            return;
        }

        // Only the sign of deltaY is kept, so each call scrolls one notch: deltaY -120 gives
        // rotation -1 with scroll amount 1, and 0 gives both 0; scroll type 0 is
        // WHEEL_UNIT_SCROLL.
        int scrollStep = (int) Math.signum(deltaY);
        Point p = SwingUtilities.convertPoint(w, x, y, source);
        MouseWheelEvent event = new MouseWheelEvent(source, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), modifiersMask, p.x, p.y, 0, false, 0, Math.abs(scrollStep), scrollStep);
        postEvent(event, source);
    }

    /**
     * The key code comes from getKeyCode and the character is left undefined; keyboard focus picks
     * the target.
     */
    public static void dispatchKeyPressed(Window w, String key, int modifiersMask) {
        int keyCode = getKeyCode(key);
        Component source = Optional.ofNullable(w.getFocusOwner()).orElse(w);
        KeyEvent ke = new KeyEvent(source, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiersMask,
                keyCode, KeyEvent.CHAR_UNDEFINED);
        postEvent(ke, source);
    }

    /**
     * A one-character key is typed as it is, a few names matched case-insensitively map to control
     * or space characters, and any other key, including null or names such as "ArrowLeft", sends
     * nothing.
     */
    public static void dispatchKeyTyped(Window w, String key, int modifiersMask) {
        Character ch = null;
        if (key != null) {
            if (key.length() == 1) {
                ch = key.charAt(0);
            } else {
                switch (key.toLowerCase()) {
                    case "backspace":
                        ch = '\b';
                        break;
                    case "tab":
                        ch = '\t';
                        break;
                    case "enter":
                    case "return":
                        ch = '\n';
                        break;
                    case "escape":
                    case "esc":
                        // Escape uses the VK_ESCAPE code as its character.
                        ch = (char) KeyEvent.VK_ESCAPE;
                        break;
                    case "space":
                    case "spacebar":
                        ch = ' ';
                        break;
                }
            }
        }
        if (ch == null) {
            return;
        }
        Component source = Optional.ofNullable(w.getFocusOwner()).orElse(w);
        // KEY_TYPED requires VK_UNDEFINED as key code; the KeyEvent constructor rejects any other
        // value for this event type.
        KeyEvent ke = new KeyEvent(source, KeyEvent.KEY_TYPED, System.currentTimeMillis(), modifiersMask,
                KeyEvent.VK_UNDEFINED, ch);
        postEvent(ke, source);
    }

    /**
     * Mirrors dispatchKeyPressed with KEY_RELEASED, so calling both sends a full press and release
     * for one key code.
     */
    public static void dispatchKeyReleased(Window w, String key, int modifiersMask) {
        int keyCode = getKeyCode(key);
        Component source = Optional.ofNullable(w.getFocusOwner()).orElse(w);
        KeyEvent ke = new KeyEvent(source, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiersMask,
                keyCode, KeyEvent.CHAR_UNDEFINED);
        postEvent(ke, source);
    }

    /**
     * newWidth and newHeight are the content size and the insets are added to get the window size,
     * e.g. 800 by 600 with insets of 30 on top and 8 elsewhere gives 816 by 638, which pack then
     * applies.
     */
    public static void dispatchWindowResized(Window win, int newWidth, int newHeight) {
        Insets i = win.getInsets();
        int w = newWidth + i.left + i.right;
        int h = newHeight + i.top + i.bottom;
        win.setPreferredSize(new Dimension(w, h));
        win.pack();
        win.repaint();
    }

    /**
     * dispatchEvent delivers at once on this thread instead of posting to the EventQueue.
     */
    private static void postEvent(AWTEvent e, Component c) {
        c.dispatchEvent(e);
    }

    /**
     * Null or empty gives VK_UNDEFINED; a single character maps through getExtendedKeyCodeForChar,
     * e.g. "a" to VK_A; longer names are looked up case-sensitively, so "Enter" gives VK_ENTER but
     * "enter" gives VK_UNDEFINED.
     */
    private static int getKeyCode(String key) {
        if (key == null || key.isEmpty()) {
            return KeyEvent.VK_UNDEFINED;
        }
        if (key.length() == 1) { // Single character keys
            return KeyEvent.getExtendedKeyCodeForChar(key.charAt(0));
        }
        return KEY_CODE_MAP.getOrDefault(key, KeyEvent.VK_UNDEFINED);
    }

    /**
     * Key names in the style of DOM KeyboardEvent.key values, filled once by the static block
     * below and only read by getKeyCode afterwards.
     */
    private static final Map<String, Integer> KEY_CODE_MAP = new HashMap<>();

    static {
        // Control keys
        KEY_CODE_MAP.put("Backspace", KeyEvent.VK_BACK_SPACE);
        KEY_CODE_MAP.put("Delete", KeyEvent.VK_DELETE);
        KEY_CODE_MAP.put("Tab", KeyEvent.VK_TAB);
        KEY_CODE_MAP.put("Enter", KeyEvent.VK_ENTER);

        // Navigation keys
        KEY_CODE_MAP.put("ArrowLeft", KeyEvent.VK_LEFT);
        KEY_CODE_MAP.put("ArrowRight", KeyEvent.VK_RIGHT);
        KEY_CODE_MAP.put("ArrowUp", KeyEvent.VK_UP);
        KEY_CODE_MAP.put("ArrowDown", KeyEvent.VK_DOWN);
        KEY_CODE_MAP.put("End", KeyEvent.VK_END);
        KEY_CODE_MAP.put("Home", KeyEvent.VK_HOME);
        KEY_CODE_MAP.put("PageDown", KeyEvent.VK_PAGE_DOWN);
        KEY_CODE_MAP.put("PageUp", KeyEvent.VK_PAGE_UP);

        // Special keys
        KEY_CODE_MAP.put("Escape", KeyEvent.VK_ESCAPE);

        // Function keys
        KEY_CODE_MAP.put("F1", KeyEvent.VK_F1);
        KEY_CODE_MAP.put("F2", KeyEvent.VK_F2);
        KEY_CODE_MAP.put("F3", KeyEvent.VK_F3);
        KEY_CODE_MAP.put("F4", KeyEvent.VK_F4);
        KEY_CODE_MAP.put("F5", KeyEvent.VK_F5);
        KEY_CODE_MAP.put("F6", KeyEvent.VK_F6);
        KEY_CODE_MAP.put("F7", KeyEvent.VK_F7);
        KEY_CODE_MAP.put("F8", KeyEvent.VK_F8);
        KEY_CODE_MAP.put("F9", KeyEvent.VK_F9);
        KEY_CODE_MAP.put("F10", KeyEvent.VK_F10);
        KEY_CODE_MAP.put("F11", KeyEvent.VK_F11);
        KEY_CODE_MAP.put("F12", KeyEvent.VK_F12);
        KEY_CODE_MAP.put("F13", KeyEvent.VK_F13);
        KEY_CODE_MAP.put("F14", KeyEvent.VK_F14);
        KEY_CODE_MAP.put("F15", KeyEvent.VK_F15);
        KEY_CODE_MAP.put("F16", KeyEvent.VK_F16);
        KEY_CODE_MAP.put("F17", KeyEvent.VK_F17);
        KEY_CODE_MAP.put("F18", KeyEvent.VK_F18);
        KEY_CODE_MAP.put("F19", KeyEvent.VK_F19);
        KEY_CODE_MAP.put("F20", KeyEvent.VK_F20);
        KEY_CODE_MAP.put("F21", KeyEvent.VK_F21);
        KEY_CODE_MAP.put("F22", KeyEvent.VK_F22);
        KEY_CODE_MAP.put("F23", KeyEvent.VK_F23);
        KEY_CODE_MAP.put("F24", KeyEvent.VK_F24);
    }
}
