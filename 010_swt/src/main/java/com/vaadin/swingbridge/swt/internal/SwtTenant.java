package com.vaadin.swingbridge.swt.internal;

/** One bridged SWT application, as the runtime exposes it to the bridge. */
public interface SwtTenant extends InputTarget {

  /** A cursor move with no tracked button. */
  byte MOVE = 0;
  /** A press of the tracked button. */
  byte DOWN = 1;
  /** A release of the tracked button. */
  byte UP = 2;

  /**
   * Every place that sets or reads this key must use this same string.
   */
  String MAIN_WINDOW = "swingbridge.swt.mainWindow";

  /** Starts the application. */
  void start();

  /** Resizes the application's client area. */
  void resize(int width, int height);

  /** Captures the application's current frame. */
  SwtFrame capture();

  /** Runs {@code task} on the application thread, waiting for it to finish. */
  boolean execute(Runnable task);

  /** Like {@link #execute} but returns without waiting for the task to finish. */
  boolean executeLater(int delay, Runnable task);

  /** Initiates a graceful shutdown. */
  void close();

  /** Stops the application immediately. */
  void destroy();
}
