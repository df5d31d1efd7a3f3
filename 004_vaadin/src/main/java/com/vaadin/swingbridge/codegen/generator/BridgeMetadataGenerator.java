package com.vaadin.swingbridge.codegen.generator;

import com.vaadin.swingbridge.codegen.BridgeModel;
import com.vaadin.swingbridge.interop.Discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Generates the final class {@code <Name>BridgeMetadata} carrying the
 * constants the runtime needs to find and instantiate the bridge class:
 * the Swing main class FQN, the annotated class FQN, and the
 * discovery mode (see
 * {@link com.vaadin.swingbridge.interop.Discovery}) plus the
 * {@code SINGLETON} factory-method name when applicable.
 *
 * <p>This generator emits raw source text, not a JavaPoet file: the
 * metadata class has constant fields only and a small, fixed-shape
 * string template is enough.
 */
class BridgeMetadataGenerator {

    public void generate(BridgeModel model, Path outputDir) throws IOException {
        var discovery     = model.annotatedClass().discovery();
        String factoryMethod = model.annotatedClass().factoryMethod();

        StringBuilder sb = new StringBuilder();
        // Hand-built text has to stay in step with BridgeModel's names, because
        // BridgeCodeGenerator reports this same path.
        sb.append("package ").append(model.targetPackage()).append(";\n\n");
        sb.append("import com.vaadin.swingbridge.interop.Discovery;\n\n");
        sb.append("public final class ")
          .append(model.bridgeMetadataName())
          .append(" {\n\n");
        // Values are inserted without escaping. Class names and method names never contain a quote
        // or backslash, which keeps the literal intact.
        sb.append("    public static final String SWING_MAIN_CLASS = \"")
          .append(model.mainClassFqn()).append("\";\n\n");
        sb.append("    public static final String ANNOTATED_CLASS = \"")
          .append(model.annotatedClass().qualifiedName()).append("\";\n\n");
        // The generated code refers to the enum constant by name, so the runtime Discovery enum
        // must declare the same constant.
        sb.append("    public static final Discovery DISCOVERY_TYPE = Discovery.")
          .append(discovery.name()).append(";\n\n");
        // FACTORY_METHOD exists only for SINGLETON with a non-null name. Runtime code must not
        // assume the field is present otherwise.
        if (discovery == Discovery.SINGLETON && factoryMethod != null) {
            sb.append("    public static final String FACTORY_METHOD = \"")
              .append(factoryMethod).append("\";\n\n");
        }
        sb.append("    private ").append(model.bridgeMetadataName())
          .append("() {}\n");
        sb.append("}\n");

        Path packageDir = outputDir.resolve(
                model.targetPackage().replace('.', '/'));
        // Package directories are created here because JavaPoet's writeTo is not used. writeString
        // replaces any existing file.
        Files.createDirectories(packageDir);
        Files.writeString(packageDir.resolve(
                model.bridgeMetadataName() + ".java"), sb.toString());
    }
}
