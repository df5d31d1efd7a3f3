package com.vaadin.swingbridge.window;

/**
 * Hint constants that callers attach to a Swing window as client
 * properties.
 *
 * <h2>Supported hints</h2>
 *
 * <ul>
 *   <li>{@link #MODALITY} &mdash; {@link Modality#MODAL} or
 *   {@link Modality#MODELESS}.</li>
 * </ul>
 *
 * <h2>Usage</h2>
 *
 * <pre>{@code
 * JDialog dlg = new JDialog(parentWindow);
 * dlg.getRootPane().putClientProperty(
 *     WindowHints.MODALITY, WindowHints.Modality.MODELESS);
 * dlg.setVisible(true);
 * }</pre>
 */
public final class WindowHints {

  /**
   * Client-property key for window-modality hints. The value, when
   * set, should be one of the {@link Modality} enum constants.
   */
  public static final String MODALITY = "com.vaadin.swingbridge.window.modality";

  /**
   * This class only holds the MODALITY key and the Modality enum. The key carries the package name
   * as a prefix, keeping it apart from other client-property keys.
   */
  private WindowHints() {
  }

  /** Modality semantics: {@code MODAL} blocks parent input,
   * {@code MODELESS} lets the parent stay interactive. */
  public enum Modality { MODAL, MODELESS }
}
