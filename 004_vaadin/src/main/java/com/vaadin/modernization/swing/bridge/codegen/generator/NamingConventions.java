package com.vaadin.modernization.swing.bridge.codegen.generator;

/** Naming conventions for generated bridge artifacts. */
public final class NamingConventions {

    private NamingConventions() {}

    /** Returns the package portion of a qualified name. */
    public static String packageName(String fqn) {
        // A name without a dot belongs to the default package. packageName gives "", and
        // simpleClassName returns the name whole.
        int dot = fqn.lastIndexOf('.');
        return dot >= 0 ? fqn.substring(0, dot) : "";
    }

    /** Returns the simple class name of a qualified name. */
    public static String simpleClassName(String fqn) {
        int dot = fqn.lastIndexOf('.');
        return dot >= 0 ? fqn.substring(dot + 1) : fqn;
    }
}
