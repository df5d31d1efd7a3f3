package com.vaadin.swingbridge.migration.guardrails.samples;

import javax.swing.JPanel;

/** Breaks the static-components rule. */
public class StaticComponentSample {

    static final JPanel PANEL = new JPanel();
}
