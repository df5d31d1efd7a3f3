/*
 * Presents the bridge as a non-headless, local display with exactly one screen, a
 * SwingBridgeGraphicsDevice created with the environment. Each query logs at debug level, and the
 * device array is built once and the same array is returned on every call.
 */
package com.vaadin.swingbridge.internal.graphics;

import java.awt.GraphicsDevice;
import java.awt.HeadlessException;

import sun.java2d.SunGraphicsEnvironment;

public class SwingBridgeGraphicsEnvironment extends SunGraphicsEnvironment {

    private static final LogHelper LOG = new LogHelper(SwingBridgeGraphicsEnvironment.class);
    private GraphicsDevice[] screenDevices;

    public SwingBridgeGraphicsEnvironment() {
        LOG.debug(() -> String.format("%s created", getClass().getSimpleName()));
        screenDevices = new GraphicsDevice[]{new SwingBridgeGraphicsDevice()};
    }

    protected int getNumScreens() {
        LOG.debug(() -> "getNumScreens is called.");
        return 1;
    }

    public boolean isDisplayLocal() {
        LOG.debug(() -> "isDisplayLocal is called.");
        return true;
    }

    protected GraphicsDevice makeScreenDevice(int screenNum) {
        LOG.debug(() -> String.format("makeScreenDevice called with: %d", screenNum));
        // The overrides below return the device built in the constructor instead of one made here.
        return null;
    }

    @Override
    public boolean isHeadlessInstance() {
        LOG.debug(() -> "isHeadlessInstance is called.");
        return false;
    }

    @Override
    public GraphicsDevice[] getScreenDevices() throws HeadlessException {
        LOG.debug(() -> "getScreenDevices is called.");
        return screenDevices;
    }

    @Override
    public GraphicsDevice getDefaultScreenDevice() throws HeadlessException {
        LOG.debug(() -> "getDefaultScreenDevice is called.");
        // Index 0 is always filled, since the constructor builds a one-element array.
        return screenDevices[0];
    }

}
