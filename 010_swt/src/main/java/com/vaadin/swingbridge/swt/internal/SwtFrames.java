package com.vaadin.swingbridge.swt.internal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * Turns an application's captured frames into PNG updates: the rectangle that changed since the
 * previous frame, or the whole frame when one was requested, the size changed or there is no
 * previous frame.
 */
public final class SwtFrames {

  /** Receives one update: a PNG of the region at ({@code x}, {@code y}) of the frame. */
  @FunctionalInterface
  public interface Sink {
    void accept(int x, int y, int width, int height, byte[] png);
  }

  /** Set from any thread; taken by the next send that has a frame. */
  private final AtomicBoolean fullRequested = new AtomicBoolean();

  private SwtFrame previous;

  /** Makes the next send deliver the whole frame. */
  public void requestFull() {
    fullRequested.set(true);
  }

  /** Captures {@code app}'s frame and gives {@code sink} what changed; nothing if nothing did. */
  public synchronized void send(SwtAppInstance app, Sink sink) {
    SwtFrame frame = app.capture();
    if (frame == null) {
      return;
    }
    SwtFrame last = previous;
    previous = frame;
    boolean full =
        fullRequested.getAndSet(false)
            || last == null
            || last.width() != frame.width()
            || last.height() != frame.height();
    int[] r = full ? new int[] {0, 0, frame.width(), frame.height()} : changed(last, frame);
    if (r != null) {
      sink.accept(r[0], r[1], r[2], r[3], png(frame, r[0], r[1], r[2], r[3]));
    }
  }

  /** The bounding box {x, y, width, height} of the pixels that differ, or null if none does. */
  private static int[] changed(SwtFrame a, SwtFrame b) {
    int w = b.width();
    int h = b.height();
    int minX = w;
    int minY = h;
    int maxX = -1;
    int maxY = -1;
    int[] p = a.rgb();
    int[] q = b.rgb();
    for (int y = 0; y < h; y++) {
      int row = y * w;
      for (int x = 0; x < w; x++) {
        if (p[row + x] != q[row + x]) {
          minX = Math.min(minX, x);
          maxX = Math.max(maxX, x);
          minY = Math.min(minY, y);
          maxY = y;
        }
      }
    }
    return maxX < 0 ? null : new int[] {minX, minY, maxX - minX + 1, maxY - minY + 1};
  }

  private static byte[] png(SwtFrame frame, int x, int y, int w, int h) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, w, h, frame.rgb(), y * frame.width() + x, frame.width());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }
}
