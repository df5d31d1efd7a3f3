/*
 * Finds a bridge interface's generated companion classes by appending "Metadata" and "Proxy" to
 * its binary name and loading both through the interface's own class loader. It then reads the
 * metadata class's static constants reflectively into an immutable record. The Swing main class
 * and annotated class must be present, or resolution fails with SwingBridgeInvocationException. A
 * missing discovery constant falls back to WINDOW, and a missing factory method becomes null.
 */
package com.vaadin.swingbridge.internal.interop;

import com.vaadin.swingbridge.interop.Discovery;
import com.vaadin.swingbridge.interop.SwingBridgeInvocationException;

import java.lang.reflect.Field;

/**
 * Loads the generated metadata + proxy classes for a bridge interface and
 * exposes the build-time constants (Swing main class, annotated class,
 * proxy class, discovery type, factory method) as a simple record, read from
 * {@code <iface>Metadata} and {@code <iface>Proxy}.
 */
public class BridgeMetadataResolver {

    /**
     * factoryMethod is null when the metadata class declares no FACTORY_METHOD; bridgeInterface is
     * the exact type passed to resolve.
     */
    public record BridgeMetadata(
        String swingMainClass,
        String annotatedClass,
        Class<?> proxyClass,
        Class<?> bridgeInterface,
        Discovery discovery,
        String factoryMethod
    ) {}

    /**
     * For a bridge type com.example.Foo this loads com.example.FooMetadata and
     * com.example.FooProxy; nothing is cached here, so each call repeats the lookups and field
     * reads.
     */
    public static BridgeMetadata resolve(Class<?> bridgeType) {
        String baseName = bridgeType.getName();
        String metadataClassName = baseName + "Metadata";
        String proxyClassName = baseName + "Proxy";

        try {
            // Passing true for initialize runs the metadata class's static initializer, so its
            // constants hold their values before the fields are read below.
            Class<?> metadataClass = Class.forName(metadataClassName, true, bridgeType.getClassLoader());
            Class<?> proxyClass = Class.forName(proxyClassName, true, bridgeType.getClassLoader());
            String mainClass = readStaticStringField(metadataClass, "SWING_MAIN_CLASS");
            String annotatedClass = readStaticStringField(metadataClass, "ANNOTATED_CLASS");
            Discovery discovery = readDiscovery(metadataClass);
            String factoryMethod = readOptionalStaticStringField(metadataClass, "FACTORY_METHOD");
            return new BridgeMetadata(mainClass, annotatedClass, proxyClass, bridgeType, discovery, factoryMethod);
        } catch (ClassNotFoundException e) {
            throw new SwingBridgeInvocationException(
                "Cannot find bridge metadata or proxy class for " + bridgeType.getName()
                    + ". Ensure the swing-bridge-codegen-maven-plugin has run and generated the bridge code.",
                e);
        }
    }

    /**
     * field.get(null) reads a static field; both a missing field and denied access are rethrown,
     * so the named constant is mandatory.
     */
    private static String readStaticStringField(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            return (String) field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new SwingBridgeInvocationException(
                "Cannot read field " + fieldName + " from " + clazz.getName(), e);
        }
    }

    /**
     * Same read as readStaticStringField, except an undeclared field yields null instead of
     * failing.
     */
    private static String readOptionalStaticStringField(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            return (String) field.get(null);
        } catch (NoSuchFieldException e) {
            return null; // optional field
        } catch (IllegalAccessException e) {
            throw new SwingBridgeInvocationException(
                "Cannot read field " + fieldName + " from " + clazz.getName(), e);
        }
    }

    /**
     * An undeclared DISCOVERY_TYPE means WINDOW discovery; only denied access is treated as an
     * error.
     */
    private static Discovery readDiscovery(Class<?> metadataClass) {
        try {
            Field field = metadataClass.getDeclaredField("DISCOVERY_TYPE");
            return (Discovery) field.get(null);
        } catch (NoSuchFieldException e) {
            return Discovery.WINDOW;
        } catch (IllegalAccessException e) {
            throw new SwingBridgeInvocationException(
                "Cannot read DISCOVERY_TYPE from " + metadataClass.getName(), e);
        }
    }

    private BridgeMetadataResolver() {}
}
