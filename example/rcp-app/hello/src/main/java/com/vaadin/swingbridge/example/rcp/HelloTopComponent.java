package com.vaadin.swingbridge.example.rcp;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.openide.windows.TopComponent;

/**
 * The example application's one window: opened in the editor area at startup, and embedded
 * alone with {@code new NetBeansRcpBridge().embedTopComponent("HelloTopComponent")}.
 */
@TopComponent.Description(preferredID = "HelloTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "editor", openAtStartup = true)
public final class HelloTopComponent extends TopComponent {

    public HelloTopComponent() {
        setName("Hello");
        setLayout(new BorderLayout());
        add(new JLabel("Hello from a NetBeans Platform module", SwingConstants.CENTER), BorderLayout.CENTER);
    }
}
