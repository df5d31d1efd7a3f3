/*
 * Gives dialogs the behaviour of the window peer, while the dialog calls for title, resizability
 * and blocking other windows are only logged and change nothing.
 */
package com.vaadin.modernization.swing.graphics.peer;

import com.vaadin.modernization.swing.graphics.LogHelper;

import java.awt.peer.DialogPeer;
import java.util.List;

public class VaadinDialogPeer extends VaadinWindowPeer implements DialogPeer {

    private final static LogHelper LOG = new LogHelper(VaadinDialogPeer.class);

    public VaadinDialogPeer(java.awt.Dialog target) {
        super(target);
        LOG.debug(() -> "DialogPeer created: " + target.getClass().getSimpleName());
    }

    @Override
    public void setTitle(String title) {
        LOG.debug(() -> String.format("setTitle called with: %s", title));
        // No-op for headless server
    }

    @Override
    public void setResizable(boolean resizable) {
        LOG.debug(() -> String.format("setResizable called with: %b", resizable));
        // No-op for headless server
    }

    @Override
    public void blockWindows(List<java.awt.Window> windows) {
        // A null list is logged as size 0 instead of failing, and the windows given are not
        // blocked in any way.
        LOG.debug(() -> String.format("blockWindows called with list of windows of size: %d", windows == null ? 0 : windows.size()));
        // No-op for headless server
    }
}
