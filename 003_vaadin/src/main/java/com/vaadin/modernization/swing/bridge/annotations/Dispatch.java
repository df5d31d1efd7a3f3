package com.vaadin.modernization.swing.bridge.annotations;

/**
 * Type of access to Swing API when @VaadinCallback annotation is used.
 *
 */
public enum Dispatch {
    /**
     * Access the Swing API asynchronously within EDT.
     */
    ACCESS,
    /**
     * Access the Swing API synchronously within EDT.
     */
    ACCESS_SYNCHRONOUSLY,
    /**
     * Access Swing API later within EDT. Marks the server
     * to require server push for this UI.
     */
    ACCESS_LATER;
}
