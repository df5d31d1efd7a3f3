/*
 * Backs a VolatileImage with an ordinary BufferedImage in heap memory, so drawing into it and
 * reading from it use the same buffer. The constructor picks TYPE_INT_RGB for OPAQUE and
 * TYPE_INT_ARGB for any other transparency. It then registers a SurfaceManager that forwards to
 * the back buffer's own manager, so Java2D code asking this image for surface data gets the
 * buffer's. Because the buffer is never lost, validation always reports IMAGE_OK and contentsLost
 * always returns false.
 */
package com.vaadin.modernization.swing.graphics;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.ImageCapabilities;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.VolatileImage;

import sun.awt.image.SurfaceManager;
import sun.java2d.SurfaceData;

/** An image which can be rendered to and drawn from */
public class SwingBridgeVolatileImage extends VolatileImage {

    private final int width;
    private final int height;
    private final BufferedImage backBuffer;
    /**
     * May be null, since the graphics configuration's overloads without capabilities pass null.
     */
    private final ImageCapabilities capabilites;

    public SwingBridgeVolatileImage(final int width, final int height, final ImageCapabilities caps,
                                    final int transparency) {
        this.width = width;
        this.height = height;
        // For example Transparency.BITMASK is not OPAQUE, so it gets an ARGB buffer that keeps
        // alpha.
        final var imageType = transparency == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB
            : BufferedImage.TYPE_INT_ARGB;
        this.backBuffer = new BufferedImage(width, height, imageType);
        this.capabilites = caps;

        // surface data is delegated to the manager of the back buffer
        SurfaceManager.setManager(this, new SurfaceManager() {
            @Override
            public SurfaceData getPrimarySurfaceData() {
                // Looked up on each call from the snapshot, which is always the same back buffer,
                // so the surface data always reflects what was drawn through createGraphics.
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
        // Each call returns a new Graphics2D drawing straight into the back buffer.
        return backBuffer.createGraphics();
    }

    @Override
    public int validate(GraphicsConfiguration gc) {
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
    public int getWidth(ImageObserver observer) {
        // Gives the same value as getWidth(), since the buffer was created with that width.
        return backBuffer.getWidth(observer);
    }

    @Override
    public int getHeight(ImageObserver observer) {
        return backBuffer.getHeight(observer);
    }

    @Override
    public Object getProperty(String name, ImageObserver observer) {
        return backBuffer.getProperty(name, observer);
    }
}
