/*
 * Keeps one JavaFXBridgeInterop per pair of HTTP session id and JavaFX main class name, in a
 * static concurrent map shared by all threads. ensure creates the instance the first time a pair
 * is asked for and returns the same one afterwards. Both getCurrent forms read the session id from
 * the VaadinSession bound to the calling thread, so they fail off a Vaadin UI thread. The form
 * without a class name works only when exactly one main class is registered for that session.
 * clearForSession releases and drops every instance of one session.
 */
package com.vaadin.swingbridge.javafx.internal.interop;

import com.vaadin.flow.server.VaadinSession;
import com.vaadin.swingbridge.javafx.interop.JavaFXBridgeInterop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class JavaFXBridgeInteropRegistry {

    /**
     * Record equality covers both parts, so the same main class opened in two sessions gets two
     * separate instances.
     */
    private record Key(String vaadinSessionId, String mainClassFQN) {
    }

    private static final Map<Key, JavaFXBridgeInterop> INSTANCES = new ConcurrentHashMap<>();

    private JavaFXBridgeInteropRegistry() {
    }

    public static JavaFXBridgeInterop ensure(String vaadinSessionId,
            String mainClassFQN) {
        Objects.requireNonNull(vaadinSessionId, "vaadinSessionId");
        Objects.requireNonNull(mainClassFQN, "mainClassFQN");
        // computeIfAbsent makes creation atomic per key, so concurrent calls for the same pair
        // share one instance.
        return INSTANCES.computeIfAbsent(new Key(vaadinSessionId, mainClassFQN),
                k -> new JavaFXBridgeInterop(vaadinSessionId, mainClassFQN));
    }

    /**
     * Creates the instance if none exists yet, unlike the no-argument form, which only looks
     * instances up.
     */
    public static JavaFXBridgeInterop getCurrent(String mainClassFQN) {
        return ensure(currentVaadinSessionId(), mainClassFQN);
    }

    public static JavaFXBridgeInterop getCurrent() {
        String sessionId = currentVaadinSessionId();
        List<JavaFXBridgeInterop> matches = new ArrayList<>();
        // Keys are not indexed by session, so every entry is scanned and filtered by session id.
        INSTANCES.forEach((key, interop) -> {
            if (key.vaadinSessionId().equals(sessionId)) {
                matches.add(interop);
            }
        });
        if (matches.isEmpty()) {
            throw new IllegalStateException(
                    "No JavaFX application is running in this Vaadin session. "
                            + "Add a JavaFXBridge to a view first, or use "
                            + "JavaFXBridge.interop(mainClassFQN).");
        }
        if (matches.size() > 1) {
            throw new IllegalStateException(
                    "Several JavaFX applications run in this Vaadin session. "
                            + "Use JavaFXBridge.interop(mainClassFQN).");
        }
        return matches.get(0);
    }

    public static void clearForSession(String vaadinSessionId) {
        // Releases each matching instance before removing it in the same pass, and leaves other
        // sessions' entries untouched.
        INSTANCES.entrySet().removeIf(e -> {
            if (!e.getKey().vaadinSessionId().equals(vaadinSessionId)) {
                return false;
            }
            e.getValue().release();
            return true;
        });
    }

    private static String currentVaadinSessionId() {
        VaadinSession session = VaadinSession.getCurrent();
        if (session == null || session.getSession() == null) {
            throw new IllegalStateException(
                    "No Vaadin session: call this from a Vaadin UI thread");
        }
        // The id of the wrapped HTTP session is used as the key, not an id of the VaadinSession
        // object.
        return session.getSession().getId();
    }
}
