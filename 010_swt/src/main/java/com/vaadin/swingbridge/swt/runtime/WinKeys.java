package com.vaadin.swingbridge.swt.runtime;

import java.util.Map;
import java.util.Set;

/**
 * Windows virtual-key / lParam helpers: mapping browser KeyboardEvent
 * {@code key} values to virtual-key codes, deciding which key-downs are sent
 * as WM_SYSKEYDOWN rather than a plain WM_KEYDOWN, building the key and mouse
 * message lParams, and detecting double clicks.
 */
final class WinKeys {

    private WinKeys() {
    }

    // Virtual-key codes.
    static final int VK_RETURN = 0x0D;
    static final int VK_SHIFT = 0x10;
    static final int VK_CONTROL = 0x11;
    /**
     * "Meta" is also mapped to this Control code, so Meta combinations arrive as Ctrl ones.
     */
    static final int VK_MENU = 0x12; // ALT
    static final int VK_RIGHT = 0x27;
    static final int VK_DOWN = 0x28;
    static final int VK_F10 = 0x79;

    /** Named (non-printable) keys, value -> Windows virtual-key code. */
    private static final Map<String, Integer> NAMED = Map.<String, Integer>ofEntries(
        Map.entry("Enter", VK_RETURN), Map.entry("Backspace", 0x08), Map.entry("Tab", 0x09),
        Map.entry("Escape", 0x1B), Map.entry(" ", 0x20),
        Map.entry("PageUp", 0x21), Map.entry("PageDown", 0x22),
        Map.entry("End", 0x23), Map.entry("Home", 0x24),
        Map.entry("ArrowLeft", 0x25), Map.entry("ArrowUp", 0x26),
        Map.entry("ArrowRight", VK_RIGHT), Map.entry("ArrowDown", VK_DOWN),
        Map.entry("Insert", 0x2D), Map.entry("Delete", 0x2E),
        Map.entry("ContextMenu", 0x5D),
        Map.entry("Shift", VK_SHIFT), Map.entry("Control", VK_CONTROL),
        Map.entry("Meta", VK_CONTROL), Map.entry("Alt", VK_MENU),
        Map.entry("F1", 0x70), Map.entry("F2", 0x71), Map.entry("F3", 0x72),
        Map.entry("F4", 0x73), Map.entry("F5", 0x74), Map.entry("F6", 0x75),
        Map.entry("F7", 0x76), Map.entry("F8", 0x77), Map.entry("F9", 0x78),
        Map.entry("F10", VK_F10), Map.entry("F11", 0x7A), Map.entry("F12", 0x7B));

    /** Windows virtual-key for a KeyboardEvent {@code key} value: named keys
     *  from the table, and an ASCII letter or digit typed with exactly one of
     *  Ctrl/Alt as its uppercase code. {@code null} if the key has no
     *  virtual-key mapping here. */
    static Integer virtualKey(String key, boolean ctrl, boolean alt) {
        Integer named = NAMED.get(key);
        if (named != null) {
            return named;
        }
        // Ctrl/Alt+letter|digit arrives as one printable `key` whose case varies
        // with shift; the virtual-key is caseless, so use the uppercase code
        // (0x41-0x5A / 0x30-0x39).
        if (key.length() == 1 && (ctrl || alt) && !(ctrl && alt)) {
            char c = key.charAt(0);
            // The ASCII limit keeps the result inside 0x30-0x39/0x41-0x5A; isLetterOrDigit alone
            // also accepts non-ASCII letters. For example, 'a' maps to 0x41 and '7' to 0x37.
            if (c < 128 && Character.isLetterOrDigit(c)) {
                return (int) Character.toUpperCase(c);
            }
        }
        return null;
    }

    /** A printable character (one codepoint, not a named key). */
    static boolean isText(String key) {
        // This counts code points, not chars, so a surrogate pair is still one character. " " is a
        // named key and so is not text. An empty key is never text.
        return !key.isEmpty() && key.codePointCount(0, key.length()) == 1 && !NAMED.containsKey(key);
    }

    /** Whether a key-down is sent as WM_SYSKEYDOWN rather than WM_KEYDOWN:
     *  any key with Alt held, F10 and Alt itself, but never while Ctrl is
     *  held. */
    static boolean isSysKey(int vk, boolean ctrl, boolean alt) {
        if (ctrl) {
            return false; // Ctrl combinations stay plain key-downs
        }
        return alt || vk == VK_F10 || vk == VK_MENU;
    }

    /** Key message {@code lParam}: repeat count 1, scan code, extended bit,
     *  context bit (29) set when Alt is held, and the previous-state (30) and
     *  transition (31) bits set on key-up. */
    static long keyLParam(int scanCode, int vk, boolean down, boolean altContext) {
        // Repeat count 1 sits in bits 0-15 and the scan code in bits 16-23. For example, scan code
        // 0x1E on a key-down gives 0x001E0001, and the key-up adds 0xC0000000.
        long l = 1L | ((long) (scanCode & 0xFF) << 16);
        if (EXTENDED.contains(vk)) {
            l |= 1L << 24; // extended bit
        }
        if (altContext) {
            l |= 1L << 29; // context bit (Alt held)
        }
        if (!down) {
            l |= (1L << 30) | (1L << 31); // prev-key-down | transition (key up)
        }
        return l;
    }

    /** Keys whose Windows lParam carries the extended-key bit (the navigation
     *  and arrow block, Insert/Delete and the context-menu key). */
    private static final Set<Integer> EXTENDED = Set.of(0x21, 0x22, 0x23, 0x24, 0x25, 0x26,
        0x27, 0x28, 0x2D, 0x2E, 0x5D);

    /** {@code x}/{@code y} packed into an lParam ({@code MAKELPARAM}). */
    static long mouseLParam(int x, int y) {
        // Each coordinate is truncated to 16 bits. A negative value keeps only its low word, so x
        // = -1 becomes 0xFFFF. For example, (10, 20) gives 0x0014000A.
        return (x & 0xFFFFL) | ((long) (y & 0xFFFF) << 16);
    }

    /** A POINT packed into a long: x in the low and y in the high 32 bits. */
    static long point(int x, int y) {
        // Masking x stops a negative x from sign-extending over y's half.
        return (x & 0xFFFFFFFFL) | ((long) y << 32);
    }

    /**
     * Tracks double clicks in Windows' native order:
     * {@code WM_LBUTTONDOWN, WM_LBUTTONUP, WM_LBUTTONDBLCLK,
     * WM_LBUTTONUP}. A press that qualifies as the second click of a
     * double click must not start another possible (triple) click; the
     * pair is consumed.
     */
    static final class DoubleClicks {

        /**
         * This starts false, so the very first press is never a double click.
         */
        private boolean armed;

        private long window;

        private int button;

        private long time;

        private int x;

        private int y;

        /**
         * Decides whether this press is a double click and updates the state:
         * every press becomes the reference for the next one.
         */
        boolean press(long window, int button, long time, int x, int y, int maxTime, int width, int height) {
            // width and height span the whole tolerance rectangle, so each axis allows half of it
            // on either side of the previous press.
            boolean dbl = armed
                && window == this.window
                && button == this.button
                && time - this.time <= maxTime
                && Math.abs(x - this.x) <= width / 2
                && Math.abs(y - this.y) <= height / 2;
            // After a double click the next press starts a new possible pair.
            armed = !dbl;
            this.window = window;
            this.button = button;
            this.time = time;
            this.x = x;
            this.y = y;
            return dbl;
        }
    }
}
