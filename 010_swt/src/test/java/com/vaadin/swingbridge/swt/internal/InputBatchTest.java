/*
 * Feeds InputBatch.apply one newline-separated batch of pointer, wheel and key lines and records
 * what reaches an InputTarget. The check is that each line becomes one call, in order, with its
 * numbers and percent-decoded key text, followed by a single flush.
 */
package com.vaadin.swingbridge.swt.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class InputBatchTest {

  @Test
  void batchFromTheBrowserBecomesTargetCalls() {
    List<String> calls = new ArrayList<>();
    InputTarget target =
        new InputTarget() {
          public void pointer(byte kind, int x, int y, int button) {
            calls.add("pointer " + kind + " " + x + " " + y + " " + button);
          }

          public void wheel(int x, int y, int lines) {
            calls.add("wheel " + x + " " + y + " " + lines);
          }

          public void key(byte kind, String key, String code) {
            calls.add("key " + kind + " [" + key + "] [" + code + "]");
          }

          public void flush() {
            calls.add("flush");
          }
        };

    // As swt-bridge-input.js writes it: encodeURIComponent(' ') is %20, ',' %2C, '+' %2B.
    InputBatch.apply(
        "p 0 10 20 0\np 1 10 20 1\np 2 12 -3 3\nw 5 6 -2\n"
            + "k 1 %20 Space\nk 2 %2B%2C Equal\nk 1 %C3%A9 ",
        target);

    // The last key line ends in a space with nothing after it, so its code arrives empty, recorded
    // as []. Flush comes once, after every line.
    assertEquals(
        List.of(
            "pointer 0 10 20 0",
            "pointer 1 10 20 1",
            "pointer 2 12 -3 3",
            "wheel 5 6 -2",
            "key 1 [ ] [Space]",
            "key 2 [+,] [Equal]",
            "key 1 [é] []",
            "flush"),
        calls);
  }
}
