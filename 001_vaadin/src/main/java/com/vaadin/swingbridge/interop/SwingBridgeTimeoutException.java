package com.vaadin.swingbridge.interop;

/**
 * Thrown when a Vaadin→Swing EDT call times out.
 */
public class SwingBridgeTimeoutException extends SwingBridgeInvocationException {

    public SwingBridgeTimeoutException(String methodName, long timeoutMs) {
        // For example, "Swing EDT call to 'save' timed out after 5000 ms". No cause is attached.
        super("Swing EDT call to '" + methodName + "' timed out after " + timeoutMs + " ms");
    }
}
