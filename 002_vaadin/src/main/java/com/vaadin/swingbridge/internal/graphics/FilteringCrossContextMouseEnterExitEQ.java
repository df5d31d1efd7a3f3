/*
 * Drops the JDK's LightweightDispatcher runnables from the AWT event queue unless a mouse press
 * has been dispatched here and no button has since been fully released. Presses and releases
 * update one per-queue flag, and other events whose runnable can be read by reflection are checked
 * against it before normal dispatch.
 */
package com.vaadin.swingbridge.internal.graphics;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.InvocationEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

public class FilteringCrossContextMouseEnterExitEQ extends EventQueue {

    private static final LogHelper LOG = new LogHelper(FilteringCrossContextMouseEnterExitEQ.class);
    private static final int ANY_BTN = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
    /**
     * Set on any press and cleared only when a release leaves none of the ANY_BTN buttons down. It
     * starts false, so lightweight-dispatcher runnables are skipped until the first press.
     */
    private boolean pressStartedHere = false;

    @Override
    protected void dispatchEvent(AWTEvent e) {
        if (e instanceof MouseEvent me) {
            switch (me.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    pressStartedHere = true;
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    // With two buttons held, releasing one still leaves the other in the extended
                    // modifiers, so the flag stays set until the last one goes up.
                    if ((me.getModifiersEx() & ANY_BTN) == 0) {
                        pressStartedHere = false;
                    }
                    break;
            }
        } else {
            Runnable r = tryGetRunnable(e);
            if (r != null) {
                String rn = r.getClass().getName();
                boolean isLWDRunnable = rn.startsWith("java.awt.LightweightDispatcher$");
                // Matching is by class-name prefix, so any nested class of LightweightDispatcher
                // counts; returning here skips super.dispatchEvent entirely.
                if (isLWDRunnable && !pressStartedHere) {
                    return;
                }
            }
        }
        // A throwable from dispatch is logged at debug level and rethrown, so the usual
        // uncaught-exception handling still sees it.
        try {
            super.dispatchEvent(e);
        } catch (Throwable t) {
            LOG.debug(() -> String.format("Error while trying to call super.dispatchEvent(e): %s", t.getMessage()));
            throw t;
        }
    }

    // Helper extractors using reflection (fragile, internal APIs)
    private static Runnable tryGetRunnable(AWTEvent e) {
        try {
            // Reads the private runnable field. Any reflective failure, including denied access,
            // is logged and yields null, and the event is then dispatched unfiltered.
            if (e instanceof InvocationEvent) {
                Field f = InvocationEvent.class.getDeclaredField("runnable");
                f.setAccessible(true);
                return (Runnable) f.get(e);
            }
            // sun.awt.PeerEvent
            if (e.getClass().getName().equals("sun.awt.PeerEvent")) {
                Field f = e.getClass().getDeclaredField("runnable");
                f.setAccessible(true);
                return (Runnable) f.get(e);
            }
        } catch (Throwable tr) {
            LOG.debug(() -> String.format("Error while trying to get runnable from AWTEvent: %s", tr.getMessage()));
        }
        return null;
    }

}
