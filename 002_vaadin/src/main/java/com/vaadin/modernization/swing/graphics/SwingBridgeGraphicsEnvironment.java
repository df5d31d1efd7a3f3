package com.vaadin.modernization.swing.graphics;

import java.awt.GraphicsDevice;
import java.awt.HeadlessException;

import sun.java2d.SunGraphicsEnvironment;

/**
 * The GraphicsEnvironment describes the collection of GraphicsDevice objects and Font objects available to the
 * application.
 * <p>
 * The collection of Font objects includes all the logical fonts and physical fonts that are available for the
 * application.
 * <p>
 * The GraphicsDevice objects can be screens, printers or image buffers and are the destinations of Graphics2D drawing
 * operations. Each GraphicsDevice has a number of GraphicsConfiguration objects associated with it. These objects
 * specify the different configurations in which the GraphicsDevice can be used.
 * <p>
 * This GraphicsEnvironment is an implementation-dependent collection of GraphicsDevices and Fonts available on the
 * underlying system that will be rendered on the web browser.
 *
 * @see GraphicsDevice
 * @see GraphicsConfiguration
 */
@SuppressWarnings("all")
public class SwingBridgeGraphicsEnvironment extends SunGraphicsEnvironment {

    private static final LogHelper LOG = new LogHelper(SwingBridgeGraphicsEnvironment.class);

    /**
     * Always holds exactly one device, created in the constructor. getDefaultScreenDevice depends
     * on index 0 existing.
     */
    private GraphicsDevice[] screenDevices;

    public SwingBridgeGraphicsEnvironment() {
        LOG.debug(() -> String.format("%s created", getClass().getSimpleName()));
        screenDevices = new GraphicsDevice[]{new SwingBridgeGraphicsDevice()};
    }

    /**
     * Returns the number of screen devices in this environment.
     */
    @Override
    protected int getNumScreens() {
        LOG.debug(() -> "getNumScreens is called.");
        // Must stay equal to the length of screenDevices.
        return 1;
    }

    @Override
    public boolean isDisplayLocal() {
        LOG.debug(() -> "isDisplayLocal is called.");
        return true;
    }

    @Override
    protected GraphicsDevice makeScreenDevice(final int screenNum) {
        LOG.debug(() -> String.format("makeScreenDevice called with: %d", screenNum));
        // getScreenDevices and getDefaultScreenDevice are overridden to return the device built in
        // the constructor, and they never call this method.
        return null;
    }

    @Override
    public boolean isHeadlessInstance() {
        LOG.debug(() -> "isHeadlessInstance is called.");
        // Reports a non-headless environment, so creating windows is not refused with
        // HeadlessException.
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
        return screenDevices[0];
    }
}
