package com.vaadin.swingbridge;

import java.util.Objects;

/**
 * Identifies a Swing application instance by the
 * {@link com.vaadin.flow.server.VaadinSession VaadinSession} id and the fully
 * qualified name of the Swing application's main class.
 */
public final class SwingBridgeSession {
    private final String vaadinSessionId;
    private final String swingAppMainFQN;

    public SwingBridgeSession(String vaadinSessionId, String swingAppMainFQN) {
        // Both parts are required, so id() never contains the text "null".
        this.vaadinSessionId = Objects.requireNonNull(vaadinSessionId, "vaadinSessionId cannot be null");
        this.swingAppMainFQN = Objects.requireNonNull(swingAppMainFQN, "swingAppMainFQN cannot be null");
    }

    /**
     * For example, "s1" and "app.Main" give "s1|app.Main".
     */
    public String id() {
        return vaadinSessionId + "|" + swingAppMainFQN;
    }

    public String vaadinSessionId() {
        return vaadinSessionId;
    }

    public String swingAppMainFQN() {
        return swingAppMainFQN;
    }
}
