package com.vaadin.modernization.swing.bridge.codegen.generator;

import com.squareup.javapoet.JavaFile;
import com.vaadin.modernization.swing.bridge.codegen.BridgeModel;
import com.vaadin.modernization.swing.bridge.codegen.scanner.AnnotatedClass;
import com.vaadin.modernization.swing.bridge.codegen.scanner.AnnotatedMethod;
import com.vaadin.modernization.swing.bridge.codegen.scanner.JarScanner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Code generator for the Swing bridge.
 *
 * <p>Scans the input Swing-side JARs via {@link JarScanner} and generates, for each
 * annotated class:
 * <ul>
 *   <li>{@code <Class>Bridge} — the bridge interface</li>
 *   <li>{@code <Class>BridgeProxy} — the generated implementation that dispatches calls to the EDT</li>
 *   <li>{@code <Class>BridgeMetadata} — constants describing the bridged class</li>
 * </ul>
 *
 * <p>When any exposed method signature references a non-platform reference type,
 * those types are passed to {@link SharedInterfaceExtractor} for extraction.</p>
 */
public class BridgeCodeGenerator {

    private final JarScanner scanner = new JarScanner();
    private final BridgeInterfaceGenerator interfaceGen = new BridgeInterfaceGenerator();
    private final BridgeProxyGenerator proxyGen = new BridgeProxyGenerator();
    private final BridgeMetadataGenerator metadataGen = new BridgeMetadataGenerator();
    private final SharedInterfaceExtractor sharedIfaceExtractor = new SharedInterfaceExtractor();

    /**
     * Scan the input JARs and generate all bridge artifacts into the given output directory.
     *
     * @param jarPaths  absolute paths to Swing-side JARs
     * @param outputDir directory where {@code .java} files will be written
     * @return list of generated file paths
     */
    public List<Path> generate(List<Path> jarPaths, Path outputDir) throws IOException {
        return generate(jarPaths, outputDir, null);
    }

    /**
     * Scan the input JARs and generate all bridge artifacts into the given output directory.
     *
     * @param jarPaths          absolute paths to Swing-side JARs
     * @param outputDir         directory where {@code .java} files will be written
     * @param mainClassOverride if non-null and non-blank, used as the SWING_MAIN_CLASS instead of the
     *                          auto-detected main class name
     * @return list of generated file paths
     */
    public List<Path> generate(List<Path> jarPaths, Path outputDir, String mainClassOverride) throws IOException {
        JarScanner.ScanResult scanResult = scanner.scan(jarPaths);

        List<Path> generatedFiles = new ArrayList<>();

        for (AnnotatedClass ac : scanResult.annotatedClasses()) {
            // Determine the main class name
            String mainClass;
            // The main class is chosen in this order: a non-blank override, then the main class
            // detected by the scan, then the annotated class itself. The override and the detected
            // name apply to every annotated class in this run.
            if (mainClassOverride != null && !mainClassOverride.isBlank()) {
                mainClass = mainClassOverride;
            } else if (scanResult.mainClassName() != null) {
                mainClass = scanResult.mainClassName();
            } else {
                mainClass = ac.qualifiedName();
            }

            // The recorded paths below are built from the model, not returned by the writers. They
            // must match where writeTo and the metadata generator place files, with package dots
            // turned into directories.
            BridgeModel model = BridgeModel.from(ac, mainClass);

            // Generate interface
            JavaFile interfaceFile = interfaceGen.generate(model);
            // Generate proxy
            JavaFile proxyFile = proxyGen.generate(model);

            // Write to disk
            interfaceFile.writeTo(outputDir);
            proxyFile.writeTo(outputDir);
            // The metadata generator writes its own file and creates the package directory, so it
            // takes outputDir instead of returning a JavaFile.
            metadataGen.generate(model, outputDir);

            // Track generated files
            generatedFiles.add(outputDir.resolve(model.targetPackage().replace('.', '/'))
                    .resolve(model.bridgeInterfaceName() + ".java"));
            generatedFiles.add(outputDir.resolve(model.targetPackage().replace('.', '/'))
                    .resolve(model.bridgeProxyName() + ".java"));
            generatedFiles.add(outputDir.resolve(model.targetPackage().replace('.', '/'))
                    .resolve(model.bridgeMetadataName() + ".java"));
        }

        // Second pass: extract any non-platform reference types used as
        // exposed-method parameter or return types.
        Set<String> referencedTypes = collectReferencedReferenceTypes(scanResult.annotatedClasses());
        // This runs only after every class has been written, and only when some non-platform type
        // was found. The extractor receives the JAR paths again, and its files are appended after
        // the per-class triples.
        if (!referencedTypes.isEmpty()) {
            generatedFiles.addAll(sharedIfaceExtractor.extract(jarPaths, referencedTypes, outputDir));
        }

        return generatedFiles;
    }

    /**
     * A set is used, so a type used by several methods or classes is passed to the extractor once.
     * Only the return and parameter descriptors are read; type arguments that appear only in
     * generic signatures are not collected.
     */
    private Set<String> collectReferencedReferenceTypes(List<AnnotatedClass> annotatedClasses) {
        Set<String> types = new HashSet<>();
        for (AnnotatedClass ac : annotatedClasses) {
            for (AnnotatedMethod m : ac.methods()) {
                addIfReferenceType(types, m.returnTypeDescriptor());
                for (String desc : m.parameterTypeDescriptors()) {
                    addIfReferenceType(types, desc);
                }
            }
        }
        return types;
    }

    /**
     * For example, "[[Lcom/example/Foo;" adds "com/example/Foo". "I", "[I" and "V" add nothing,
     * "Ljava/lang/String;" is dropped as platform, and a null descriptor is ignored.
     */
    private void addIfReferenceType(Set<String> sink, String descriptor) {
        if (descriptor == null) return;
        // Strip array wrappers — nested array-of-reference is still a reference type.
        String d = descriptor;
        while (d.startsWith("[")) d = d.substring(1);
        if (!(d.startsWith("L") && d.endsWith(";"))) {
            return;   // primitive or void — nothing to extract
        }
        String internalName = d.substring(1, d.length() - 1);
        if (isPlatformOrFrameworkType(internalName)) {
            return;   // java.lang.String, Vaadin-side types, etc.
        }
        sink.add(internalName);
    }

    /**
     * Matching is by prefix of the slash-separated internal name, so every subpackage under these
     * roots is excluded as well.
     */
    private boolean isPlatformOrFrameworkType(String internalName) {
        // JDK, Jakarta, Spring and Vaadin types are never extracted.
        return internalName.startsWith("java/")
            || internalName.startsWith("javax/")
            || internalName.startsWith("jakarta/")
            || internalName.startsWith("sun/")
            || internalName.startsWith("com/sun/")
            || internalName.startsWith("org/springframework/")
            || internalName.startsWith("com/vaadin/");
    }
}
