/*
 * Keeps the focused window and the focus owner in two plain fields: each setter stores its
 * argument as given, including null, and each getter returns the last stored value.
 * clearGlobalFocusOwner resets only the focus owner and leaves the focused window in place.
 */
package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Component;
import java.awt.Window;
import java.awt.peer.KeyboardFocusManagerPeer;

public class VaadinKeyboardFocusManagerPeer implements KeyboardFocusManagerPeer {

    private static final LogHelper LOG = new LogHelper(VaadinKeyboardFocusManagerPeer.class);

    private Window currentFocusedWindow;
    private Component currentFocusOwner;

    @Override
    public void setCurrentFocusedWindow(Window win) {
        LOG.debug(() -> String.format("setCurrentFocusedWindow called with %s", win));
        // Nothing checks that the current focus owner belongs to the new window; the two fields
        // are updated independently.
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
        // The activeWindow argument is only logged, not compared with the stored focused window.
        currentFocusOwner = null;
    }
}
