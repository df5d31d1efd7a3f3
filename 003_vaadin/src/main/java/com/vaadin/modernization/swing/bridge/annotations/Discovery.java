package com.vaadin.modernization.swing.bridge.annotations;

/**
 * How should the discovery for this service class work.
 *
 */
public enum Discovery {
    /**
     * Not specified.
     */
    AUTO,
    /**
     * Allocate a temporary instance and decide based on class extending
     * java.awt.Window.
     */
    WINDOW,
    /**
     * This is singleton instance.
     */
    SINGLETON,
    /**
     * Public methods are only static methods, do not allocate the service
     * class.
     */
    STATIC_ONLY

}
