package com.vaadin.swingbridge.frame;

import com.vaadin.flow.shared.Registration;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push on desktop events: damage pushes pixels, surface changes drive adoption.
 * <p>
 * {@link FramePump} caps the frame rate, and {@link SurfaceAdoptionQueue}
 * retries reconcile work that could not be delivered.
 */
public final class PushFrameDelivery implements FrameDeliveryStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(PushFrameDelivery.class);

    private static final String FRAME_RATE_CAP_PROPERTY = "swingbridge.frameRateCap";
    /** 25 ms = 40 Hz. */
    private static final int DEFAULT_FRAME_RATE_CAP_MS = 25;
    private static final int MIN_FRAME_RATE_CAP_MS = 8;

    /** Base delay of the reconcile retry backoff. */
    private static final int BASE_RECONCILE_RETRY_MS = 50;
    /** Backoff ceiling. */
    private static final int MAX_RECONCILE_RETRY_MS = 5000;
    /**
     * Deferred attempts before a stuck surface is logged. Retrying does not stop
     * there; it goes on at up to the ceiling.
     */
    private static final int WARN_AFTER_RECONCILE_ATTEMPTS = 3;

    private FramePump pump;
    private SurfaceAdoptionQueue adoptions;
    private Registration damageRegistration;
    private Registration lifecycleRegistration;

    /** {@inheritDoc} */
    @Override
    public void start(FrameDeliveryContext context) {
        FrameDeliveryMetrics metrics = context.metrics();
        // Both the pump and the adoption queue post through this wrapper, so every post is
        // counted.
        GuestThreadPoster poster = body -> {
            metrics.guestThreadPost();
            return context.postToGuestThread(body);
        };
        // Passed as a method reference, so each push rereads the property.
        FramePump pump = new FramePump(System::nanoTime,
                PushFrameDelivery::frameRateCapMs, context.scheduler(), poster,
                surfaces -> sendFrames(context, surfaces));
        SurfaceAdoptionQueue adoptions = new SurfaceAdoptionQueue(
                reconciler(context), poster, context.scheduler(), metrics,
                BASE_RECONCILE_RETRY_MS, MAX_RECONCILE_RETRY_MS,
                WARN_AFTER_RECONCILE_ATTEMPTS);

        this.pump = pump;
        this.adoptions = adoptions;
        // Listeners are registered before the catch-up loop. Events during the loop coalesce with
        // it, because the pump keeps a set and the queue uses putIfAbsent.
        this.lifecycleRegistration = context
                .onSurfaceChanged(adoptions::enqueue);
        this.damageRegistration = context.onDamage(surface -> {
            pump.onDamage(surface);
            // Damage also hurries owed adoption work ahead of its backoff.
            adoptions.nudge();
        });
        // Surfaces tracked before this start get a frame and adoption too.
        for (String surfaceId : context.trackedSurfaceIds()) {
            pump.onDamage(surfaceId);
            adoptions.enqueue(surfaceId);
        }

        LOG.debug("Push frame delivery active, rate cap {} ms.", frameRateCapMs());
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        // Listeners go first, so no new damage or lifecycle event reaches the pump or queue after
        // they stop. Each field is nulled, so stop is harmless before start and when repeated.
        if (damageRegistration != null) {
            damageRegistration.remove();
            damageRegistration = null;
        }
        if (lifecycleRegistration != null) {
            lifecycleRegistration.remove();
            lifecycleRegistration = null;
        }
        if (pump != null) {
            pump.stop();
            pump = null;
        }
        if (adoptions != null) {
            adoptions.stop();
            adoptions = null;
        }
    }

    private SurfaceAdoptionQueue.Reconciler reconciler(FrameDeliveryContext context) {
        return new SurfaceAdoptionQueue.Reconciler() {
            @Override
            public Reconcile reconcile(String surfaceId) {
                return context.reconcileSurface(surfaceId);
            }

            @Override
            public Set<String> ownersOf(String surfaceId) {
                return context.ownersOf(surfaceId);
            }
        };
    }

    private void sendFrames(FrameDeliveryContext context, Set<String> surfaces) {
        for (String surface : surfaces) {
            try {
                context.sendFrame(surface);
            } catch (RuntimeException | Error e) {
                LOG.error("Frame update failed for {}", surface, e);
            }
        }
    }

    /**
     * Reads the frame rate cap with validation.
     * <p>
     * Sourced from the {@value #FRAME_RATE_CAP_PROPERTY} system property;
     * missing, invalid or too small values fall back to the default.
     *
     * @return the frame rate cap in milliseconds
     */
    static int frameRateCapMs() {
        String cap = System.getProperty(FRAME_RATE_CAP_PROPERTY);
        if (cap == null || cap.isBlank()) {
            return DEFAULT_FRAME_RATE_CAP_MS;
        }
        try {
            int capMs = Integer.parseInt(cap.trim());
            // Example: 5 falls back to the default 25, not to the minimum 8. The minimum allows at
            // most 125 frames a second.
            if (capMs < MIN_FRAME_RATE_CAP_MS) {
                LOG.warn("System property '{}' value {} is below minimum {}. "
                        + "Using default: {} ms.", FRAME_RATE_CAP_PROPERTY, capMs,
                        MIN_FRAME_RATE_CAP_MS, DEFAULT_FRAME_RATE_CAP_MS);
                return DEFAULT_FRAME_RATE_CAP_MS;
            }
            return capMs;
        } catch (NumberFormatException e) {
            LOG.warn("System property '{}' has invalid value '{}'. Using default: {} ms.",
                    FRAME_RATE_CAP_PROPERTY, cap, DEFAULT_FRAME_RATE_CAP_MS);
            return DEFAULT_FRAME_RATE_CAP_MS;
        }
    }
}
