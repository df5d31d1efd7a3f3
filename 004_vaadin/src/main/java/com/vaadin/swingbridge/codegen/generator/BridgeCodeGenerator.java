package com.vaadin.swingbridge.codegen.generator;

import com.squareup.javapoet.JavaFile;
import com.vaadin.swingbridge.codegen.BridgeModel;
import com.vaadin.swingbridge.codegen.scanner.AnnotatedClass;
import com.vaadin.swingbridge.codegen.scanner.AnnotatedMethod;
import com.vaadin.swingbridge.codegen.scanner.JarScanner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orchestrates the full code generation pipeline:
 * scans JARs for {@code @ExposedClass}/{@code @ExposedMethod}, then
 * emits the bridge sources into the annotated class's package.
 *
 * <p>Three generators fan out from one scan:
 * <ul>
 *   <li>{@link BridgeInterfaceGenerator} — {@code <Name>Bridge}
 *       interface with the typed surface of the exposed methods.</li>
 *   <li>{@link BridgeProxyGenerator} — concrete {@code <Name>BridgeProxy}
 *       implementing the interface; wraps a Swing-side target supplier
 *       plus the EDT/method invokers; calls {@code EdtInvoker} on
 *       every method per per-method {@link
 *       com.vaadin.swingbridge.interop.Invocation} mode.</li>
 *   <li>{@link BridgeMetadataGenerator} — {@code <Name>BridgeMetadata}
 *       class holding the main class FQN, the annotated class FQN, the
 *       discovery mode, and the SINGLETON factory-method name (if any).</li>
 * </ul>
 *
 * Project-level reference types used by the exposed methods are
 * handed to {@link SharedInterfaceExtractor}.
 */
public class BridgeCodeGenerator {

    private final JarScanner scanner;
    private final BridgeInterfaceGenerator interfaceGen;
    private final BridgeProxyGenerator     proxyGen;
    private final BridgeMetadataGenerator  metadataGen;
    private final SharedInterfaceExtractor sharedIfaceExtractor;

    public BridgeCodeGenerator() {
        this.scanner             = new JarScanner();
        this.interfaceGen        = new BridgeInterfaceGenerator();
        this.proxyGen            = new BridgeProxyGenerator();
        this.metadataGen         = new BridgeMetadataGenerator();
        this.sharedIfaceExtractor = new SharedInterfaceExtractor();
    }

    /**
     * Runs the full generation pipeline.
     *
     * @param jarPaths  JARs to scan for annotated classes.
     * @param outputDir destination source-set root.
     * @return list of every {@code .java} file path emitted into {@code outputDir}.
     * @throws IOException if reading a JAR or writing source fails.
     */
    public List<Path> generate(List<Path> jarPaths, Path outputDir) throws IOException {
        // A null override defers to the scan's main class, or failing that to each annotated
        // class's own name.
        return generate(jarPaths, outputDir, null);
    }

    /**
     * @param mainClassOverride non-blank value wins over the main class
     *        name found by the scan.
     */
    public List<Path> generate(
            List<Path> jarPaths, Path outputDir,
            String mainClassOverride) throws IOException {

        JarScanner.ScanResult scanResult = scanner.scan(jarPaths);
        List<Path> generatedFiles = new ArrayList<>();

        for (AnnotatedClass ac : scanResult.annotatedClasses()) {
            // Precedence is a non-blank override, then the scanned main class, then the annotated
            // class itself. The result is the same for every class in one run unless the scan
            // found no main class.
            String mainClass = (mainClassOverride != null && !mainClassOverride.isBlank())
                    ? mainClassOverride
                    : (scanResult.mainClassName() != null
                            ? scanResult.mainClassName()
                            : ac.qualifiedName());

            BridgeModel model = BridgeModel.from(ac, mainClass);

            // Both generators run before anything is written. An invalid ASYNC method makes
            // returnTypeFor throw, so that class gets no files at all. Classes handled earlier in
            // the loop are already on disk.
            JavaFile interfaceFile = interfaceGen.generate(model);
            JavaFile proxyFile     = proxyGen.generate(model);

            interfaceFile.writeTo(outputDir);
            proxyFile    .writeTo(outputDir);
            // BridgeMetadataGenerator hand-builds the Java source (a
            // class with constant fields only) and writes the file directly.
            metadataGen.generate(model, outputDir);

            // These paths are computed, not taken from writeTo. They rely on the
            // package-as-directory layout that JavaPoet uses and that BridgeMetadataGenerator
            // reproduces by hand.
            generatedFiles.add(outputDir.resolve(
                    model.targetPackage().replace('.', '/'))
                    .resolve(model.bridgeInterfaceName() + ".java"));
            generatedFiles.add(outputDir.resolve(
                    model.targetPackage().replace('.', '/'))
                    .resolve(model.bridgeProxyName() + ".java"));
            generatedFiles.add(outputDir.resolve(
                    model.targetPackage().replace('.', '/'))
                    .resolve(model.bridgeMetadataName() + ".java"));
        }

        // Project-level reference types used by the exposed methods are
        // extracted from the same JARs.
        Set<String> referencedTypes = collectReferencedReferenceTypes(
                scanResult.annotatedClasses());
        // Extraction is skipped when every referenced type is a primitive or a platform/framework
        // type.
        if (!referencedTypes.isEmpty()) {
            generatedFiles.addAll(sharedIfaceExtractor.extract(
                    jarPaths, referencedTypes, outputDir));
        }
        return generatedFiles;
    }

    /**
     * Walks every parameter type and return type referenced by the
     * scanned methods and returns the set of <em>reference</em>
     * internal names (e.g. {@code com/example/swing/FooListener})
     * encountered. Primitives, arrays of primitives, and types from
     * {@code java.*} / framework namespaces are filtered out — only
     * project-level custom types survive.
     */
    private Set<String> collectReferencedReferenceTypes(
            List<AnnotatedClass> annotatedClasses) {
        // The set removes duplicates when one type appears in many methods. Iteration order is
        // unspecified, so the extractor must not depend on it.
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

    private void addIfReferenceType(Set<String> sink, String descriptor) {
        if (descriptor == null) {
            return;
        }
        // Strip array dimensions ([Lfoo/Bar; -> Lfoo/Bar;).
        String d = descriptor;
        // Array dimensions are dropped so arrays count as their element type. For example
        // "[[Lfoo/Bar;" becomes "Lfoo/Bar;", and "[I" becomes "I", which the next check rejects.
        while (d.startsWith("[")) {
            d = d.substring(1);
        }
        if (!d.startsWith("L") || !d.endsWith(";")) {
            // primitive (Z, B, C, S, I, J, F, D) or void (V)
            return;
        }
        // Drops the leading 'L' and trailing ';'. "Lcom/example/Foo;" becomes "com/example/Foo".
        // Only erased descriptors are walked, so generic type arguments are never collected.
        String internalName = d.substring(1, d.length() - 1);
        if (isPlatformOrFrameworkType(internalName)) {
            return;
        }
        sink.add(internalName);
    }

    private boolean isPlatformOrFrameworkType(String internalName) {
        // The trailing '/' in each prefix keeps the match to whole package segments. For example
        // "javafx/" does not match "java/". "com/vaadin/" also excludes this bridge's own types.
        return internalName.startsWith("java/")
                || internalName.startsWith("javax/")
                || internalName.startsWith("jakarta/")
                || internalName.startsWith("sun/")
                || internalName.startsWith("com/sun/")
                || internalName.startsWith("org/springframework/")
                || internalName.startsWith("com/vaadin/");
    }
}
