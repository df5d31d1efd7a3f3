package com.vaadin.swingbridge.codegen.scanner;

import com.vaadin.swingbridge.interop.Discovery;

import java.util.List;

/**
 * A class annotated with {@code @Expose} or {@code @Callback}.
 */
public record AnnotatedClass(
    String internalName,
    String qualifiedName,
    List<AnnotatedMethod> methods,
    Discovery discovery,
    String factoryMethod
) {
}
