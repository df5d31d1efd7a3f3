/*
 * Describes the single bridge screen as an opaque 24-bit RGB configuration with an identity
 * transform and bounds read from the screen metrics on each call, and builds volatile images as
 * SwingBridgeVolatileImage. Compatible buffered images are left to the superclass, which builds
 * them from the color models returned here.
 */
package com.vaadin.swingbridge.internal.graphics;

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

public class SwingBridgeGraphicsConfig extends GraphicsConfiguration {
    /**
     * Red, green and blue occupy bits 16-23, 8-15 and 0-7, shared by the opaque model and the ARGB
     * models below.
     */
    int rmask = 0xFF << 16;
    int gmask = 0xFF << 8;
    int bmask = 0xFF;

    SwingBridgeGraphicsDevice device;

    ColorModel colorModel;

    public SwingBridgeGraphicsConfig(SwingBridgeGraphicsDevice device) {
        // An alpha mask of 0 makes this model OPAQUE, so getColorModel(OPAQUE) hands back this
        // shared instance.
        this.colorModel = new DirectColorModel(24, rmask, gmask, bmask, 0);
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
        if (colorModel.getTransparency() == transparency) {
            return colorModel;
        } else {
            // Any other transparency gets a fresh model per call: BITMASK, TRANSLUCENT and any
            // unrecognised value all yield 32-bit ARGB with alpha in bits 24-31.
            if (transparency == Transparency.OPAQUE) {
                return new DirectColorModel(24, rmask, gmask, bmask);
            } else if (transparency == Transparency.BITMASK) {
                int amask = 0xFF << 24;
                return new DirectColorModel(32, rmask, gmask, bmask, amask);

            } else {
                int amask = 0xFF << 24;
                return new DirectColorModel(32, rmask, gmask, bmask, amask);
            }
        }
    }

    @Override
    public AffineTransform getDefaultTransform() {
        // Both transforms are identity: a scale of 1 maps user space straight to device pixels.
        return AffineTransform.getScaleInstance(1, 1);
    }

    @Override
    public AffineTransform getNormalizingTransform() {
        return new AffineTransform();
    }

    @Override
    public Rectangle getBounds() {
        return SwingBridgeScreenMetrics.currentBounds();
    }

    @Override
    public BufferedImage createCompatibleImage(int width, int height) {
        return super.createCompatibleImage(width, height);
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height) {
        // Overloads without a transparency default to OPAQUE and those without capabilities pass
        // null; given caps and transparency otherwise go through unchanged.
        return new SwingBridgeVolatileImage(width, height, null, Transparency.OPAQUE);
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps, int transparency) throws AWTException {
        return new SwingBridgeVolatileImage(width, height, caps, transparency);
    }

    @Override
    public BufferedImage createCompatibleImage(int width, int height, int transparency) {
        return super.createCompatibleImage(width, height, transparency);
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps) throws AWTException {
        return new SwingBridgeVolatileImage(width, height, caps, Transparency.OPAQUE);
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency) {
        return new SwingBridgeVolatileImage(width, height, null, transparency);
    }
}
