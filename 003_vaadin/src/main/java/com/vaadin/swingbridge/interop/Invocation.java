package com.vaadin.swingbridge.interop;

/**
 * How a {@link ExposedMethod @ExposedMethod} call is dispatched
 * from Vaadin into the Swing component.
 *
 * @see ExposedMethod#invocation()
 */
public enum Invocation {

  /**
   * The caller blocks until the Swing method returns.
   */
  SYNC,

  /**
   * The call is queued; the caller does not wait for the Swing method
   * to return.
   */
  ASYNC
}
