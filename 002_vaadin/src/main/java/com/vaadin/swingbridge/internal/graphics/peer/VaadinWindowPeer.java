package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.peer.WindowPeer;

import javax.swing.Popup;
import javax.swing.SwingUtilities;

/**
 * WindowPeer registered with the session's window manager.
 *
 * Most callbacks only log at DEBUG and return.
 *
 */
public class VaadinWindowPeer extends VaadinContainerPeer implements WindowPeer {
    private static final LogHelper LOG = new LogHelper(VaadinWindowPeer.class);
    /**
     * The session id is the name of the constructing thread's group, so a peer must be created on
     * a thread of its session. The same id is used later for add, remove and pointer lookups.
     */
    private final String sessionId = Thread.currentThread().getThreadGroup().getName();

    public VaadinWindowPeer(Window target) {
        super(target);
        // Swing's shared owner frame is not registered as a window.
        if (target.getClass().toString().endsWith("$SharedOwnerFrame")) return;

        LOG.debug(() -> String.format("WindowPeer created: %s", target.getClass().getSimpleName()));
        SwingBridgeWindowManager.getInstance(sessionId).addWindow(this);

    }

    @Override
    public void dispose() {
        super.dispose();
        LOG.debug(() -> "dispose is called.");
        // The window is unregistered after the superclass has disposed it.
        SwingBridgeWindowManager.getInstance(sessionId).removeWindow(this);
    }

    @Override
    public void toFront() {
        LOG.debug(() -> "toFront is called.");
    }

    @Override
    public void toBack() {
        LOG.debug(() -> "toBack is called.");
    }

    @Override
    public void updateAlwaysOnTopState() {
        LOG.debug(() -> "updateAlwaysOnTopState is called.");
    }

    @Override
    public void updateFocusableWindowState() {
        LOG.debug(() -> "updateFocusableWindowState is called.");
    }

    @Override
    public void setModalBlocked(Dialog blocker, boolean blocked) {
        LOG.debug(() -> String.format("setModalBlocked called with: %s, %b", blocker, blocked));
    }

    @Override
    public void updateMinimumSize() {
        LOG.debug(() -> "updateMinimumSize is called.");
    }

    @Override
    public void updateIconImages() {
        LOG.debug(() -> "updateIconImages is called.");
    }

    @Override
    public void setOpacity(float opacity) {
        LOG.debug(() -> String.format("setOpacity called with: %f", opacity));
    }

    @Override
    public void setOpaque(boolean isOpaque) {
        LOG.debug(() -> String.format("setOpaque called with: %b", isOpaque));
    }

    @Override
    public void updateWindow() {
        LOG.debug(() -> "updateWindow is called.");
    }

    public void repositionSecurityWarning() {
        LOG.debug(() -> "repositionSecurityWarning is called.");
    }


    /**
     * The given configuration is returned unchanged.
     */
    public GraphicsConfiguration getAppropriateGraphicsConfiguration(
            GraphicsConfiguration gc) {
        return gc;
    }

    @Override
    public void setVisible(boolean visible) {
        LOG.debug(() -> String.format("setVisible called with: %b", visible));

        // Only classes declared directly inside javax.swing.Popup count as popup windows.
        // Subclasses declared elsewhere do not.
        final boolean isPopupWindow = target.getClass().getEnclosingClass() == Popup.class;

        // Set the focus suppression flag before showing a Popup.
        if (isPopupWindow && visible)
            VaadinComponentPeer.SUPPRESS_FOCUS_EVENTS.set(true);

        // The flag is already set at this point. On failure it is cleared here, so a popup that
        // never appeared cannot leave focus events suppressed.
        try {
            super.setVisible(visible);  // VaadinContainerPeer.setVisible
        } catch (RuntimeException ex) {
            // If an exception occurs, reset the suppression flag and propagate the exception.
            if (isPopupWindow)
                VaadinComponentPeer.SUPPRESS_FOCUS_EVENTS.set(false);
            throw ex;
        }

        // Both showing and hiding are reported, but only after the superclass call returns. A
        // thrown exception skips the report.
        if (target instanceof Window shownOrHidden)
            SwingBridgeWindowManager.getInstance(sessionId).surfaceVisibilityChanged(shownOrHidden);
        if (target instanceof Window window && visible) {
            postWindowMouseEnteredIfUnderPointer(window);

            // Deferring to the next EDT cycle lets focus events queued while showing still see the
            // suppression flag set. The flag is cleared before focus is requested.
            SwingUtilities.invokeLater(() -> {
                // Restore the suppression flag on the next EDT cycle
                if (isPopupWindow)
                    VaadinComponentPeer.SUPPRESS_FOCUS_EVENTS.set(false);

                target.repaint();
                // Focus is requested only for frames and dialogs that auto-request focus and are
                // focusable windows.
                if (isNativelyFocusableOnShow(window) && window.isAutoRequestFocus() && window.isFocusableWindow())
                    requestFocus(target, false, true, System.currentTimeMillis(), FocusEvent.Cause.UNKNOWN);
            });
        }
    }

    // Frames and dialogs that are not popups get focus when shown.
    private static boolean isNativelyFocusableOnShow(Window window) {
        return (window instanceof Frame || window instanceof Dialog) && window.getType() != Window.Type.POPUP;
    }

    /**
     * Post MOUSE_ENTERED to the window if the pointer lies inside its bounds.
     * Uses the server pointer position cached from the last incoming mouse event.
     *
     * @param window the window now visible
     */
    private void postWindowMouseEnteredIfUnderPointer(Window window) {
        Point pointer = SwingBridgeWindowManager.getInstance(sessionId).getLastPointerLocation();
        if (pointer != null && window.getBounds().contains(pointer)) {
            MouseEvent entered = new MouseEvent(window, MouseEvent.MOUSE_ENTERED,
                    System.currentTimeMillis(), 0, pointer.x - window.getX(), pointer.y - window.getY(), 0, false);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(entered);

        }
    }

    @Override
    public boolean requestFocus(Component lightweightChild, boolean temporary, boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause) {
        LOG.debug(() -> String.format("requestFocus called with: %s, %b, %b, %d, %s", lightweightChild, temporary, focusedWindowChangeAllowed, time, cause));

        super.requestFocus(lightweightChild, temporary, focusedWindowChangeAllowed, time, cause);

        // The previous owner is looked up first in this window, then globally, then as the
        // permanent owner.
        Component oldFocusedComp = ((Window) target).getFocusOwner();
        if (oldFocusedComp == null) {
            oldFocusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        }
        if (oldFocusedComp == null) {
            oldFocusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        }
        // 1. Post a focus lost event if the previously focused component is a Window
        if (oldFocusedComp != null && oldFocusedComp instanceof Window) {
            // The opposite window is null when the new target is not a Window.
            Window opposite = lightweightChild instanceof Window ? (Window) lightweightChild : null;

            WindowEvent focusLost = new WindowEvent((Window) oldFocusedComp, WindowEvent.WINDOW_LOST_FOCUS, opposite);
            postEvent(focusLost, oldFocusedComp);  // we keep the actor as 'oldFocusedComp'
        }
        // 2. Post a focus gained event if the focused component is a Window
        if (lightweightChild instanceof Window) {
            Window opposite = oldFocusedComp instanceof Window ? (Window) oldFocusedComp : null;

            WindowEvent focusGained = new WindowEvent((Window) lightweightChild, WindowEvent.WINDOW_GAINED_FOCUS, opposite);
            postEvent(focusGained, lightweightChild);  // we keep the actor as 'lightweightChild'
        }
        // The superclass result is ignored, so the request is always reported as accepted.
        return true;  // force return true
    }
}
