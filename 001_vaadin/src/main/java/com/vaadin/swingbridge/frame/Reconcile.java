package com.vaadin.swingbridge.frame;

/**
 * What one reconcile pass made of a surface.
 */
public enum Reconcile {
    /** Reconciled. */
    DONE,
    /** The client copy was not reachable; retry on the next pass. */
    DEFER;
}
