package com.vaadin.swingbridge.codegen;

import com.vaadin.swingbridge.codegen.generator.NamingConventions;
import com.vaadin.swingbridge.codegen.scanner.AnnotatedClass;

/**
 * Resolved input model for the per-class code generators ({@code BridgeInterfaceGenerator},
 * {@code BridgeProxyGenerator}, {@code BridgeMetadataGenerator}).
 * Bundles the immutable {@link AnnotatedClass} with the names it
 * resolves to in the generated source set, so generators don't redo
 * the simple-name math.
 *
 * <p>All generated types live in the annotated class's own package.
 * The bridge interface mirrors the exposed methods; the proxy is the
 * concrete class implementing the interface and forwards every method
 * invocation to the Swing-side instance.
 */
public record BridgeModel(
        AnnotatedClass annotatedClass,
        String mainClassFqn,
        String targetPackage,
        String bridgeInterfaceName,
        String bridgeProxyName,
        String bridgeMetadataName) {

    /**
     * Build a model from an already-resolved {@link AnnotatedClass}
     * and the FQN of the Swing main class for the same JAR set.
     */
    public static BridgeModel from(AnnotatedClass ac, String mainClassFqn) {
        // For "com.example.FooButton" the simple name is "FooButton" and the package is
        // "com.example". That gives FooButtonBridge, FooButtonBridgeProxy and
        // FooButtonBridgeMetadata, all in com.example. A nested "Outer$Inner" keeps the '$' in
        // every derived name.
        String simpleName = NamingConventions.simpleClassName(ac.qualifiedName());
        String pkg = NamingConventions.packageName(ac.qualifiedName());
        return new BridgeModel(
                ac,
                mainClassFqn,
                pkg,
                simpleName + "Bridge",
                simpleName + "BridgeProxy",
                simpleName + "BridgeMetadata");
    }
}
