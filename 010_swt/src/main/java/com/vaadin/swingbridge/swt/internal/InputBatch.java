package com.vaadin.swingbridge.swt.internal;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Parses a batch of input sent by {@code swingbridgeswt/swt-bridge-input.js}: one event per line,
 * fields separated by single spaces.
 *
 * <pre>
 * p kind x y button   pointer: kind 0 move, 1 down, 2 up; button 0 none, 1 left, 2 middle, 3 right
 * w x y lines         wheel: lines positive scrolls down
 * k kind key code     key: kind 1 down, 2 up; key and code as encodeURIComponent gives them
 * </pre>
 *
 * Coordinates are CSS pixels from the top left corner of the canvas.
 */
public final class InputBatch {

  private InputBatch() {}

  /** Passes each event of {@code batch} to {@code target} in order, then flushes it. */
  public static void apply(String batch, InputTarget target) {
    for (String line : batch.split("\n")) {
      // The limit -1 keeps empty trailing fields, such as the code of a key without one.
      String[] f = line.split(" ", -1);
      switch (f[0]) {
        case "p" ->
            target.pointer(Byte.parseByte(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                Integer.parseInt(f[4]));
        case "w" ->
            target.wheel(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
        case "k" -> target.key(Byte.parseByte(f[1]), decode(f[2]), decode(f[3]));
        default -> {
          // An empty line or an unknown event is skipped.
        }
      }
    }
    target.flush();
  }

  private static String decode(String field) {
    // encodeURIComponent writes '+' as %2B, so URLDecoder's reading of '+' as a space never
    // applies.
    return URLDecoder.decode(field, StandardCharsets.UTF_8);
  }
}
