package com.vaadin.swingbridge.swt.internal;

/** Where browser input for one SWT application goes, in the application's coordinates. */
public interface InputTarget {

  /**
   * A pointer move, press or release.
   *
   * @param kind 0 move, 1 press, 2 release
   * @param button 1 left, 2 middle, 3 right; 0 for none
   */
  void pointer(byte kind, int x, int y, int button);

  /** A wheel turn of {@code lines} lines at the point; positive scrolls down. */
  void wheel(int x, int y, int lines);

  /**
   * A key press or release.
   *
   * @param kind 1 press, 2 release
   * @param key the browser's {@code KeyboardEvent.key}
   * @param code the browser's {@code KeyboardEvent.code}
   */
  void key(byte kind, String key, String code);

  /** Ends a batch of input. */
  void flush();
}
