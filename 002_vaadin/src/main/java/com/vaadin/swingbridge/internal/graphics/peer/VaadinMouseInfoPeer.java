/*
 * Reports no pointer information: fillPointWithCoords leaves the given point untouched and returns
 * 0, and isWindowUnderMouse answers false for every window.
 */
package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Point;
import java.awt.Window;
import java.awt.peer.MouseInfoPeer;

public class VaadinMouseInfoPeer implements MouseInfoPeer {

    private static final LogHelper LOG = new LogHelper(VaadinMouseInfoPeer.class);

    @Override
    public int fillPointWithCoords(Point point) {
        LOG.debug(() -> String.format("fillPointWithCoords called with %s", point));
        // The caller's point keeps whatever coordinates it already had.
        return 0;
    }

    @Override
    public boolean isWindowUnderMouse(Window w) {
        LOG.debug(() -> String.format("isWindowUnderMouse called with %s", w));
        return false;
    }
}
