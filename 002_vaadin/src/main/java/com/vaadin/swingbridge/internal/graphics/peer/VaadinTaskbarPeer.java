/*
 * Taskbar peer that claims support for every Taskbar feature; it keeps the Taskbar it was given
 * but never reads it.
 */
package com.vaadin.swingbridge.internal.graphics.peer;

import java.awt.Taskbar;
import java.awt.peer.TaskbarPeer;

public class VaadinTaskbarPeer implements TaskbarPeer {

    private Taskbar taskbar;

    public VaadinTaskbarPeer(Taskbar taskbar) {
        this.taskbar = taskbar;
    }

    @Override
    public boolean isSupported(Taskbar.Feature f) {
        return true;
    }

}
