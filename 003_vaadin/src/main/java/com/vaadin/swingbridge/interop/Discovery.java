package com.vaadin.swingbridge.interop;

/**
 * How a bridged class acquires its target component instances.
 */
public enum Discovery {

  /**
   * Automatic discovery.
   */
  AUTO,

  /**
   * Discover instances inside the enclosing Swing window hierarchy.
   */
  WINDOW,

  /**
   * One shared instance; every bridge binds against it.
   */
  SINGLETON,

  /**
   * Bind to the bridged class's {@code public static} methods
   * rather than discovered instances.
   */
  STATIC_ONLY
}
