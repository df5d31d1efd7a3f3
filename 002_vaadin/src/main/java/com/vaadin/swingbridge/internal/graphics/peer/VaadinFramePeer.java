/*
 * Frame peer whose frame-specific calls only log their arguments and change nothing, while window
 * behaviour is inherited from VaadinWindowPeer through the superclass constructor. Title, menu
 * bar, resizability, state and bounds are not stored, so the getters answer fixed values.
 */
package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.peer.FramePeer;

public class VaadinFramePeer extends VaadinWindowPeer implements FramePeer {

    private static final LogHelper LOG = new LogHelper(VaadinFramePeer.class);

    public VaadinFramePeer(Frame target) {
        super(target);
        LOG.debug(() -> "FramePeer created: " + target.getClass().getSimpleName());
    }

    @Override
    public void setTitle(String title) {
        // The title is logged but not kept anywhere.
        LOG.debug(() -> String.format("setTitle called with: %s", title));
    }

    @Override
    public void setMenuBar(MenuBar mb) {
        LOG.debug(() -> String.format("setMenuBar called with: %s", mb));
    }

    @Override
    public void setResizable(boolean resizable) {
        LOG.debug(() -> String.format("setResizable called with: %b", resizable));
    }

    @Override
    public void setState(int state) {
        LOG.debug(() -> String.format("setState called with: %d", state));
    }

    @Override
    public int getState() {
        LOG.debug(() -> "getState is called.");
        // Returns 0, which is Frame.NORMAL, no matter what an earlier setState passed, because
        // setState stores nothing.
        return 0;
    }

    @Override
    public void setMaximizedBounds(Rectangle bounds) {
        LOG.debug(() -> String.format("setMaximizedBounds called with: %s", bounds));
    }

    @Override
    public void setBoundsPrivate(int x, int y, int width, int height) {
        LOG.debug(() -> String.format("setBoundsPrivate called with: %d, %d, %d, %d", x, y, width, height));
    }

    @Override
    public Rectangle getBoundsPrivate() {
        LOG.debug(() -> "getBoundsPrivate is called.");
        // Returns null, as setBoundsPrivate keeps no bounds to report.
        return null;
    }

    @Override
    public void emulateActivation(boolean activate) {
        LOG.debug(() -> String.format("emulateActivation called with: %b", activate));
    }
}
