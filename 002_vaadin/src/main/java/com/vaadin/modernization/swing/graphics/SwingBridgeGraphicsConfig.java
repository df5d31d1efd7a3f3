/*
 * Describes one fixed screen configuration for the bridge's graphics device: 24-bit RGB with no
 * alpha by default, identity transforms and a fixed bounds rectangle. Compatible BufferedImages
 * are built by the base class from the colour models returned here. Every volatile image is a
 * SwingBridgeVolatileImage, with OPAQUE as the transparency when none is given and null
 * capabilities when none are passed.
 */
package com.vaadin.modernization.swing.graphics;

import java.awt.AWTException;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.VolatileImage;

/**
 * This class is in charge of creating images
 */
public class SwingBridgeGraphicsConfig extends GraphicsConfiguration {

    /**
     * Channel masks shared by every colour model made here: red in bits 16-23, green in bits 8-15,
     * blue in bits 0-7.
     */
    int rmask = 0xff0000;
    int gmask = 0xff00;
    int bmask = 0xff;
    SwingBridgeGraphicsDevice device;
    /**
     * With a zero alpha mask this default model reports Transparency.OPAQUE.
     */
    ColorModel colorModel = new DirectColorModel(24, rmask, gmask, bmask, 0);

    public SwingBridgeGraphicsConfig(SwingBridgeGraphicsDevice device) {
        this.device = device;
    }

    @Override
    public GraphicsDevice getDevice() {
        return device;
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public ColorModel getColorModel(int transparency) {
        // An OPAQUE request matches the default model and gets that shared instance back; any
        // other value, such as BITMASK or TRANSLUCENT, gets a new 32-bit model with alpha in the
        // top byte, mask 0xff000000.
        if (colorModel.getTransparency() == transparency) {
            return colorModel;
        } else if (transparency == Transparency.OPAQUE) {
            return new DirectColorModel(24, rmask, gmask, bmask);
        } else if (transparency == Transparency.BITMASK) {
            // TODO: Double check that this is correct
            int amask = 0xff000000;
            return new DirectColorModel(32, rmask, gmask, bmask, amask);
        } else {
            // TODO: Double check that this is correct
            int amask = 0xff000000;
            return new DirectColorModel(32, rmask, gmask, bmask, amask);
        }
    }

    @Override
    public AffineTransform getDefaultTransform() {
        // A scale of 1 on both axes is the identity, so user space maps to device pixels unscaled.
        return AffineTransform.getScaleInstance(1, 1);
    }

    @Override
    public AffineTransform getNormalizingTransform() {
        return new AffineTransform();
    }

    /**
     * Reports a fixed 2560 by 1440 area at the origin, whatever the device.
     */
    @Override
    public Rectangle getBounds() {
        // TODO: get from Browser
        return new Rectangle(0, 0, 2560, 1440);
    }

    @Override
    public BufferedImage createCompatibleImage(int width, int height) {
        // The base implementation builds the image from getColorModel(), so the result is 24-bit
        // RGB without alpha.
        return super.createCompatibleImage(width, height);
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height) {
        // Null capabilities and OPAQUE, so the image's back buffer is TYPE_INT_RGB.
        return new SwingBridgeVolatileImage(width, height, null, Transparency.OPAQUE);
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps, int transparency) throws AWTException {
        return new SwingBridgeVolatileImage(width, height, caps, transparency);
    }

    @Override
    public BufferedImage createCompatibleImage(int width, int height, int transparency) {
        // The base implementation builds the image from getColorModel(transparency) above, so any
        // non-opaque request gets a 32-bit ARGB model.
        return super.createCompatibleImage(width, height, transparency);
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps)
        throws AWTException {
        return new SwingBridgeVolatileImage(width, height, caps, Transparency.OPAQUE);
    }
    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency) {
        return new SwingBridgeVolatileImage(width, height, null, transparency);
    }
}
