package com.vaadin.modernization.swing.bridge.codegen.generator;

import com.vaadin.modernization.swing.bridge.annotations.Discovery;
import com.vaadin.modernization.swing.bridge.codegen.BridgeModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Generates the {@code <SourceClass>BridgeMetadata} final utility class.
 *
 * <p>The metadata class contains compile-time constants describing the bridged class.
 *
 * <p>Generated shape:
 * <pre>{@code
 * import com.vaadin.modernization.swing.bridge.annotations.Discovery;
 *
 * public final class MyComponentBridgeMetadata {
 *     public static final String SWING_MAIN_CLASS = "com.example.Main";
 *     public static final String ANNOTATED_CLASS = "com.example.MyComponent";
 *     public static final Discovery DISCOVERY_TYPE = Discovery.SINGLETON;
 *     // FACTORY_METHOD only emitted when DISCOVERY_TYPE == SINGLETON and a factory method is set
 *     private MyComponentBridgeMetadata() {}
 * }
 * }</pre>
 */
public class BridgeMetadataGenerator {

    /**
     * The file is built as plain text. Each value goes straight into a string literal, so it must
     * be a plain class or method name with no quotes or backslashes. discovery must be non-null.
     */
    public void generate(BridgeModel model, Path outputDir) throws IOException {
        Discovery discovery = model.annotatedClass().discovery();
        String factoryMethod = model.annotatedClass().factoryMethod();

        StringBuilder sb = new StringBuilder();
        sb.append("package ").append(model.targetPackage()).append(";\n\n");
        sb.append("import com.vaadin.modernization.swing.bridge.annotations.Discovery;\n\n");
        sb.append("public final class ").append(model.bridgeMetadataName()).append(" {\n\n");
        sb.append("    public static final String SWING_MAIN_CLASS = \"")
          .append(model.mainClassFqn()).append("\";\n\n");
        sb.append("    public static final String ANNOTATED_CLASS = \"")
            .append(model.annotatedClass().qualifiedName()).append("\";\n\n");
        sb.append("    public static final Discovery DISCOVERY_TYPE = Discovery.")
            .append(discovery.name()).append(";\n\n");

        // This requires both SINGLETON and a non-null factory method. An empty string is still
        // emitted as a constant.
        if (discovery == Discovery.SINGLETON && factoryMethod != null) {
            sb.append("    public static final String FACTORY_METHOD = \"")
                .append(factoryMethod).append("\";\n\n");
        }

        // The private constructor keeps the constants-only class from being instantiated.
        sb.append("    private ").append(model.bridgeMetadataName()).append("() {}\n");
        sb.append("}\n");

        // This uses the same package-to-directory layout as JavaPoet's writeTo, so all three files
        // land side by side. createDirectories accepts an existing directory.
        Path packageDir = outputDir.resolve(model.targetPackage().replace('.', '/'));
        Files.createDirectories(packageDir);
        Files.writeString(packageDir.resolve(model.bridgeMetadataName() + ".java"), sb.toString());
    }
}
