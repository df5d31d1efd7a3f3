/*
 * Keeps the focused window and focus owner in plain fields instead of asking a native system, so
 * each getter returns just what was last set through this peer.
 */
package com.vaadin.modernization.swing.graphics.peer;

import com.vaadin.modernization.swing.graphics.LogHelper;

import java.awt.Component;
import java.awt.Window;
import java.awt.peer.KeyboardFocusManagerPeer;

public class VaadinKeyboardFocusManagerPeer implements KeyboardFocusManagerPeer {

    private final static LogHelper LOG = new LogHelper(VaadinKeyboardFocusManagerPeer.class);
    private Window currentFocusedWindow;
    private Component currentFocusOwner;

    @Override
    public void setCurrentFocusedWindow(Window win) {
        LOG.debug(() -> String.format("setCurrentFocusedWindow called with %s", win));
        currentFocusedWindow = win;
    }

    @Override
    public Window getCurrentFocusedWindow() {
        LOG.debug(() -> "getCurrentFocusedWindow is called.");
        return currentFocusedWindow;
    }

    @Override
    public void setCurrentFocusOwner(Component comp) {
        LOG.debug(() -> String.format("setCurrentFocusOwner is called with %s", comp));
        currentFocusOwner = comp;
    }

    @Override
    public Component getCurrentFocusOwner() {
        LOG.debug(() -> "getCurrentFocusOwner is called.");
        return currentFocusOwner;
    }

    @Override
    public void clearGlobalFocusOwner(Window activeWindow) {
        LOG.debug(() -> String.format("clearGlobalFocusOwner called with %s", activeWindow));
        // Only the focus owner is cleared; the focused window stays, and activeWindow is used only
        // for logging.
        currentFocusOwner = null;
    }
}
