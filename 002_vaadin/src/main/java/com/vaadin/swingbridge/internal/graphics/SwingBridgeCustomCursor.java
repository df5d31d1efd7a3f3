package com.vaadin.swingbridge.internal.graphics;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * A {@code java.awt.Cursor} carrying the bitmap and hot spot that
 * {@code Toolkit.createCustomCursor} was asked for, so the renderer can
 * forward them to the browser.
 *
 * <p>The image is kept private; the accessors below copy or derive.
 */
public final class SwingBridgeCustomCursor extends Cursor {
    private static final long serialVersionUID = 1L;

    /**
     * Upper bound, in pixels per side, for the bitmap retained per cursor.
     * Larger images are cropped to this size.
     */
    public static final int MAX_SIZE = 128;


    /**
     * Not serialized; only the name and the hot spot are.
     */
    private final transient BufferedImage image;
    private final Point hotSpot;

    /** Lazily built full-resolution PNG data URL; see {@link #toPngDataUrl()}. */
    private transient volatile String pngDataUrl;

    SwingBridgeCustomCursor(Image cursor, Point hotSpot, String name) {
        super(name);
        image = toBufferedImage(cursor);
        // Checked against the cropped copy, not the source. A 200x200 image with hot spot (150,
        // 10) throws, because the copy is only 128 wide.
        if (hotSpot.x < 0 || hotSpot.y < 0 || hotSpot.x >= image.getWidth()
                || hotSpot.y >= image.getHeight()) {
            throw new IndexOutOfBoundsException("invalid hotSpot");
        }
        // Copied, so later changes to the caller's Point cannot move the hot spot.
        this.hotSpot = new Point(hotSpot);
    }

    /** @return a defensive copy of the hot spot. */
    public Point getHotSpot() {
        return new Point(hotSpot);
    }

    /**
     * The bitmap as a full-resolution {@code data:image/png;base64,} URL.
     * Computed on first use and cached for the cursor's lifetime.
     *
     * @return the data URL, or {@code null} when PNG encoding fails
     */
    public String toPngDataUrl() {
        // Read the volatile field once. Racing first calls may both encode; each gets the same
        // URL, and the last write wins.
        String url = pngDataUrl;
        if (url == null) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                ImageIO.write(image, "png", out);
                url = "data:image/png;base64,"
                        + Base64.getEncoder().encodeToString(out.toByteArray());
            } catch (IOException e) {
                // A failure is not cached, so the next call tries the encoding again.
                return null;
            }
            pngDataUrl = url;
        }
        return url;
    }

    /** Renders the source image into a retained, size-capped {@code TYPE_INT_ARGB} copy. */
    private static BufferedImage toBufferedImage(Image cursor) {
        // ImageIcon waits for a toolkit image to load, so its width and height are known before
        // sizing the copy.
        Image loaded = cursor instanceof BufferedImage
                ? cursor
                : new ImageIcon(cursor).getImage();
        // getWidth(null) is -1 while the size is unknown. The floor of 1 keeps the buffer at least
        // 1x1.
        int width = Math.max(1, loaded.getWidth(null));
        int height = Math.max(1, loaded.getHeight(null));
        // Cropped, not scaled: a 200x64 source keeps its top-left 128x64 pixels.
        BufferedImage copy = new BufferedImage(
                Math.min(width, MAX_SIZE), Math.min(height, MAX_SIZE),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        try {
            g.drawImage(loaded, 0, 0, null);
        } finally {
            g.dispose();
        }
        return copy;
    }
}
