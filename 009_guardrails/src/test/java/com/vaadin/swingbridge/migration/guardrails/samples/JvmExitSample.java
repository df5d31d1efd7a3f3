package com.vaadin.swingbridge.migration.guardrails.samples;

/** Breaks the JVM-exit rule three times, none of them in a main method. */
public class JvmExitSample {

    void quit() {
        System.exit(1);
    }

    void exit() {
        Runtime.getRuntime().exit(2);
    }

    void halt() {
        Runtime.getRuntime().halt(3);
    }
}
