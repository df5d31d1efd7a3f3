package com.vaadin.swingbridge.interop;

/**
 * Thrown when a bridge cannot be set up or invoked — for example when the
 * annotated class or a factory method cannot be found, the bridge proxy cannot
 * be instantiated, or an invocation fails. The original cause is surfaced when
 * present.
 */
public class SwingBridgeInvocationException extends RuntimeException {

    /**
     * Setup and factory failures pass the underlying exception as cause; the timeout subclass uses
     * the message-only form.
     */
    public SwingBridgeInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SwingBridgeInvocationException(String message) {
        super(message);
    }
}
