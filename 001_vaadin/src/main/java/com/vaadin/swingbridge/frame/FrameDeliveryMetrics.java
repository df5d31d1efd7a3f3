package com.vaadin.swingbridge.frame;

/**
 * Instrumentation hooks for a delivery run.
 * <p>
 * Implementations may be called from different threads, so they must be cheap
 * and thread-compatible.
 */
public interface FrameDeliveryMetrics {

    /** Do-nothing metrics. */
    FrameDeliveryMetrics NONE = new FrameDeliveryMetrics() {
        // All three hooks are empty, so this shared instance adds no cost on whichever thread
        // calls it.
        @Override
        public void guestThreadPost() {
        }

        @Override
        public void adoptionDrain() {
        }

        @Override
        public void surfaceReconciled() {
        }
    };

    /** A body was posted to the guest thread. */
    void guestThreadPost();

    /** The reconcile queue was drained: a whole pass, not a surface. */
    void adoptionDrain();

    /** One surface was reconciled against its client copy. */
    void surfaceReconciled();
}
