package com.vaadin.swingbridge.internal.interop;

import com.vaadin.flow.server.VaadinSession;
import com.vaadin.swingbridge.internal.runtime.SwingBridgeSessionTeardown;
import com.vaadin.swingbridge.interop.SwingBridgeInterop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the (vaadinSessionId, swingMainClass) -> {@link SwingBridgeInterop}
 * instance map.
 *
 * <p>Every lookup for the same Swing app within one Vaadin session returns
 * the same bridge instance.
 *
 * <p>Lifecycle: when a session ends, {@link #clearForSession(String)} removes
 * every entry for that session and calls its
 * {@link SwingBridgeInterop#releaseOnSessionEnd()} hook. The binding to the
 * session teardown is done by
 * {@link com.vaadin.swingbridge.internal.runtime.SwingBridgeSessionTeardown}.
 */
public final class SwingBridgeInteropRegistry {

    /**
     * A single static map shared by all sessions. ConcurrentHashMap lets concurrent sessions
     * register and tear down without external locking.
     */
    private static final Map<Key, SwingBridgeInterop> INSTANCES = new ConcurrentHashMap<>();

    private SwingBridgeInteropRegistry() {}

    /**
     * Returns the unique interop currently registered against the calling
     * Vaadin session &mdash; or throws an informative
     * {@link IllegalStateException} if zero or more than one app is running.
     */
    public static SwingBridgeInterop getCurrent() {
        // Scans every session's entries and never creates one. Exactly one match is required, so
        // zero or several apps in the session both throw.
        String vaadinSessionId = currentVaadinSessionId();

        List<SwingBridgeInterop> matches = new ArrayList<>();
        for (Map.Entry<Key, SwingBridgeInterop> e : INSTANCES.entrySet()) {
            if (e.getKey().vaadinSessionId.equals(vaadinSessionId)) {
                matches.add(e.getValue());
            }
        }

        if (matches.isEmpty()) {
            throw new IllegalStateException("No Swing app is running in this Vaadin session. "
                + "Add a SwingBridge to a view first, or call "
                + "SwingBridge.interop(swingMainFQN) to register one explicitly.");
        }
        if (matches.size() > 1) {
            throw new IllegalStateException("Multiple Swing apps are running in this Vaadin session. "
                + "Use SwingBridge.interop(swingMainFQN) to disambiguate.");
        }
        return matches.get(0);
    }

    /**
     * Returns the interop for the named Swing main class within the calling
     * Vaadin session, creating an entry if absent.
     */
    public static SwingBridgeInterop getCurrent(String swingMainFQN) {
        Objects.requireNonNull(swingMainFQN, "swingMainFQN");
        String vaadinSessionId = currentVaadinSessionId();
        return getOrCreate(vaadinSessionId, swingMainFQN);
    }

    /**
     * Returns the interop entry for the supplied (session, class) pair,
     * creating it if necessary.
     */
    public static SwingBridgeInterop ensure(String vaadinSessionId, String swingMainFQN) {
        Objects.requireNonNull(vaadinSessionId, "vaadinSessionId");
        Objects.requireNonNull(swingMainFQN, "swingMainFQN");
        return getOrCreate(vaadinSessionId, swingMainFQN);
    }

    private static SwingBridgeInterop getOrCreate(String vaadinSessionId, String swingMainFQN) {
        // Make sure the session-teardown hook is wired before handing out
        // an interop.
        SwingBridgeSessionTeardown.ensureRegistered();
        // computeIfAbsent guarantees one instance per key even under concurrent callers. The
        // SwingBridgeInterop constructor runs inside it and must not modify INSTANCES.
        return INSTANCES.computeIfAbsent(
            new Key(vaadinSessionId, swingMainFQN),
            k -> new SwingBridgeInterop(vaadinSessionId, swingMainFQN));
    }

    /**
     * Clears every entry tied to the supplied Vaadin session id, running
     * each entry's release hook.
     */
    public static void clearForSession(String vaadinSessionId) {
        // The hook runs before its entry is removed. If a hook throws, the sweep stops and the
        // exception propagates. That entry and any not yet visited stay in the map.
        INSTANCES.entrySet().removeIf(e -> {
            if (!e.getKey().vaadinSessionId.equals(vaadinSessionId)) {
                return false;
            }
            // Run the release hook before dropping the entry.
            e.getValue().releaseOnSessionEnd();
            return true;
        });
    }

    private static String currentVaadinSessionId() {
        VaadinSession session = VaadinSession.getCurrent();
        // The key is the id of the underlying HTTP session, not of the VaadinSession object.
        if (session == null || session.getSession() == null) {
            throw new IllegalStateException(
                "SwingBridge.interop() called outside a Vaadin session context");
        }
        return session.getSession().getId();
    }

    /**
     * Record equality by value makes the pair usable as a map key.
     */
    private record Key(String vaadinSessionId, String swingMainFQN) {}
}
