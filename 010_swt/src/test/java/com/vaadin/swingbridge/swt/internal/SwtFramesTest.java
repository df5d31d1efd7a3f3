/*
 * Drives SwtFrames.send with a mocked tenant that returns four 4x3 frames and records every update
 * the sink receives. Each PNG is decoded to check that its size matches the reported rectangle.
 */
package com.vaadin.swingbridge.swt.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class SwtFramesTest {

  private final List<int[]> rects = new ArrayList<>();
  private final List<BufferedImage> images = new ArrayList<>();

  @Test
  void sendsTheChangedRectangleAndTheFullFrameOnRequest() throws Exception {
    int[] white = new int[4 * 3];
    java.util.Arrays.fill(white, 0xFFFFFF);
    int[] changed = white.clone();
    // Pixels run row by row, so (x, y) is at y * 4 + x: index 1 is (1, 0) and index 10 is (2, 2).
    changed[1] = 0xFF0000; // (1, 0)
    changed[2 * 4 + 2] = 0x0000FF; // (2, 2)
    SwtTenant tenant = mock(SwtTenant.class);
    when(tenant.capture())
        .thenReturn(
            new SwtFrame(4, 3, white),
            new SwtFrame(4, 3, changed),
            new SwtFrame(4, 3, changed),
            new SwtFrame(4, 3, changed));
    // Starting the app with the mock makes capture reach the tenant; the release consumer does
    // nothing.
    SwtAppInstance app = new SwtAppInstance("a.Main", getClass().getClassLoader(), a -> {});
    app.start(tenant);
    SwtFrames frames = new SwtFrames();

    frames.send(app, this::record); // first frame: all of it
    frames.send(app, this::record); // two pixels changed
    frames.send(app, this::record); // nothing changed
    frames.requestFull();
    frames.send(app, this::record);

    // Three updates from four sends: the unchanged third frame yields none.
    assertEquals(3, rects.size());
    assertArrayEquals(new int[] {0, 0, 4, 3}, rects.get(0));
    // The bounding box of (1, 0) and (2, 2) spans x 1 to 2 and y 0 to 2, so it is {1, 0, 2, 3}.
    assertArrayEquals(new int[] {1, 0, 2, 3}, rects.get(1));
    BufferedImage region = images.get(1);
    // Region (0, 0) is frame pixel (1, 0), region (1, 2) is frame (2, 2), and region (1, 0) is
    // frame (2, 0), still white; the mask drops the alpha that getRGB adds.
    assertEquals(0xFF0000, region.getRGB(0, 0) & 0xFFFFFF);
    assertEquals(0x0000FF, region.getRGB(1, 2) & 0xFFFFFF);
    assertEquals(0xFFFFFF, region.getRGB(1, 0) & 0xFFFFFF);
    // requestFull forces the whole frame even though the fourth frame equals the third.
    assertArrayEquals(new int[] {0, 0, 4, 3}, rects.get(2));
    assertEquals(0x0000FF, images.get(2).getRGB(2, 2) & 0xFFFFFF);
  }

  private void record(int x, int y, int w, int h, byte[] png) {
    try {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
      assertEquals(w, image.getWidth());
      assertEquals(h, image.getHeight());
      rects.add(new int[] {x, y, w, h});
      images.add(image);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }
}
