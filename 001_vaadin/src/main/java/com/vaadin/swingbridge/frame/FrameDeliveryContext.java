package com.vaadin.swingbridge.frame;

import com.vaadin.flow.shared.Registration;

import java.util.Collection;
import java.util.Set;

/**
 * What a {@link FrameDeliveryStrategy} needs from the delivery owner.
 * <p>
 * It carries the per-surface work both strategies share (reconciling overlays
 * and sending one surface's frame) and the two seams that differ: how a body is
 * marshalled onto the guest thread, and when it next runs. Each strategy uses
 * only the part it needs.
 */
public interface FrameDeliveryContext {

    /**
     * The surfaces to send frames for.
     */
    Collection<String> trackedSurfaceIds();

    /**
     * Encode one surface's pixels and deliver them to its client.
     *
     * @param surfaceId
     *            surface id
     */
    void sendFrame(String surfaceId);

    /**
     * Bring one surface's client overlay in line with its peer, and say whether
     * that held.
     *
     * @param surfaceId
     *            surface id
     * @return the verdict
     */
    Reconcile reconcileSurface(String surfaceId);

    /**
     * The surfaces that own {@code surfaceId}.
     *
     * @param surfaceId
     *            surface id
     * @return the owners
     */
    Set<String> ownersOf(String surfaceId);

    /**
     * The surfaces {@link #syncOverlays()} reconciles.
     */
    Collection<String> reconcilableSurfaceIds();

    /**
     * Reconcile every reconcilable surface once, ignoring the verdicts.
     */
    default void syncOverlays() {
        // Verdicts are dropped, so a deferred surface is not retried here. The polling strategy
        // calls this on every tick, so the next tick is the retry.
        for (String surfaceId : reconcilableSurfaceIds()) {
            reconcileSurface(surfaceId);
        }
    }

    /**
     * Run {@code body} on the guest thread.
     *
     * @param body
     *            the body to run
     * @return {@code true} when delivered; {@code false} when there is no event
     *         queue yet to run it on
     */
    boolean postToGuestThread(Runnable body);

    /**
     * Schedules deliveries.
     */
    FrameScheduler scheduler();

    /**
     * How the run is measured. Defaults to {@link FrameDeliveryMetrics#NONE}.
     */
    default FrameDeliveryMetrics metrics() {
        // Implementations that measure nothing need not override this, and callers can call the
        // hooks without a null check.
        return FrameDeliveryMetrics.NONE;
    }

    /**
     * Hook into surface damage.
     */
    Registration onDamage(SurfaceDamageListener listener);

    /**
     * Hook into surfaces appearing on and vanishing from the desktop.
     */
    Registration onSurfaceChanged(SurfaceLifecycleListener listener);
}
