package com.vaadin.swingbridge.frame;

import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The polling strategy: at a fixed cadence, reconcile overlays and send one
 * frame per tracked surface, unconditionally. The cadence comes from the
 * {@value #FRAME_UPDATE_INTERVAL_PROPERTY} system property.
 */
public final class PollingFrameDelivery implements FrameDeliveryStrategy {

    private static final Logger LOG = LoggerFactory
            .getLogger(PollingFrameDelivery.class);

    /** System property to override the frame update interval (ms). */
    private static final String FRAME_UPDATE_INTERVAL_PROPERTY = "swingbridge.frameUpdateInterval";

    /** Default frame update interval (100ms = 10 FPS). */
    private static final int DEFAULT_FRAME_UPDATE_INTERVAL_MS = 100;

    /** Minimum allowed frame update interval (~14 FPS). */
    private static final int MIN_FRAME_UPDATE_INTERVAL_MS = 71;

    /**
     * Keeps at most one body posted. A tick that finds it set is skipped, not queued.
     */
    private final AtomicBoolean tickInFlight = new AtomicBoolean();
    private volatile boolean running;
    private Registration nextTick;

    /** {@inheritDoc} */
    @Override
    public void start(FrameDeliveryContext context) {
        // Read here only for the log. Each tick rereads the property, so a change applies from the
        // next tick.
        int intervalMs = frameUpdateIntervalMs();
        running = true;
        // Delay 0, so the first frames go out at once.
        armNextTick(context, 0);
        LOG.debug("Polling frame delivery active, interval {} ms.", intervalMs);
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        running = false; // tickInFlight may still be set by a condemned
                         // tick's finally.
        if (nextTick != null) {
            nextTick.remove();
            nextTick = null;
        }
    }

    private void armNextTick(FrameDeliveryContext context, long delayMs) {
        if (!running) {
            return;
        }
        nextTick = context.scheduler().after(delayMs, () -> tick(context));
    }

    private void tick(FrameDeliveryContext context) {
        if (!running) {
            return;
        }
        // The next tick is armed before the in-flight check, so a slow body skips ticks but never
        // stops the cadence.
        armNextTick(context, frameUpdateIntervalMs());
        if (!tickInFlight.compareAndSet(false, true)) {
            return;
        }
        Runnable body = () -> {
            try {
                context.syncOverlays();
                // The loop runs over a snapshot of the tracked ids.
                for (String surface : new ArrayList<>(
                        context.trackedSurfaceIds())) {
                    context.sendFrame(surface);
                }
            } catch (RuntimeException | Error e) {
                LOG.error("Frame updater error", e);
            } finally {
                // Without this the flag stays set and no later tick runs.
                tickInFlight.set(false);
            }
        };
        if (!context.postToGuestThread(body)) {
            // The body will never run, so its finally cannot clear the flag. The next tick tries
            // again.
            tickInFlight.set(false);
            LOG.debug("Frame updater dispatch failed; skipping this tick.");
        }
    }

    /**
     * Reads the frame-update interval with validation.
     * <p>
     * Sourced from the {@value #FRAME_UPDATE_INTERVAL_PROPERTY} system
     * property; missing, invalid or too small values fall back to the default.
     *
     * @return the frame update interval in milliseconds
     */
    static int frameUpdateIntervalMs() {
        String value = System.getProperty(FRAME_UPDATE_INTERVAL_PROPERTY);
        if (value == null || value.isBlank()) {
            return DEFAULT_FRAME_UPDATE_INTERVAL_MS;
        }
        try {
            int intervalMs = Integer.parseInt(value.trim());
            // Example: 50 falls back to the default 100, not to the minimum 71. Values from 71
            // upward are used as given, with no upper bound.
            if (intervalMs < MIN_FRAME_UPDATE_INTERVAL_MS) {
                LOG.warn(
                        "System property '{}' value {} is below minimum {}. "
                                + "Using default: {} ms.",
                        FRAME_UPDATE_INTERVAL_PROPERTY, intervalMs,
                        MIN_FRAME_UPDATE_INTERVAL_MS,
                        DEFAULT_FRAME_UPDATE_INTERVAL_MS);
                return DEFAULT_FRAME_UPDATE_INTERVAL_MS;
            }
            return intervalMs;
        } catch (NumberFormatException e) {
            LOG.warn(
                    "System property '{}' has invalid value '{}'. Using default: {} ms.",
                    FRAME_UPDATE_INTERVAL_PROPERTY, value,
                    DEFAULT_FRAME_UPDATE_INTERVAL_MS);
            return DEFAULT_FRAME_UPDATE_INTERVAL_MS;
        }
    }
}
