package com.vaadin.swingbridge.frame;

/**
 * How bridged pixels reach the browser.
 * <p>
 * The owner is indifferent to the mechanism: it starts a strategy and stops it
 * later, and the strategy owns its own timers and registrations. Two exist: one
 * that pushes on desktop events, and one that polls at a fixed interval.
 */
public interface FrameDeliveryStrategy {

    /**
     * Timers running, listeners registered, first catch-up pass started.
     *
     * @param context
     *            the delivery owner
     */
    void start(FrameDeliveryContext context);

    /**
     * Cancel timers, remove listeners and drop any undelivered work.
     */
    void stop();
}
