package com.vaadin.modernization.swing.bridge.codegen;

import com.vaadin.modernization.swing.bridge.codegen.generator.NamingConventions;
import com.vaadin.modernization.swing.bridge.codegen.scanner.AnnotatedClass;

/**
 * Intermediate model produced by {@link com.vaadin.modernization.swing.bridge.codegen.generator.BridgeCodeGenerator}
 * after scanning. Holds naming and package information for one annotated class.
 *
 * @param annotatedClass   the scanned class model
 * @param mainClassFqn     FQN of the Swing main class (override, detected, or the annotated class itself)
 * @param targetPackage    package of the annotated class
 * @param bridgeInterfaceName simple name of the generated interface
 * @param bridgeProxyName     simple name of the generated proxy class
 * @param bridgeMetadataName  simple name of the generated metadata class
 */
public record BridgeModel(
        AnnotatedClass annotatedClass,
        String mainClassFqn,
        String targetPackage,
        String bridgeInterfaceName,
        String bridgeProxyName,
        String bridgeMetadataName) {

    /**
     * Both name and package come from the qualified name. For example, "com.example.MyComponent"
     * gives package "com.example" and the names MyComponentBridge, MyComponentBridgeProxy and
     * MyComponentBridgeMetadata. A class in the default package gets an empty targetPackage.
     */
    public static BridgeModel from(AnnotatedClass ac, String mainClassFqn) {
        String simpleName = NamingConventions.simpleClassName(ac.qualifiedName());
        String pkg = NamingConventions.packageName(ac.qualifiedName());
        return new BridgeModel(
            ac,
            mainClassFqn,
            pkg,
            simpleName + "Bridge",
            simpleName + "BridgeProxy",
            simpleName + "BridgeMetadata"
        );
    }
}
