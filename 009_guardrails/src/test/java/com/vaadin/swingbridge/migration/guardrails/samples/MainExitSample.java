package com.vaadin.swingbridge.migration.guardrails.samples;

/** Calls System.exit in its main method only. */
public class MainExitSample {

    public static void main(String[] args) {
        System.exit(0);
    }
}
