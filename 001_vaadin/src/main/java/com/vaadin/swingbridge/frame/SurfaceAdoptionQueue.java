package com.vaadin.swingbridge.frame;

import com.vaadin.flow.shared.Registration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconciles every pending surface's client overlay in one body, then retries
 * whatever is still owed.
 * <p>
 * A surface whose owner is still pending is skipped in a pass and left for a
 * later one. Deferred surfaces stay pending and are retried behind an
 * exponential backoff, as are bodies that could not be posted at all. A surface
 * deferred often enough is reported in the log.
 */
class SurfaceAdoptionQueue {

    private static final Logger LOG = LoggerFactory.getLogger(SurfaceAdoptionQueue.class);

    private final Reconciler reconciler;
    private final GuestThreadPoster poster;
    private final FrameScheduler scheduler;
    private final FrameDeliveryMetrics metrics;
    private final int baseRetryMs;
    private final int maxRetryMs;
    private final int warnAfterAttempts;

    /**
     * Surfaces owed a reconcile pass, mapped to how many passes have come back
     * deferred. {@code LinkedHashMap} with {@code putIfAbsent} coalesces a
     * re-enqueue without losing first-add order.
     */
    private final Map<String, Integer> pending = new LinkedHashMap<>();
    /** Pending surfaces signalled again since their current pass began. */
    private final Set<String> resignalled = new HashSet<>();
    /**
     * At most one drain is posted at a time. Cleared when the body ends or the post is declined.
     */
    private boolean drainInFlight;
    private Registration pendingRetry;
    /** Posts declined in a row; widens the backoff, reset on a successful post. */
    private int unreachablePosts;
    private boolean stopped;

    SurfaceAdoptionQueue(Reconciler reconciler, GuestThreadPoster poster,
            FrameScheduler scheduler, FrameDeliveryMetrics metrics,
            int baseRetryMs, int maxRetryMs, int warnAfterAttempts) {
        this.reconciler = reconciler;
        this.poster = poster;
        this.scheduler = scheduler;
        this.metrics = metrics;
        this.baseRetryMs = baseRetryMs;
        this.maxRetryMs = maxRetryMs;
        this.warnAfterAttempts = warnAfterAttempts;
    }

    /** A surface signalled adoption. Safe from any thread. */
    void enqueue(String surfaceId) {
        synchronized (this) {
            if (stopped) {
                return;
            }
            // An existing deferral count is kept, so re-enqueuing a stuck surface does not reset
            // its backoff.
            if (pending.putIfAbsent(surfaceId, 0) != null) {
                resignalled.add(surfaceId);
            }
            if (drainInFlight) {
                return;
            }
            drainInFlight = true;
        }
        postDrain();
    }

    /**
     * Runs the owed catch-up ahead of its backoff, unless every pending surface
     * has already been deferred at least {@code warnAfterAttempts} times.
     */
    void nudge() {
        synchronized (this) {
            if (stopped || pending.isEmpty() || drainInFlight) {
                return;
            }
            // Once every pending surface has reached the threshold, damage no longer starts drains
            // and only the backoff timer retries.
            if (lowestAttempts() >= warnAfterAttempts) {
                return;
            }
            drainInFlight = true;
        }
        postDrain();
    }

    /** Drops all pending work and cancels an armed retry. */
    void stop() {
        Registration armed;
        synchronized (this) {
            stopped = true;
            pending.clear();
            resignalled.clear();
            armed = pendingRetry;
            pendingRetry = null;
        }
        if (armed != null) {
            armed.remove();
        }
    }

    /** Posts a drain; when the post is declined the backoff widens and a retry is armed. */
    private void postDrain() {
        // A successful post resets only the declined-post count. Deferral counts are untouched.
        if (poster.post(this::runDrain)) {
            synchronized (this) {
                unreachablePosts = 0;
            }
            return;
        }
        synchronized (this) {
            drainInFlight = false;
            unreachablePosts++;
        }
        LOG.debug("No event queue for the reconcile body; retrying.");
        armRetry();
    }

    /**
     * The body: one pass over everything pending, then a retry if anything is
     * still owed.
     */
    private void runDrain() {
        metrics.adoptionDrain();
        try {
            List<String> order;
            synchronized (this) {
                if (stopped) {
                    return;
                }
                // Snapshot of the keys. A surface enqueued during the pass only joins pending and
                // waits for the next pass.
                order = new ArrayList<>(pending.keySet());
            }
            for (String surface : order) {
                synchronized (this) {
                    if (!pending.containsKey(surface)) {
                        continue; // no longer pending
                    }
                    resignalled.remove(surface);
                }
                // A skip adds no attempt, so a surface waiting on its owner does not back off. If
                // its owner came earlier in this pass and cleared, it is handled in this same
                // pass.
                if (waitsForAnOwner(surface)) {
                    continue; // left for a pass after its owner's
                }
                settle(surface, verdictFor(surface));
            }
        } finally {
            boolean owedMore;
            synchronized (this) {
                // Runs on every exit, including the stopped return, so drainInFlight never stays
                // set.
                drainInFlight = false;
                owedMore = !pending.isEmpty();
            }
            if (owedMore) {
                armRetry();
            }
        }
    }

    /**
     * A reconcile that throws is logged and treated as a deferral, so the
     * surface stays pending.
     */
    private Reconcile verdictFor(String surfaceId) {
        metrics.surfaceReconciled();
        try {
            return reconciler.reconcile(surfaceId);
        } catch (RuntimeException | Error e) {
            LOG.error("Reconciling surface {} failed", surfaceId, e);
            return Reconcile.DEFER;
        }
    }

    /** A confirmed reconcile clears; a deferral stays pending, counted. */
    private void settle(String surfaceId, Reconcile verdict) {
        if (verdict != Reconcile.DEFER) {
            synchronized (this) {
                if (!resignalled.remove(surfaceId)) {
                    pending.remove(surfaceId);
                }
            }
            return;
        }
        int attempts;
        synchronized (this) {
            if (!pending.containsKey(surfaceId)) {
                return; // removed while it was being reconciled
            }
            // Counts this deferral and returns the new total.
            attempts = pending.merge(surfaceId, 1, Integer::sum);
        }
        // Logged once, when the count first reaches the threshold.
        if (attempts == warnAfterAttempts) {
            LOG.warn("Surface {} could not be reconciled after {} attempts; "
                    + "still waiting, retrying at up to {} ms.", surfaceId,
                    attempts, maxRetryMs);
        }
    }

    /**
     * Whether any direct or indirect owner of {@code surfaceId} is still
     * pending.
     */
    private boolean waitsForAnOwner(String surfaceId) {
        // Breadth-first walk up the owner chain. The surface is marked seen first, so an ownership
        // cycle ends the walk.
        Deque<String> toVisit = new ArrayDeque<>(ownersOf(surfaceId));
        Set<String> seen = new HashSet<>();
        seen.add(surfaceId);
        while (!toVisit.isEmpty()) {
            String owner = toVisit.poll();
            if (!seen.add(owner)) {
                continue;
            }
            synchronized (this) {
                if (pending.containsKey(owner)) {
                    return true;
                }
            }
            toVisit.addAll(ownersOf(owner));
        }
        return false;
    }

    /** The owners of a surface; a failing lookup counts as no owners. */
    private Set<String> ownersOf(String surfaceId) {
        try {
            return reconciler.ownersOf(surfaceId);
        } catch (RuntimeException | Error e) {
            LOG.error("Resolving the owners of surface {} failed", surfaceId, e);
            return Set.of();
        }
    }

    /** Replaces any armed retry with a new one, delayed by the current backoff. */
    private void armRetry() {
        int backoffSteps;
        synchronized (this) {
            // Only one retry is armed at a time.
            if (pendingRetry != null) {
                pendingRetry.remove();
                pendingRetry = null;
            }
            if (stopped || pending.isEmpty()) {
                return;
            }
            // The least-deferred surface sets the pace, so one stuck surface does not slow the
            // others. Declined posts can widen it. Example: a count of 0 or 1 gives 0 steps, 3
            // gives 2 steps.
            backoffSteps = Math.max(0, Math.max(lowestAttempts(), unreachablePosts) - 1);
        }
        // Delay is base << steps, capped. Example: 2 steps give 50 << 2 = 200 ms, and 7 steps give
        // 6400, capped to 5000. The long cast and the shift limit of 20 keep the shift from
        // overflowing.
        long delayMs = Math.min(maxRetryMs, (long) baseRetryMs << Math.min(backoffSteps, 20));
        // stop may run while the timer is armed outside the lock. The recheck below cancels it in
        // that case.
        Registration armed = scheduler.after(delayMs, this::retryNow);
        synchronized (this) {
            if (stopped) {
                armed.remove();
            } else {
                pendingRetry = armed;
            }
        }
    }

    private void retryNow() {
        synchronized (this) {
            pendingRetry = null;
            // A drain already in flight arms its own retry in its finally if work is still owed.
            if (stopped || pending.isEmpty() || drainInFlight) {
                return;
            }
            drainInFlight = true;
        }
        postDrain();
    }

    /**
     * Callers hold the lock. An empty map gives 0.
     */
    private int lowestAttempts() {
        return pending.values().stream()
                .mapToInt(Integer::intValue)
                .min()
                .orElse(0);
    }

    /** Whether nothing is owed. */
    synchronized boolean isEmpty() {
        return pending.isEmpty();
    }

    /** Reconciles one surface and resolves its owners. */
    interface Reconciler {
        Reconcile reconcile(String surfaceId);

        /**
         * The surfaces that own {@code surfaceId}.
         */
        Set<String> ownersOf(String surfaceId);
    }
}
