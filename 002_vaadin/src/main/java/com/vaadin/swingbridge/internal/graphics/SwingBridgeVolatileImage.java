/*
 * A VolatileImage whose pixels live in a plain BufferedImage allocated once in the constructor at
 * the given size. Drawing goes through createGraphics into that buffer, and getSnapshot returns
 * the same buffer object, so a snapshot also shows any later drawing. validate always reports
 * IMAGE_OK and contentsLost is always false, so callers never have to restore or redraw. The
 * registered SurfaceManager hands Java2D the buffer's own surface data.
 */
package com.vaadin.swingbridge.internal.graphics;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.ImageCapabilities;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.VolatileImage;

import sun.awt.image.SurfaceManager;
import sun.java2d.SurfaceData;

public class SwingBridgeVolatileImage extends VolatileImage {

    /**
     * Holds every pixel of this image; drawing, snapshots and the observer-based size queries all
     * read it.
     */
    private final BufferedImage backBuffer;
    private final ImageCapabilities capabilites;
    private final int width;
    private final int height;

    public SwingBridgeVolatileImage(final int width, final int height, final ImageCapabilities caps,
            final int transparency) {
        this.width = width;
        this.height = height;

        // Transparency.OPAQUE gives TYPE_INT_RGB; BITMASK or TRANSLUCENT give TYPE_INT_ARGB, so
        // alpha is kept.
        final int imageType = (transparency == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        backBuffer = new BufferedImage(width, height, imageType);
        this.capabilites = caps;

        // Any Java2D code that asks SurfaceManager for this image's surface is sent on to the back
        // buffer's manager.
        SurfaceManager.setManager(this,
                new SurfaceManager() {
                    @Override
					public SurfaceData getPrimarySurfaceData() {
                        BufferedImage snapshot = getSnapshot();
                        SurfaceManager m = SurfaceManager.getManager(snapshot);
                        return m.getPrimarySurfaceData();
                    }

                    @Override
					public SurfaceData restoreContents() {
                        BufferedImage snapshot = getSnapshot();
                        SurfaceManager m = SurfaceManager.getManager(snapshot);
                        return m.restoreContents();
                    }
                });
    }

    @Override
    public BufferedImage getSnapshot() {
        return backBuffer;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Graphics2D createGraphics() {
        return backBuffer.createGraphics();
    }

    @Override
    public int validate(final GraphicsConfiguration gc) {
        // Returning IMAGE_OK means a caller's validate-and-redraw loop finishes after one pass.
        return IMAGE_OK;
    }

    @Override
    public boolean contentsLost() {
        return false;
    }

    @Override
    public ImageCapabilities getCapabilities() {
        return capabilites;
    }

    @Override
    public int getWidth(final ImageObserver observer) {
        return backBuffer.getWidth(observer);
    }

    @Override
    public int getHeight(final ImageObserver observer) {
        return backBuffer.getHeight(observer);
    }
    
    @Override
    public Object getProperty(final String name, final ImageObserver observer) {
    	return backBuffer.getProperty(name, observer);
    }
}
