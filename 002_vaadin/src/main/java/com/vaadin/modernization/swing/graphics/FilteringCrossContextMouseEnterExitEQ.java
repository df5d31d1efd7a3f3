package com.vaadin.modernization.swing.graphics;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InvocationEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

/**
 * Event queue that drops runnables posted by the {@code LightweightDispatcher} (such as mouse-enter and mouse-exit
 * handling) unless a mouse press was started in this queue. This keeps such events from crossing between the AWT
 * contexts that the Swing Bridge may run in one JVM.
 */
public class FilteringCrossContextMouseEnterExitEQ extends EventQueue {
    /**
     * Each message is built only when FINE logging is enabled, so disabled debug calls cost
     * nothing beyond creating the lambda.
     */
    private static final LogHelper LOG = new LogHelper(FilteringCrossContextMouseEnterExitEQ.class);
    /**
     * Mask of the three standard buttons. A release that still leaves any of these bits set means
     * another button is still held.
     */
    private static final int ANY_BTN = MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK
        | MouseEvent.BUTTON3_DOWN_MASK;
    /**
     * Set on any press and cleared only when the last button is released, so it stays set for a
     * whole drag.
     */
    private boolean pressStartedHere = false;

    @Override
    protected void dispatchEvent(final AWTEvent e) {
        if (e instanceof MouseEvent me) {
            switch (me.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                pressStartedHere = true;
                break;
            case MouseEvent.MOUSE_RELEASED:
                // only resetting the flag if no more buttons are pressed
                if ((me.getModifiersEx() & ANY_BTN) == 0) {
                    pressStartedHere = false;
                }
                break;
            }
        } else { // non-mouse event
            // Only non-mouse events are inspected; mouse events always go on to dispatch.
            final var r = tryGetRunnable(e);
            if (r != null) {
                String rn = r.getClass().getName();
                // A prefix match on the class name covers any nested class of the dispatcher,
                // which cannot be referenced by type from here.
                boolean isLWDRunnable = rn.startsWith("java.awt.LightweightDispatcher$");
                if (isLWDRunnable && !pressStartedHere) {
                    // this may be a mouse-enter/mouse-exit from across contexts: are we dragging into this context?
                    return;
                }
            }
        }

        try {
            super.dispatchEvent(e);
        } catch (Throwable t) {
            LOG.debug(() -> String.format("Error while trying to call super.dispatchEvent(e): %s", t.getMessage()));
            throw t;
        }
    }

    /**
     * Reads the private runnable field by reflection. Returns null for other event types or when
     * access fails, and the event is then dispatched without filtering.
     */
    private static Runnable tryGetRunnable(AWTEvent e) {
        try {
            if (e instanceof InvocationEvent) {
                var f = InvocationEvent.class.getDeclaredField("runnable");
                f.setAccessible(true);
                return (Runnable) f.get(e);
            } else if (e.getClass().getName().equals("sun.awt.PeerEvent")) {
                var f = e.getClass().getDeclaredField("runnable");
                f.setAccessible(true);
                return (Runnable) f.get(e);
            }
        } catch (Throwable tr) {
            LOG.debug(() -> String.format("Error while trying to get runnable from AWTEvent: %s", tr.getMessage()));
        }
        return null;
    }
}
