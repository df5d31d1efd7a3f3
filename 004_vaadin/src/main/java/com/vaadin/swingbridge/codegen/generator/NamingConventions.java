package com.vaadin.swingbridge.codegen.generator;

/**
 * Splits fully-qualified class names into the package and simple-name
 * parts used to name the generated bridge types.
 */
public final class NamingConventions {

    private NamingConventions() {}

    /** Returns the package portion of a fully-qualified class name (empty for default package). */
    public static String packageName(String fqn) {
        // Only the last dot splits, so "a.b.Outer$Inner" gives package "a.b" and simple name
        // "Outer$Inner".
        int dot = fqn.lastIndexOf('.');
        // A name with no dot is in the default package, so the package is "".
        return dot >= 0 ? fqn.substring(0, dot) : "";
    }

    /** Returns the simple class name portion of a fully-qualified class name. */
    public static String simpleClassName(String fqn) {
        int dot = fqn.lastIndexOf('.');
        return dot >= 0 ? fqn.substring(dot + 1) : fqn;
    }

}
