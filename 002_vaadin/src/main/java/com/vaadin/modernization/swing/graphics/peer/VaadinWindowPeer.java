/*
 * Acts as the AWT peer for top-level windows and registers each one with a per-session window
 * manager, keyed by the thread-group name of the thread that creates the peer. The constructor
 * adds the peer and dispose removes it, both using that stored key. Most window-state callbacks
 * only log. Showing a window schedules a repaint and, when the window can and wants to take focus,
 * a focus request that posts synthetic lost and gained focus window events.
 */
package com.vaadin.modernization.swing.graphics.peer;

import com.vaadin.modernization.swing.graphics.LogHelper;
import com.vaadin.modernization.swing.graphics.SwingBridgeWindowManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.awt.peer.WindowPeer;

import javax.swing.SwingUtilities;

/**
 * Handler class for {@link java.awt.Window} peer.
 * <p>
 * {@link java.awt.Window} is a top-level AWT container.
 */
public class VaadinWindowPeer extends VaadinContainerPeer implements WindowPeer {

    private static final LogHelper LOG = new LogHelper(VaadinWindowPeer.class);

    /**
     * Kept from construction so that dispose reaches the same manager the peer was added to,
     * whichever thread later calls it.
     */
    private final String sessionId;

    public VaadinWindowPeer(Window target) {
        super(target);
        sessionId = Thread.currentThread().getThreadGroup().getName();
        // The hidden shared owner frame is not registered with the window manager
        if (target.getClass().toString().endsWith("$SharedOwnerFrame")) {
            return; 
        }
        LOG.debug(() -> String.format("WindowPeer created: %s", target.getClass().getSimpleName()));
        SwingBridgeWindowManager.getInstance(sessionId).addWindow(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        LOG.debug(() -> "dispose is called.");
        // Removal comes after the superclass dispose, so the manager still holds the peer while
        // that runs.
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

    @Override
    public void repositionSecurityWarning() {
        LOG.debug(() -> "repositionSecurityWarning is called.");
    }

    /**
     * After the window is shown, repaints it and requests focus if the window auto-requests focus
     */
    @Override
    public void setVisible(boolean b) {
        LOG.debug(() -> String.format("setVisible called with: %b", b));
        super.setVisible(b);

        // Hiding a window only goes through the superclass; repaint and focus happen only when
        // showing.
        if (target instanceof Window
                && b) {
            // Deferred to the event dispatch thread, so the repaint and focus request run after
            // the current show call has returned.
            SwingUtilities.invokeLater(() -> {
                Window targetWindow = (Window) target;
                target.repaint();
                if (targetWindow.isAutoRequestFocus()
                        && targetWindow.isFocusableWindow()) {
                    // Passing the target itself as the lightweight child makes requestFocus post
                    // WINDOW_GAINED_FOCUS for this window.
                    requestFocus(target, false, true, System.currentTimeMillis(), FocusEvent.Cause.UNKNOWN);
                }
            });
        }
    }

    @Override
    public boolean requestFocus(Component lightweightChild, boolean temporary,
                                boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause) {
        LOG.debug(() -> String.format("requestFocus called with: %s, %b, %b, %d, %s",
                lightweightChild, temporary, focusedWindowChangeAllowed, time, cause));
        // The superclass result is ignored, and this method returns true in every case.
        super.requestFocus(lightweightChild, temporary, focusedWindowChangeAllowed, time, cause);
        // Example: window A has no focus owner, but the focus manager reports window B. Then B
        // gets WINDOW_LOST_FOCUS with A as the opposite, and A gets WINDOW_GAINED_FOCUS with B as
        // the opposite. If the found owner is a plain component, there is no lost event and the
        // opposite of the gained event is null.
        final Component oldFocusedComp = getFocusedOrActiveWindow();
        if (oldFocusedComp != null && oldFocusedComp instanceof Window) {
            final Window opposite = lightweightChild instanceof Window ? (Window) lightweightChild : null;
            final WindowEvent focusLost = new WindowEvent((Window) oldFocusedComp, WindowEvent.WINDOW_LOST_FOCUS, opposite);
            postEvent(focusLost, oldFocusedComp);
        }
        // If no previous owner was found, the gained-focus event has a null opposite.
        if (lightweightChild instanceof Window) {
            final Window opposite = oldFocusedComp instanceof Window ? (Window) oldFocusedComp : null;
            final WindowEvent focusGained = new WindowEvent((Window) lightweightChild, WindowEvent.WINDOW_GAINED_FOCUS, opposite);
            postEvent(focusGained, lightweightChild);
        }
        return true;
    }

    private Component getFocusedOrActiveWindow() {
        // Lookup order is this window's focus owner, then the global focus owner, then the global
        // permanent focus owner. The result may be null or a non-window component.
        Component oldFocusedComp = ((Window) target).getFocusOwner();
        if (oldFocusedComp == null) {
            oldFocusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(); 
        }
        if (oldFocusedComp == null) {
            oldFocusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        }
        return oldFocusedComp;
    }
}
