/*
 * Tests how the per-session window manager tracks damage for one 10 by 8 logical window. setUp
 * registers the window and a listener that records window ids, and each test uploads ARGB frames
 * through upload, then reads back what changed with takeDirtyRect or getDirtyRegionOf. A take
 * clears the stored damage, and restoreDirtyRect unions a rectangle back in. Frames at scale 2
 * report their bounds in logical pixels while the region's image holds device pixels.
 */
package com.vaadin.swingbridge.javafx.internal.graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JavaFXBridgeWindowManagerTest {

    private static final String SESSION = "wm-test|App";
    private static final String WINDOW = "fxwindow-1";
    private static final int OPAQUE_WHITE = 0xffffffff;

    private JavaFXBridgeWindowManager wm;
    /**
     * Collects the window id each time the manager signals damage; it starts empty in every test,
     * since JUnit makes a new test instance for each test method.
     */
    private final List<String> damaged = new ArrayList<>();

    @BeforeEach
    void setUp() {
        wm = JavaFXBridgeWindowManager.getInstance(SESSION);
        wm.addWindow(WINDOW, new VisibleWindow());
        wm.addDamageListener(damaged::add);
    }

    @AfterEach
    void tearDown() {
        // The manager is kept per session name, so it is dropped after each test; the next setUp
        // adds the same window id and another listener.
        JavaFXBridgeWindowManager.removeInstance(SESSION);
    }

    private void upload(int[] pixels, double scale) {
        // The frame width is the window's 10 logical pixels times the scale, and the height
        // follows from the pixel count: 80 pixels at scale 1 make 10 by 8, and 320 at scale 2 make
        // 20 by 16.
        int width = (int) Math.round(10 * scale);
        wm.uploadFrame(WINDOW, width, pixels.length / width, scale, pixels, 0, width);
    }

    private static int[] white(int count) {
        int[] pixels = new int[count];
        Arrays.fill(pixels, OPAQUE_WHITE);
        return pixels;
    }

    @Test
    void firstFrameIsFullyDirtyThenOnlyChangesAre() {
        int[] pixels = white(10 * 8);
        upload(pixels, 1);
        assertEquals(List.of(WINDOW), damaged);
        assertEquals(new Rectangle(0, 0, 10, 8), wm.takeDirtyRect(WINDOW));
        assertNull(wm.takeDirtyRect(WINDOW));

        upload(pixels.clone(), 1);
        assertNull(wm.takeDirtyRect(WINDOW), "an unchanged frame adds no damage");
        // The listener fired only for the first frame.
        assertEquals(1, damaged.size());

        pixels[3 * 10 + 2] = 0xff000000;
        pixels[5 * 10 + 6] = 0xff000000;
        upload(pixels, 1);
        // The changed pixels (2,3) and (6,5) give the bounding box x 2..6 and y 3..5, so width 5
        // and height 3.
        assertEquals(new Rectangle(2, 3, 5, 3), wm.takeDirtyRect(WINDOW));
    }

    @Test
    void restoreMergesWithNewDamage() {
        upload(white(10 * 8), 1);
        Rectangle taken = wm.takeDirtyRect(WINDOW);
        wm.restoreDirtyRect(WINDOW, null);
        assertNull(wm.takeDirtyRect(WINDOW));

        int[] pixels = white(10 * 8);
        pixels[7 * 10 + 9] = 0;
        upload(pixels, 1);
        wm.restoreDirtyRect(WINDOW, new Rectangle(1, 1, 2, 2));
        // The changed pixel (9,7) unions with (1,1,2,2) into x 1..9 and y 1..7, so 9 by 7.
        assertEquals(new Rectangle(1, 1, 9, 7), wm.takeDirtyRect(WINDOW));
        wm.restoreDirtyRect(WINDOW, taken);
        assertEquals(taken, wm.takeDirtyRect(WINDOW));
    }

    @Test
    void dirtyRegionIsTakenInLogicalPixelsWithDevicePixels() throws Exception {
        // 10 x 8 logical at scale 2: 20 x 16 device pixels.
        int[] pixels = white(20 * 16);
        upload(pixels, 2);
        wm.takeDirtyRect(WINDOW);
        // Device pixel (7,5) lies in logical pixel (3,2), since 7/2 and 5/2 round down. The
        // region's image covers that logical pixel's 2 by 2 device pixels, so the change shows at
        // (1,1) in it.
        pixels[5 * 20 + 7] = 0xff00ff00;
        upload(pixels, 2);

        JavaFXBridgeWindowManager.DirtyRegion region = wm.getDirtyRegionOf(WINDOW);
        assertNotNull(region);
        assertEquals(new Rectangle(3, 2, 1, 1), region.bounds());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(region.imageData()));
        assertArrayEquals(new int[] { 2, 2 }, new int[] { image.getWidth(), image.getHeight() });
        assertEquals(0xff00ff00, image.getRGB(1, 1));
        assertNull(wm.getDirtyRegionOf(WINDOW), "the region was taken");

        wm.markFullyDirty(WINDOW);
        // Marking the window fully dirty covers it again in logical pixels, not at the 20 by 16
        // device size.
        assertEquals(new Rectangle(0, 0, 10, 8), wm.takeDirtyRect(WINDOW));
    }

    /** A visible window; the manager reads nothing else of it here. */
    private static final class VisibleWindow implements JavaFXBridgeWindowManager.WindowInfo {
        public int getWidth() { return 10; }
        public int getHeight() { return 8; }
        public int getFrameWidth() { return 10; }
        public int getFrameHeight() { return 8; }
        public int getX() { return 0; }
        public int getY() { return 0; }
        public boolean isVisible() { return true; }
        public boolean hasFrame() { return true; }
        public boolean isPopup() { return false; }
        public boolean hasOwner() { return false; }
        public String getOwnerWindowId() { return null; }
        public String getTitle() { return "test"; }
        public boolean isResizable() { return true; }
        public Object getViewRef() { return null; }
        public Object getStageRef() { return null; }
    }
}
