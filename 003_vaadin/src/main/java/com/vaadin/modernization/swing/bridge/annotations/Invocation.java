package com.vaadin.modernization.swing.bridge.annotations;

/**
 * Should the exposed API be sent as synchronous and asynchronous calls. This
 * restricts what type of dispatch policies are even supported by the method.
 *
 */
public enum Invocation {
    /**
     * This is a synchronous call on current thread with JavaConnector. Do not do heavy things, this would block WebSocket.
     */
    SYNC,
    /**
     * This is an asynchronous call that goes through the queue and is reported as a failure in the same manner as other invocations.
     */
    ASYNC;

}
