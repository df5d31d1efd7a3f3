package com.vaadin.swingbridge.internal.runtime;

import com.vaadin.flow.server.SessionDestroyListener;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeScreenMetrics;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinComponentPeer;
import com.vaadin.swingbridge.internal.interop.SwingBridgeInteropRegistry;

import java.awt.EventQueue;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releases per-session SwingBridge state (guest hooks, interop registry, window
 * manager, drop targets, screen metrics, AWT listeners and the isolated
 * {@code AppContext}) when its Vaadin session is destroyed.
 *
 * <p>Teardown is chained off Vaadin's {@link SessionDestroyListener}. When the
 * listener fires on the Swing Event Dispatch Thread the steps run on a separate
 * thread; otherwise they run on the calling thread.
 *
 * <p>Teardown is best-effort: a failure in one step is logged and never blocks
 * the rest.
 */
public final class SwingBridgeSessionTeardown {

    /** Logger for per-session teardown and its caught failures. */
    private static final Logger LOG = LoggerFactory.getLogger(SwingBridgeSessionTeardown.class);

    /**
     * A pluggable, best-effort teardown step invoked with the Vaadin session id.
     *
     * @param name   human-readable step name, used in the failure log line
     * @param action the teardown to run for the session id
     */
    record Step(String name, Consumer<String> action) {
    }

    /**
     * A guest-registered pair of teardown hooks for one Vaadin session, run around
     * the bridge's own per-session release.
     *
     * <ul>
     *   <li>{@link #stop(String)} runs before the bridge releases anything.</li>
     *   <li>{@link #afterRelease(String)} runs <em>last</em>, once the bridge has
     *       released the session's state.</li>
     * </ul>
     */
    public interface GuestTeardown {

        /** Stops the guest's own threads for the Vaadin session. */
        default void stop(String vaadinSessionId) {
        }

        /**
         * Releases the guest's per-session state; runs after the bridge has
         * released the session's own state.
         */
        default void afterRelease(String vaadinSessionId) {
        }
    }

    /**
     * Identity hash codes of Vaadin service instances already chained with a
     * teardown listener, so registration happens once per service instance.
     * Entries are never evicted.
     */
    private static final Set<Integer> REGISTERED_SERVICES = ConcurrentHashMap.newKeySet();

    /**
     * Guest-registered per-Vaadin-session teardown hooks, keyed by Vaadin session
     * id. An entry is removed when the session's teardown runs.
     */
    private static final Map<String, GuestTeardown> GUEST_TEARDOWNS = new ConcurrentHashMap<>();

    /**
     * The steps run for a destroyed session, in order. A field rather than a
     * constant so the sequence can be replaced; doing so is only safe when no
     * teardown runs concurrently.
     */
    static volatile List<Step> steps = defaultSteps();

    private SwingBridgeSessionTeardown() {
    }

    /**
     * The ordered default teardown steps: the guest's {@link GuestTeardown} stop
     * hook first, then the bridge's own releases, then the guest's after-release
     * hook.
     */
    private static List<Step> defaultSteps() {
        // Guest threads stop before anything they use is released, and the AppContext is disposed
        // after the bridge's other per-session state. The list is immutable; replace the steps
        // field to change the order.
        return List.of(new Step("guest-stop", SwingBridgeSessionTeardown::runGuestStop),
                new Step("interop-clear", SwingBridgeInteropRegistry::clearForSession),
                new Step("window-manager-dispose", SwingBridgeWindowManager::disposeSession),
                new Step("droptargets-clear", VaadinComponentPeer::clearDropTargets),
                new Step("screen-metrics-clear", SwingBridgeScreenMetrics::disposeSession),
                new Step("awt-listeners-clear", SwingBridgeToolkit::clearAWTEventListeners),
                new Step("appcontext-release", SwingBridgeRunner::releaseSession),
                // Runs last, after the bridge's own per-session state is released.
                new Step("guest-after-release", SwingBridgeSessionTeardown::runGuestAfterRelease));
    }

    /**
     * Chains the per-session teardown listener onto the current Vaadin service.
     *
     * <p>Idempotent and safe outside a request (it no-ops when there is no
     * current service). Chained once per {@link com.vaadin.flow.server.VaadinService}
     * instance.
     */
    public static void ensureRegistered() {
        com.vaadin.flow.server.VaadinService service = com.vaadin.flow.server.VaadinService.getCurrent();
        if (service == null) {
            return;
        }
        // add returns false for a service already seen, so each service gets exactly one listener.
        if (REGISTERED_SERVICES.add(System.identityHashCode(service))) {
            service.addSessionDestroyListener(
                    // Intersection cast makes the lambda serializable.
                    (SessionDestroyListener & Serializable) event -> {
                        // Uses the wrapped HTTP session id, the same id createSession uses. A
                        // destroy event without a session does nothing.
                        var wrapped = event.getSession() == null ? null : event.getSession().getSession();
                        if (wrapped != null) {
                            teardown(wrapped.getId());
                        }
                    });
        }
    }

    /**
     * Registers a guest teardown hook pair for a Vaadin session; see {@link
     * GuestTeardown} for when each hook runs.
     */
    public static void registerGuestTeardown(String vaadinSessionId, GuestTeardown guestTeardown) {
        // A second registration for the same id replaces the first; only the latest hooks run.
        GUEST_TEARDOWNS.put(vaadinSessionId, guestTeardown);
    }

    /**
     * Best-effort teardown of all SwingBridge per-session state for the given
     * Vaadin session id. Null-safe.
     *
     * <p>Runs {@link #runSteps}, which can block for a long time, so when called
     * on the Swing Event Dispatch Thread it is handed to a daemon thread in the
     * system-scoped teardown thread group instead. Any other thread runs the
     * teardown directly.
     */
    public static void teardown(String vaadinSessionId) {
        if (vaadinSessionId == null) {
            return;
        }
        // releaseSession can wait up to 10 s per context, which must not stall the dispatch
        // thread. In that case teardown runs asynchronously and this method returns before it
        // finishes.
        if (EventQueue.isDispatchThread()) {
            Thread worker = new Thread(SwingBridgeRunner.teardownThreadGroup(),
                    () -> runSteps(vaadinSessionId), "swingbridge-teardown-" + vaadinSessionId);
            // Daemon, so a stuck teardown never keeps the JVM alive.
            worker.setDaemon(true);
            worker.start();
            return;
        }
        runSteps(vaadinSessionId);
    }

    /** Runs every teardown step, each in its own isolation. */
    private static void runSteps(String vaadinSessionId) {
        LOG.debug("Tearing down SwingBridge resources for Vaadin session {}", vaadinSessionId);
        // The volatile field is read once; replacing the steps mid-run does not affect a teardown
        // already running.
        for (Step step : steps) {
            try {
                step.action().accept(vaadinSessionId);
            } catch (Throwable t) {
                LOG.warn("SwingBridge teardown step '{}' failed for Vaadin session {}; continuing with remaining steps.",
                        step.name(), vaadinSessionId, t);
            }
        }
    }

    /** Tells the guest to stop its per-session threads. */
    private static void runGuestStop(String vaadinSessionId) {
        // get, not remove, so the hook is still there for the after-release step.
        GuestTeardown guest = GUEST_TEARDOWNS.get(vaadinSessionId);
        if (guest != null) {
            guest.stop(vaadinSessionId);
        }
    }

    /** Removes the guest hook and lets the guest release its final per-session state. */
    private static void runGuestAfterRelease(String vaadinSessionId) {
        // Removed before afterRelease runs, so the entry is gone even if that hook throws.
        GuestTeardown guest = GUEST_TEARDOWNS.remove(vaadinSessionId);
        if (guest != null) {
            guest.afterRelease(vaadinSessionId);
        }
    }
}
