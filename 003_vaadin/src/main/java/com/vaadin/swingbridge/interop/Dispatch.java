package com.vaadin.swingbridge.interop;

/**
 * Threading mode for a {@link VaadinCallback} handler.
 *
 * @see VaadinCallback#dispatch()
 * @see Invocation
 */
public enum Dispatch {

  /**
   * <b>Default.</b> The callback runs with Vaadin's session lock held.
   */
  ACCESS,

  /**
   * Like {@link #ACCESS}, but the Vaadin caller blocks until the
   * callback has run.
   */
  ACCESS_SYNCHRONOUSLY,

  /**
   * Like {@link #ACCESS}, but the callback is scheduled to run later;
   * the caller does not wait for it.
   */
  ACCESS_LATER
}
