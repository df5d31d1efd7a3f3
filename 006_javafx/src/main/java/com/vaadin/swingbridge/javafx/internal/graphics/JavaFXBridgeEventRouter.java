/*
 * Stateless lookups that turn browser input values into Glass constants. Two tables are filled
 * once in the static initializer: CODES for physical KeyboardEvent.code names and KEYS for
 * produced KeyboardEvent.key values, and named() writes the same entry into both. Letters, digits,
 * numpad digits and function keys are computed from the string rather than stored. The public
 * methods only read the tables, and buttonDownBit lets a caller clear a released button from the
 * modifier mask.
 */
package com.vaadin.swingbridge.javafx.internal.graphics;

import com.sun.glass.events.KeyEvent;
import com.sun.glass.events.MouseEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps browser input (DOM buttons, {@code KeyboardEvent.code} and {@code KeyboardEvent.key}
 * values, modifier flags) to the constants of Glass events.
 */
public final class JavaFXBridgeEventRouter {

    // KeyboardEvent.code values without a regular pattern (KeyA, Digit1, Numpad1 and F1 are
    // computed in mapDomCodeToGlass).
    private static final Map<String, Integer> CODES = new HashMap<>();
    // KeyboardEvent.key values of named keys and of the characters of the main block.
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        // These twenty keys have identical code and key names, so each goes into both tables.
        named("Enter", KeyEvent.VK_ENTER);
        named("Tab", KeyEvent.VK_TAB);
        named("Backspace", KeyEvent.VK_BACKSPACE);
        named("Escape", KeyEvent.VK_ESCAPE);
        named("Delete", KeyEvent.VK_DELETE);
        named("Insert", KeyEvent.VK_INSERT);
        named("Home", KeyEvent.VK_HOME);
        named("End", KeyEvent.VK_END);
        named("PageUp", KeyEvent.VK_PAGE_UP);
        named("PageDown", KeyEvent.VK_PAGE_DOWN);
        named("ArrowLeft", KeyEvent.VK_LEFT);
        named("ArrowUp", KeyEvent.VK_UP);
        named("ArrowRight", KeyEvent.VK_RIGHT);
        named("ArrowDown", KeyEvent.VK_DOWN);
        named("CapsLock", KeyEvent.VK_CAPS_LOCK);
        named("NumLock", KeyEvent.VK_NUM_LOCK);
        named("ScrollLock", KeyEvent.VK_SCROLL_LOCK);
        named("Pause", KeyEvent.VK_PAUSE);
        named("PrintScreen", KeyEvent.VK_PRINTSCREEN);
        named("ContextMenu", KeyEvent.VK_CONTEXT_MENU);

        CODES.put("Space", KeyEvent.VK_SPACE);
        // NumpadEnter gives the same VK_ENTER as Enter, and the left and right modifier keys
        // likewise merge into one Glass code each.
        CODES.put("NumpadEnter", KeyEvent.VK_ENTER);
        CODES.put("ShiftLeft", KeyEvent.VK_SHIFT);
        CODES.put("ShiftRight", KeyEvent.VK_SHIFT);
        CODES.put("ControlLeft", KeyEvent.VK_CONTROL);
        CODES.put("ControlRight", KeyEvent.VK_CONTROL);
        CODES.put("AltLeft", KeyEvent.VK_ALT);
        CODES.put("AltRight", KeyEvent.VK_ALT);
        // The Meta key maps to VK_COMMAND here and in KEYS, matching MODIFIER_COMMAND in
        // buildModifierMask.
        CODES.put("MetaLeft", KeyEvent.VK_COMMAND);
        CODES.put("MetaRight", KeyEvent.VK_COMMAND);
        CODES.put("Minus", KeyEvent.VK_MINUS);
        CODES.put("Equal", KeyEvent.VK_EQUALS);
        CODES.put("BracketLeft", KeyEvent.VK_OPEN_BRACKET);
        CODES.put("BracketRight", KeyEvent.VK_CLOSE_BRACKET);
        CODES.put("Backslash", KeyEvent.VK_BACK_SLASH);
        CODES.put("Semicolon", KeyEvent.VK_SEMICOLON);
        CODES.put("Quote", KeyEvent.VK_QUOTE);
        CODES.put("Backquote", KeyEvent.VK_BACK_QUOTE);
        CODES.put("Comma", KeyEvent.VK_COMMA);
        CODES.put("Period", KeyEvent.VK_PERIOD);
        CODES.put("Slash", KeyEvent.VK_SLASH);
        // Numpad operators get their own Glass codes by code only; through KEYS, "*" maps to
        // VK_MULTIPLY but "+" maps to VK_PLUS and "/" maps to VK_SLASH.
        CODES.put("NumpadMultiply", KeyEvent.VK_MULTIPLY);
        CODES.put("NumpadAdd", KeyEvent.VK_ADD);
        CODES.put("NumpadSubtract", KeyEvent.VK_SUBTRACT);
        CODES.put("NumpadDecimal", KeyEvent.VK_DECIMAL);
        CODES.put("NumpadDivide", KeyEvent.VK_DIVIDE);

        // The key value for the space bar is a single space character, while its code is "Space".
        KEYS.put(" ", KeyEvent.VK_SPACE);
        KEYS.put("Shift", KeyEvent.VK_SHIFT);
        KEYS.put("Control", KeyEvent.VK_CONTROL);
        KEYS.put("Alt", KeyEvent.VK_ALT);
        // Only KEYS knows AltGraph, since the code AltRight maps to plain VK_ALT.
        KEYS.put("AltGraph", KeyEvent.VK_ALT_GRAPH);
        KEYS.put("Meta", KeyEvent.VK_COMMAND);
        KEYS.put("-", KeyEvent.VK_MINUS);
        KEYS.put("=", KeyEvent.VK_EQUALS);
        KEYS.put("[", KeyEvent.VK_OPEN_BRACKET);
        KEYS.put("]", KeyEvent.VK_CLOSE_BRACKET);
        KEYS.put("\\", KeyEvent.VK_BACK_SLASH);
        KEYS.put(";", KeyEvent.VK_SEMICOLON);
        KEYS.put("'", KeyEvent.VK_QUOTE);
        KEYS.put("`", KeyEvent.VK_BACK_QUOTE);
        KEYS.put(",", KeyEvent.VK_COMMA);
        KEYS.put(".", KeyEvent.VK_PERIOD);
        KEYS.put("/", KeyEvent.VK_SLASH);
        KEYS.put("*", KeyEvent.VK_MULTIPLY);
        KEYS.put("+", KeyEvent.VK_PLUS);
    }

    private JavaFXBridgeEventRouter() {
    }

    /** Named keys whose {@code code} and {@code key} values are the same. */
    private static void named(String name, int glassKey) {
        CODES.put(name, glassKey);
        KEYS.put(name, glassKey);
    }

    /** Glass modifier bits for the given modifier states. */
    public static int buildModifierMask(boolean shift, boolean ctrl, boolean alt, boolean meta) {
        // For example, shift and ctrl give MODIFIER_SHIFT | MODIFIER_CONTROL, and all false gives
        // MODIFIER_NONE; mouse button bits are never added here.
        int mask = KeyEvent.MODIFIER_NONE;
        if (shift) {
            mask |= KeyEvent.MODIFIER_SHIFT;
        }
        if (ctrl) {
            mask |= KeyEvent.MODIFIER_CONTROL;
        }
        if (alt) {
            mask |= KeyEvent.MODIFIER_ALT;
        }
        if (meta) {
            mask |= KeyEvent.MODIFIER_COMMAND;
        }
        return mask;
    }

    /** DOM {@code MouseEvent.button} to the Glass button; unknown buttons give no button. */
    public static int mapDomButtonToGlass(int domButton) {
        // DOM numbering is 0 main, 1 auxiliary, 2 secondary, 3 back, 4 forward; the auxiliary
        // button becomes BUTTON_OTHER.
        return switch (domButton) {
        case 0 -> MouseEvent.BUTTON_LEFT;
        case 1 -> MouseEvent.BUTTON_OTHER;
        case 2 -> MouseEvent.BUTTON_RIGHT;
        case 3 -> MouseEvent.BUTTON_BACK;
        case 4 -> MouseEvent.BUTTON_FORWARD;
        default -> MouseEvent.BUTTON_NONE;
        };
    }

    /** The modifier bit that says the given Glass button is held; 0 for no button. */
    public static int buttonDownBit(int glassButton) {
        // Matches the buttons above; BUTTON_NONE gives 0, so clearing its bit from a mask changes
        // nothing.
        return switch (glassButton) {
        case MouseEvent.BUTTON_LEFT -> KeyEvent.MODIFIER_BUTTON_PRIMARY;
        case MouseEvent.BUTTON_RIGHT -> KeyEvent.MODIFIER_BUTTON_SECONDARY;
        case MouseEvent.BUTTON_OTHER -> KeyEvent.MODIFIER_BUTTON_MIDDLE;
        case MouseEvent.BUTTON_BACK -> KeyEvent.MODIFIER_BUTTON_BACK;
        case MouseEvent.BUTTON_FORWARD -> KeyEvent.MODIFIER_BUTTON_FORWARD;
        default -> 0;
        };
    }

    /**
     * DOM {@code KeyboardEvent.code} (the physical key) to the Glass key code; 0 when unknown.
     */
    public static int mapDomCodeToGlass(String code) {
        if (code == null || code.isEmpty()) {
            return KeyEvent.VK_UNDEFINED;
        }
        // Example: "KeyQ" has 'Q' - 'A' = 16 and gives VK_A + 16, which assumes the Glass letter
        // codes are consecutive; a lowercase letter fails the check and falls through to the
        // table.
        if (code.length() == 4 && code.startsWith("Key") && isAsciiLetter(code.charAt(3))) {
            return KeyEvent.VK_A + (code.charAt(3) - 'A');
        }
        // Example: "Digit7" gives VK_0 + 7.
        if (code.length() == 6 && code.startsWith("Digit") && Character.isDigit(code.charAt(5))) {
            return KeyEvent.VK_0 + (code.charAt(5) - '0');
        }
        // Example: "Numpad3" gives VK_NUMPAD0 + 3, while "NumpadAdd" is longer than 7 characters
        // and is found in CODES.
        if (code.length() == 7 && code.startsWith("Numpad") && Character.isDigit(code.charAt(6))) {
            return KeyEvent.VK_NUMPAD0 + (code.charAt(6) - '0');
        }
        // Function keys are checked before the table, so names such as "F5" never reach CODES.
        int function = functionKey(code);
        if (function != KeyEvent.VK_UNDEFINED) {
            return function;
        }
        return CODES.getOrDefault(code, KeyEvent.VK_UNDEFINED);
    }

    /**
     * DOM {@code KeyboardEvent.key} (the produced key) to the Glass key code; 0 when unknown.
     * Used when the physical key is not known.
     */
    public static int mapDomKeyToGlass(String key) {
        if (key == null || key.isEmpty()) {
            return KeyEvent.VK_UNDEFINED;
        }
        if (key.length() == 1) {
            // Uppercasing makes "q" and "Q" both give VK_A + 16; shifted symbols such as "!" are
            // neither letters nor digits and go on to the table.
            char c = Character.toUpperCase(key.charAt(0));
            if (isAsciiLetter(c)) {
                return KeyEvent.VK_A + (c - 'A');
            }
            if (c >= '0' && c <= '9') {
                return KeyEvent.VK_0 + (c - '0');
            }
        }
        int function = functionKey(key);
        if (function != KeyEvent.VK_UNDEFINED) {
            return function;
        }
        // Multi-character names come from named(); any other value, such as "Dead", gives
        // VK_UNDEFINED.
        return KEYS.getOrDefault(key, KeyEvent.VK_UNDEFINED);
    }

    /** "F1" to "F12" and "F13" to "F24" (two separate Glass ranges). */
    private static int functionKey(String name) {
        // Only "F" followed by one or two more characters passes; "Fn" passes this check but fails
        // the parse and so gives VK_UNDEFINED.
        if (name.length() < 2 || name.length() > 3 || name.charAt(0) != 'F') {
            return KeyEvent.VK_UNDEFINED;
        }
        int n;
        try {
            n = Integer.parseInt(name.substring(1));
        } catch (NumberFormatException e) {
            return KeyEvent.VK_UNDEFINED;
        }
        // Example: "F5" gives VK_F1 + 4, and "F13" gives VK_F13 + 0; "F25" parses but is in
        // neither range.
        if (n >= 1 && n <= 12) {
            return KeyEvent.VK_F1 + n - 1;
        }
        if (n >= 13 && n <= 24) {
            return KeyEvent.VK_F13 + n - 13;
        }
        return KeyEvent.VK_UNDEFINED;
    }

    private static boolean isAsciiLetter(char c) {
        // Uppercase ASCII only: code letters are already uppercase, and key letters are uppercased
        // before this check.
        return c >= 'A' && c <= 'Z';
    }
}
