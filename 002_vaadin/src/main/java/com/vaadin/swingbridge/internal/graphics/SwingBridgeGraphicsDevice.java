package com.vaadin.swingbridge.internal.graphics;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

/**
 * The single raster screen of SwingBridgeGraphicsEnvironment, with one configuration whose bounds
 * follow the current session's screen metrics.
 */
public class SwingBridgeGraphicsDevice extends GraphicsDevice {

    private static final String ID = "SwingBridgeScreen0";

    private final GraphicsConfiguration[] configurations;

    public SwingBridgeGraphicsDevice() {
        configurations = new GraphicsConfiguration[]{new SwingBridgeGraphicsConfig(this)};
    }

    @Override
    public int getType() {
        return TYPE_RASTER_SCREEN;
    }

    @Override
    public String getIDstring() {
        return ID;
    }

    @Override
    public GraphicsConfiguration[] getConfigurations() {
        // A copy, so a caller cannot replace the default configuration.
        return configurations.clone();
    }

    @Override
    public GraphicsConfiguration getDefaultConfiguration() {
        return configurations[0];
    }
}
