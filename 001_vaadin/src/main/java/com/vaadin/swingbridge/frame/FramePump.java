package com.vaadin.swingbridge.frame;

import com.vaadin.flow.shared.Registration;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The push strategy's damage-to-paint path: coalesce, rate-cap, defer.
 * <p>
 * Damaged surfaces are collected until one frame body runs; bodies are spaced
 * at least {@code rateCapMs} apart. Knows nothing about Vaadin, AWT or windows:
 * pixels go out through {@code sendFrames}, time comes from {@code nanoClock},
 * and the body is marshalled through {@link GuestThreadPoster}.
 */
class FramePump {

    private static final Logger LOG = LoggerFactory.getLogger(FramePump.class);

    private final LongSupplier nanoClock;
    private final IntSupplier rateCapMs;
    private final FrameScheduler scheduler;
    private final GuestThreadPoster poster;
    private final Consumer<Set<String>> sendFrames;

    // Guarded by this.
    private final Set<String> pending = new LinkedHashSet<>();
    /**
     * Set when a damage claims the push, and cleared when the body finishes or the post is
     * declined. At most one body is armed or posted at a time.
     */
    private boolean pushInFlight;
    private Registration deferredPush;
    private boolean stopped;
    private long lastPushNanos;
    /**
     * lastPushNanos means nothing before the first body, so the first push goes out with no wait.
     */
    private boolean everPushed;

    FramePump(LongSupplier nanoClock, IntSupplier rateCapMs,
            FrameScheduler scheduler, GuestThreadPoster poster,
            Consumer<Set<String>> sendFrames) {
        this.nanoClock = nanoClock;
        this.rateCapMs = rateCapMs;
        this.scheduler = scheduler;
        this.poster = poster;
        this.sendFrames = sendFrames;
    }

    /** Damage may arrive on any thread. */
    void onDamage(String surfaceId) {
        synchronized (this) {
            if (stopped) {
                return;
            }
            pending.add(surfaceId);
            if (pushInFlight) {
                return; // the body about to run carries this work
            }
            pushInFlight = true;
        }
        // Runs outside the lock, so the scheduler and poster are never called while holding the
        // monitor.
        armPush();
    }

    private void armPush() {
        long waitMs;
        synchronized (this) {
            if (!everPushed) {
                waitMs = 0;
            } else {
                long sinceMs = TimeUnit.NANOSECONDS
                        .toMillis(nanoClock.getAsLong() - lastPushNanos);
                // Example: with a 25 ms cap and the last push 10 ms ago, wait 15 ms. If it was 40
                // ms ago, the difference of -15 clamps to 0 and the body posts now.
                waitMs = Math.max(0, rateCapMs.getAsInt() - sinceMs);
            }
        }
        if (waitMs == 0) {
            postFrameBody();
            return;
        }
        // stop may have run between the check above and this call. It then saw no deferredPush, so
        // the timer is cancelled here instead.
        Registration armed = scheduler.after(waitMs, this::postFrameBody);
        synchronized (this) {
            if (stopped) {
                armed.remove();
            } else {
                deferredPush = armed;
            }
        }
    }

    private void postFrameBody() {
        synchronized (this) {
            deferredPush = null;
            if (stopped) {
                return;
            }
        }
        // On a declined post, pending keeps its surfaces but no retry is scheduled. They go out
        // with the next damage.
        if (!poster.post(this::runFrameBody)) {
            synchronized (this) {
                pushInFlight = false;
            }
            LOG.debug("No event queue for the frame body; the next damage "
                    + "will try again.");
        }
    }

    /** Cancel a deferred push. Idempotent; safe when stopped without start. */
    void stop() {
        Registration armed;
        synchronized (this) {
            stopped = true;
            armed = deferredPush;
            deferredPush = null;
            pending.clear();
        }
        if (armed != null) {
            armed.remove();
        }
    }

    /**
     * The body run on the guest thread: sends frames for everything pending,
     * then arms another push if more damage arrived meanwhile.
     */
    private void runFrameBody() {
        Set<String> windows;
        synchronized (this) {
            if (stopped) {
                return;
            }
            // Copied and cleared under the lock, so damage that arrives while frames are sent
            // lands in pending for the next body.
            windows = Set.copyOf(pending);
            pending.clear();
            // Stamped before sending, so the cap spaces the starts of bodies, not their ends.
            lastPushNanos = nanoClock.getAsLong();
            everPushed = true;
        }
        try {
            sendFrames.accept(windows);
        } catch (RuntimeException | Error e) {
            LOG.warn("Frame body failed for {} window(s)", windows.size(), e);
        } finally {
            boolean more;
            synchronized (this) {
                pushInFlight = false;
                more = !pending.isEmpty();
            }
            if (more) {
                synchronized (this) {
                    if (pushInFlight || stopped) {
                        // Between the clear above and this check, an onDamage may have claimed the
                        // push and armed its own body.
                        return; // a fresh damage already armed one
                    }
                    pushInFlight = true;
                }
                armPush();
            }
        }
    }
}
