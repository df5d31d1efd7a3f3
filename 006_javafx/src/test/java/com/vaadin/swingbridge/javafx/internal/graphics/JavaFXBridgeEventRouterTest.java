/*
 * Checks the static mappings the event router uses to turn browser input into Glass codes:
 * modifier flags into a modifier mask, a pressed button into its modifier bit, DOM button numbers
 * into Glass buttons, and DOM code and key strings into Glass key codes. Each mapping is checked
 * on a few typical inputs and on inputs that have no Glass counterpart.
 */
package com.vaadin.swingbridge.javafx.internal.graphics;

import static com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.glass.events.KeyEvent;
import com.sun.glass.events.MouseEvent;

import org.junit.jupiter.api.Test;

class JavaFXBridgeEventRouterTest {

    @Test
    void modifierMasks() {
        assertEquals(0, buildModifierMask(false, false, false, false));
        // The flags are shift, control, alt and command in that order, and the mask ORs the bits
        // of those that are set.
        assertEquals(KeyEvent.MODIFIER_SHIFT | KeyEvent.MODIFIER_ALT, buildModifierMask(true, false, true, false));
        assertEquals(KeyEvent.MODIFIER_CONTROL | KeyEvent.MODIFIER_COMMAND, buildModifierMask(false, true, false, true));
        assertEquals(KeyEvent.MODIFIER_BUTTON_PRIMARY, buttonDownBit(MouseEvent.BUTTON_LEFT));
        assertEquals(KeyEvent.MODIFIER_BUTTON_SECONDARY, buttonDownBit(MouseEvent.BUTTON_RIGHT));
        // BUTTON_OTHER counts as the middle button, and BUTTON_NONE sets no bit.
        assertEquals(KeyEvent.MODIFIER_BUTTON_MIDDLE, buttonDownBit(MouseEvent.BUTTON_OTHER));
        assertEquals(0, buttonDownBit(MouseEvent.BUTTON_NONE));
    }

    @Test
    void domButtons() {
        // DOM numbers buttons 0 main, 1 auxiliary, 2 secondary, 3 back, 4 forward; the auxiliary
        // one becomes BUTTON_OTHER.
        assertEquals(MouseEvent.BUTTON_LEFT, mapDomButtonToGlass(0));
        assertEquals(MouseEvent.BUTTON_OTHER, mapDomButtonToGlass(1));
        assertEquals(MouseEvent.BUTTON_RIGHT, mapDomButtonToGlass(2));
        assertEquals(MouseEvent.BUTTON_BACK, mapDomButtonToGlass(3));
        assertEquals(MouseEvent.BUTTON_FORWARD, mapDomButtonToGlass(4));
        // A number outside 0 to 4 gives BUTTON_NONE.
        assertEquals(MouseEvent.BUTTON_NONE, mapDomButtonToGlass(7));
    }

    @Test
    void domCodes() {
        assertEquals(KeyEvent.VK_A, mapDomCodeToGlass("KeyA"));
        assertEquals(KeyEvent.VK_7, mapDomCodeToGlass("Digit7"));
        assertEquals(KeyEvent.VK_NUMPAD3, mapDomCodeToGlass("Numpad3"));
        assertEquals(KeyEvent.VK_F12, mapDomCodeToGlass("F12"));
        assertEquals(KeyEvent.VK_F13, mapDomCodeToGlass("F13"));
        // Codes name physical keys: the numpad Enter folds into Enter, the right Control into
        // Control, and Meta into Command.
        assertEquals(KeyEvent.VK_ENTER, mapDomCodeToGlass("NumpadEnter"));
        assertEquals(KeyEvent.VK_LEFT, mapDomCodeToGlass("ArrowLeft"));
        assertEquals(KeyEvent.VK_CONTROL, mapDomCodeToGlass("ControlRight"));
        assertEquals(KeyEvent.VK_COMMAND, mapDomCodeToGlass("MetaLeft"));
        assertEquals(KeyEvent.VK_SPACE, mapDomCodeToGlass("Space"));
        // A code with no mapping, or an empty one, gives 0.
        assertEquals(0, mapDomCodeToGlass("Lang1"));
        assertEquals(0, mapDomCodeToGlass(""));
    }

    @Test
    void domKeys() {
        assertEquals(KeyEvent.VK_Q, mapDomKeyToGlass("q"));
        // Keys are matched on the typed value, so both cases of a letter give the same key code.
        assertEquals(KeyEvent.VK_Q, mapDomKeyToGlass("Q"));
        assertEquals(KeyEvent.VK_5, mapDomKeyToGlass("5"));
        assertEquals(KeyEvent.VK_SPACE, mapDomKeyToGlass(" "));
        assertEquals(KeyEvent.VK_ESCAPE, mapDomKeyToGlass("Escape"));
        assertEquals(KeyEvent.VK_COMMA, mapDomKeyToGlass(","));
        assertEquals(KeyEvent.VK_F2, mapDomKeyToGlass("F2"));
        // A dead key and a non-ASCII letter both give 0.
        assertEquals(0, mapDomKeyToGlass("Dead"));
        assertEquals(0, mapDomKeyToGlass("é"));
    }
}
