package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.peer.DialogPeer;
import java.util.List;

/**
 * Dialog peer whose title, resizability and modal blocking only log; everything else comes from
 * VaadinWindowPeer.
 */
public class VaadinDialogPeer extends VaadinWindowPeer implements DialogPeer {

    private static final LogHelper LOG = new LogHelper(VaadinDialogPeer.class);

    public VaadinDialogPeer(Dialog target) {
        super(target);
        LOG.debug(() -> "DialogPeer created: " + target.getClass().getSimpleName());
    }

    /**
     * Called when the dialog title is set; only logs the call.
     * @param title The title of the dialog.
     */
    @Override
    public void setTitle(String title) {
        LOG.debug(() -> String.format("setTitle called with: %s", title));
    }

    /**
     * Called when the dialog's resizability is set; only logs the call.
     * @param resizable true to allow the dialog to be resized, false otherwise.
     */
    @Override
    public void setResizable(boolean resizable) {
        LOG.debug(() -> String.format("setResizable called with: %b", resizable));
    }

    /**
     * Called to block the specified windows; only logs the number of windows.
     * @param windows The list of windows to block.
     */
    @Override
    public void blockWindows(List<Window> windows) {
        // A null list is logged as size 0 rather than throwing, and no window is actually blocked.
        LOG.debug(() -> String.format("blockWindows called with list of windows of size: %d", windows == null ? 0 : windows.size()));
    }

}
