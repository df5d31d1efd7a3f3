/*
 * Immutable key pairing a Vaadin session id with a Swing main class name, both non-null; id()
 * joins them with "|", so "s1" and "app.Main" give "s1|app.Main", used by SwingBridgeRunner as map
 * key and thread group name.
 */
package com.vaadin.modernization.swing.bridge.utility;

import java.util.Objects;

public final class SwingBridgeSession {

    private final String vaadinSessionId;
    private final String swingAppMainFQN;

    SwingBridgeSession(String vaadinSessionId, String swingAppMainFQN) {
        this.vaadinSessionId = Objects.requireNonNull(vaadinSessionId, "vaadinSessionId cannot be null");
        this.swingAppMainFQN = Objects.requireNonNull(swingAppMainFQN, "swingAppMainFQN cannot be null");
    }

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
