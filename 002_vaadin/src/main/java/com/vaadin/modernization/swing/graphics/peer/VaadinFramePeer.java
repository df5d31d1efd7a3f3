/*
 * Gives frames the behaviour of the window peer while keeping no frame state. Title, menu bar,
 * resizability, extended state, maximized bounds and private bounds are all logged and dropped,
 * and activation is never emulated.
 */
package com.vaadin.modernization.swing.graphics.peer;

import com.vaadin.modernization.swing.graphics.LogHelper;

import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.peer.FramePeer;

public class VaadinFramePeer extends VaadinWindowPeer implements FramePeer {

    private final static LogHelper LOG = new LogHelper(VaadinFramePeer.class);

    public VaadinFramePeer(Frame target) {
        super(target);
        LOG.debug(() -> "FramePeer created: " + target.getClass().getSimpleName());
    }

    @Override
    public void setTitle(String title) {
        LOG.debug(() -> String.format("setTitle called with: %s", title));
        // No-op for headless server
    }

    @Override
    public void setMenuBar(MenuBar mb) {
        LOG.debug(() -> String.format("setMenuBar called with: %s", mb));
        // No-op - menu bars not needed in headless mode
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
        // Always reports 0, which is Frame.NORMAL, whatever state was set before, so AWT never
        // sees the frame as iconified or maximized.
        return 0;
    }

    @Override
    public void setMaximizedBounds(Rectangle bounds) {
        LOG.debug(() -> String.format("setMaximizedBounds called with: %s", bounds));
    }

    @Override
    public void setBoundsPrivate(int x, int y, int width, int height) {
        // Only logged; unlike setBounds in the component peer, this never resizes the back buffer.
        LOG.debug(() -> String.format("setBoundsPrivate called with: %d, %d, %d, %d", x, y, width, height));
    }

    @Override
    public Rectangle getBoundsPrivate() {
        LOG.debug(() -> "getBoundsPrivate is called.");
        // No private bounds are tracked
        return null;
    }

    @Override
    public void emulateActivation(boolean activate) {
        // The activate flag is only logged; no activation or deactivation is simulated.
        LOG.debug(() -> String.format("emulateActivation called with: %b", activate));
    }
}
