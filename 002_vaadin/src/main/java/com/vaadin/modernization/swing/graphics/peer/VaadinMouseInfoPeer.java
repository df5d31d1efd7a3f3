/*
 * Answers mouse queries without a real pointer.
 */
package com.vaadin.modernization.swing.graphics.peer;

import com.vaadin.modernization.swing.graphics.LogHelper;

import java.awt.Point;
import java.awt.Window;
import java.awt.peer.MouseInfoPeer;

public class VaadinMouseInfoPeer implements MouseInfoPeer {
    private final static LogHelper LOG = new LogHelper(VaadinMouseInfoPeer.class);

    @Override
    public int fillPointWithCoords(Point point) {
        LOG.debug(() -> String.format("fillPointWithCoords called with %s", point));
        // Returns screen index 0 and leaves point untouched, so the pointer seems to be on the
        // first screen at whatever coordinates point already held.
        return 0;
    }

    @Override
    public boolean isWindowUnderMouse(Window w) {
        LOG.debug(() -> String.format("isWindowUnderMouse called with %s", w));
        // No window is ever reported under the mouse.
        return false;
    }
}
