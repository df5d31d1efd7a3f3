package com.vaadin.swingbridge.javafx;

import java.util.Objects;

/**
 * Identifies one JavaFX application running in one Vaadin session: the pair of the Vaadin session id
 * and the fully qualified name of the application's main class. {@link #id()} combines both into the
 * key for per-application resources.
 */
public final class JavaFXBridgeSession {

    private final String vaadinSessionId;

    private final String javafxAppMainFQN;

    JavaFXBridgeSession(String vaadinSessionId, String javafxAppMainFQN) {
        // Both parts are required, so id() never contains "null". idOf on its own accepts nulls
        // and renders them as "null".
        this.vaadinSessionId = Objects.requireNonNull(vaadinSessionId, "vaadinSessionId cannot be null");
        this.javafxAppMainFQN = Objects.requireNonNull(javafxAppMainFQN, "javafxAppMainFQN cannot be null");
    }

    /** The canonical "vaadinSessionId|appMainFQN" identity. */
    public String id() {
        return idOf(vaadinSessionId, javafxAppMainFQN);
    }

    /**
     * Composes the per-application id from the two identity components, also where no
     * {@link JavaFXBridgeSession} exists. Kept here so the separator is defined in one place.
     */
    public static String idOf(String vaadinSessionId, String javafxAppMainFQN) {
        // For example, ("abc", "com.example.Main") gives "abc|com.example.Main". Neither part is
        // escaped.
        return vaadinSessionId + "|" + javafxAppMainFQN;
    }

    public String vaadinSessionId() {
        return vaadinSessionId;
    }

    public String javafxAppMainFQN() {
        return javafxAppMainFQN;
    }
}
