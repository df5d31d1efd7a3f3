/*
 * Reads compiled classes from JAR archives with ASM to find methods carrying the bridge
 * annotations and to pick an entry-point class. Each .class entry is parsed by a
 * BridgeClassVisitor, whose per-method BridgeMethodVisitor records annotated methods and the
 * @InstanceProvider factory into the parent's fields. The results become RawClassInfo records
 * keyed by internal name. Once every entry is read, resolveDiscovery decides for each annotated
 * class how its instance is obtained, walking superclasses to detect window subclasses. The main
 * class comes from the manifest or a package-based heuristic, and multi-JAR scans merge the
 * per-JAR results.
 */
package com.vaadin.swingbridge.codegen.scanner;

import com.vaadin.swingbridge.codegen.generator.MethodSignatures;
import com.vaadin.swingbridge.interop.Discovery;
import com.vaadin.swingbridge.interop.Invocation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Scans a JAR to find classes annotated with {@code @ExposedMethod} or {@code @VaadinCallback}.
 * Also searches for a {@code main()} method to determine the entry point.
 */
public class JarScanner {

    /**
     * Descriptors in JVM form (L...;), compared with the descriptor ASM passes to visitAnnotation;
     * moving or renaming an annotation type means updating its string here.
     */
    private static final String EXPOSE_DESC = "Lcom/vaadin/swingbridge/interop/ExposedMethod;";
    private static final String CALLBACK_DESC = "Lcom/vaadin/swingbridge/interop/VaadinCallback;";
    private static final String INSTANCE_PROVIDER_DESC = "Lcom/vaadin/swingbridge/interop/InstanceProvider;";

    /**
     * Internal (slash-separated) names; extendsWindow returns true as soon as a class's superclass
     * chain reaches any of these, so a class two levels below JFrame still counts as a window.
     */
    private static final Set<String> WINDOW_CLASSES = Set.of(
            "java/awt/Window", "java/awt/Frame", "java/awt/Dialog",
            "javax/swing/JFrame", "javax/swing/JDialog", "javax/swing/JWindow");

    /**
     * mainClassName is null when the JAR has no Main-Class attribute and no public static void
     * main(String[]) method.
     */
    public record ScanResult(List<AnnotatedClass> annotatedClasses, String mainClassName) {}

    /**
     * Scans all JAR files in the given list.
     *
     * @param jarPaths paths to JAR files
     * @return merged scan result
     */
    public ScanResult scan(List<Path> jarPaths) throws IOException {
        // Annotated classes are concatenated in JAR order; a class present in two JARs appears
        // twice.
        List<AnnotatedClass> allClasses = new ArrayList<>();
        String mainClass = null;

        for (Path jarPath : jarPaths) {
            ScanResult result = scan(jarPath);
            allClasses.addAll(result.annotatedClasses());
            // Prefer the main that comes from a JAR that has annotated classes
            if (result.mainClassName() != null && !result.annotatedClasses().isEmpty()) {
                mainClass = result.mainClassName();
            }
            // Only fills an empty slot, so a main from a JAR without annotated classes never
            // replaces one already chosen.
            if (mainClass == null && result.mainClassName() != null) {
                mainClass = result.mainClassName();
            }
        }

        return new ScanResult(allClasses, mainClass);
    }

    /**
     * Scans a single JAR file.
     */
    public ScanResult scan(Path jarPath) throws IOException {
        // Holds every class in the JAR, annotated or not, so superclass lookups during resolution
        // find them without rereading entries.
        Map<String, RawClassInfo> rawByInternalName = new HashMap<>();
        List<RawClassInfo> annotatedRaws = new ArrayList<>();
        List<String> mainClasses = new ArrayList<>();
        String manifestMainClass = null;

        // The JarFile stays open through the resolution phase below because lookupSuper may read
        // further entries from it.
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                Attributes attrs = manifest.getMainAttributes();
                if (attrs != null) {
                    // Used verbatim; when present it overrides any main methods found while
                    // scanning.
                    manifestMainClass = attrs.getValue("Main-Class");
                }
            }
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Non-class resources are skipped without being opened.
                if (!entry.getName().endsWith(".class")) continue;

                try (InputStream is = jarFile.getInputStream(entry)) {
                    ClassReader reader = new ClassReader(is);
                    // A fresh visitor per class is required because the visitor accumulates
                    // per-class state such as the instance provider and annotated methods.
                    BridgeClassVisitor visitor = new BridgeClassVisitor();
                    // Only declarations and annotations are needed, so debug attributes and stack
                    // map frames are not parsed.
                    reader.accept(visitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

                    RawClassInfo raw = new RawClassInfo(
                            visitor.className, visitor.superName,
                            visitor.instanceProviderMethod, visitor.hasGetInstance,
                            new ArrayList<>(visitor.annotatedMethods));
                    // Classes with no annotated methods are stored only so superclass lookups can
                    // use them.
                    rawByInternalName.put(visitor.className, raw);
                    if (!visitor.annotatedMethods.isEmpty()) {
                        annotatedRaws.add(raw);
                    }

                    if (visitor.hasMainMethod) {
                        // Converts the internal name to dotted form, for example com/x/Main
                        // becomes com.x.Main.
                        mainClasses.add(visitor.className.replace('/', '.'));
                    }
                }
            }

            // Resolution runs only after all entries are read, so a superclass that appears later
            // in the JAR's entry order is already in the map. An IllegalStateException from
            // resolveDiscovery aborts the whole scan.
            List<AnnotatedClass> annotatedClasses = new ArrayList<>();
            for (RawClassInfo raw : annotatedRaws) {
                Resolved resolved = resolveDiscovery(raw, rawByInternalName, jarFile);
                annotatedClasses.add(new AnnotatedClass(
                        raw.internalName, raw.internalName.replace('/', '.'),
                        List.copyOf(raw.methods), resolved.discovery, resolved.factoryMethod));
            }

            // Resolve the main class. Priority:
            // 1. Manifest Main-Class (definitive — what `java -jar` will run)
            // 2. Fallback heuristic — prefer a class named Main in the same
            //    package as an annotated bridge class.
            String mainClass = manifestMainClass != null
                    ? manifestMainClass
                    : resolveMainClass(mainClasses, annotatedClasses);

            return new ScanResult(annotatedClasses, mainClass);
        }
    }

    private Resolved resolveDiscovery(RawClassInfo raw,
                                      Map<String, RawClassInfo> jarClasses,
                                      JarFile jarFile) throws IOException {
        if (raw.instanceProviderMethod != null) {
            return new Resolved(Discovery.SINGLETON, raw.instanceProviderMethod);
        }
        if (raw.hasGetInstance) {
            return new Resolved(Discovery.SINGLETON, "getInstance");
        }
        if (extendsWindow(raw.internalName, jarClasses, jarFile)) {
            return new Resolved(Discovery.WINDOW, null);
        }
        // No explicit instance source. Decide whether the class can be treated
        // as static-only (every annotated method is static) — anything else
        // is ambiguous and must be flagged so the developer can pick.
        boolean allStatic = raw.methods.stream().allMatch(AnnotatedMethod::isStatic);
        // methods is never empty here, because only classes with at least one annotated method
        // reach this point. Example: two instance methods plus one static method give allStatic
        // false and anyStatic true, so the mixed-methods error below is thrown.
        boolean anyStatic = raw.methods.stream().anyMatch(AnnotatedMethod::isStatic);
        if (allStatic) {
            return new Resolved(Discovery.STATIC_ONLY, null);
        }
        if (anyStatic) {
            throw new IllegalStateException(
                    "Class " + raw.internalName + " has a mix of static and instance "
                            + "@ExposedMethod/@VaadinCallback methods. Annotate a public static "
                            + "factory with @InstanceProvider so the framework can resolve the "
                            + "live instance at dispatch time.");
        }
        // Reached only when every annotated method is an instance method and no instance source
        // was found.
        throw new IllegalStateException(
                "Cannot infer discovery type for " + raw.internalName + ". The class does not "
                        + "extend java.awt.Window, has no @InstanceProvider factory and no public "
                        + "static getInstance() method, and has only instance annotated methods. "
                        + "Add a @InstanceProvider static factory.");
    }

    /**
     * Starts with the class itself and follows superName links. Returns false at java/lang/Object
     * or at the first superclass found neither in the map nor in this JAR, such as a class from
     * another library JAR, even if that class extends a window type.
     */
    private boolean extendsWindow(String internalName,
                                  Map<String, RawClassInfo> jarClasses,
                                  JarFile jarFile) throws IOException {
        String current = internalName;
        // ASM reports a null superName for java/lang/Object itself, so the null check also ends
        // the walk there.
        while (current != null && !"java/lang/Object".equals(current)) {
            if (WINDOW_CLASSES.contains(current)) return true;
            String next = lookupSuper(current, jarClasses, jarFile);
            if (next == null) return false;
            current = next;
        }
        return false;
    }

    private String lookupSuper(String internalName,
                               Map<String, RawClassInfo> jarClasses,
                               JarFile jarFile) throws IOException {
        // A map hit avoids reopening the entry.
        RawClassInfo raw = jarClasses.get(internalName);
        if (raw != null) return raw.superName;
        // Superclass is not among the scanned classes: read it from the JAR
        // if present, otherwise stop.
        JarEntry entry = jarFile.getJarEntry(internalName + ".class");
        if (entry == null) return null;
        try (InputStream is = jarFile.getInputStream(entry)) {
            ClassReader reader = new ClassReader(is);
            // getSuperName reads only the class header, so no visitor pass is needed.
            return reader.getSuperName();
        }
    }

    /**
     * Picks among public static main classes. Example with annotated com.x.Bridge: candidates
     * [com.x.Launcher, com.y.Main, com.x.Main] give com.x.Main from the first loop;
     * [com.x.Launcher, com.y.Main] give com.y.Main from the second; [org.A, com.x.Launcher] give
     * com.x.Launcher from the third. Otherwise the first candidate is returned, which depends on
     * JAR entry order.
     */
    private String resolveMainClass(List<String> candidates, List<AnnotatedClass> annotated) {
        // No main found at all
        if (candidates.isEmpty()) {
            return null;
        }

        // Prefer a class named "Main" in the same package as annotated classes
        for (AnnotatedClass ac : annotated) {
            // A class without a dot is in the default package, represented as the empty string so
            // it matches a default-package "Main".
            String pkg = ac.qualifiedName().contains(".")
                    ? ac.qualifiedName().substring(0, ac.qualifiedName().lastIndexOf('.'))
                    : "";
            for (String mc : candidates) {
                String mcPkg = mc.contains(".") ? mc.substring(0, mc.lastIndexOf('.')) : "";
                // Annotated classes are tried in scan order, so the first one whose package
                // contains a Main decides the result.
                if (mcPkg.equals(pkg) && (mc.endsWith(".Main") || "Main".equals(mc))) {
                    return mc;
                }
            }
        }

        // Prefer any class named "Main"
        for (String mc : candidates) {
            if (mc.endsWith(".Main") || "Main".equals(mc)) {
                return mc;
            }
        }

        // Fall back to first candidate in same package as annotated class
        for (AnnotatedClass ac : annotated) {
            String pkg = ac.qualifiedName().contains(".")
                    ? ac.qualifiedName().substring(0, ac.qualifiedName().lastIndexOf('.'))
                    : "";
            for (String mc : candidates) {
                String mcPkg = mc.contains(".") ? mc.substring(0, mc.lastIndexOf('.')) : "";
                if (mcPkg.equals(pkg)) {
                    return mc;
                }
            }
        }

        // Absolute fallback
        return candidates.get(0);
    }

    /** Raw information collected for each scanned class. */
    private record RawClassInfo(String internalName,
                                String superName,
                                String instanceProviderMethod,
                                boolean hasGetInstance,
                                List<AnnotatedMethod> methods) {}

    /** Resolved discovery strategy with optional explicit factory method. */
    private record Resolved(Discovery discovery, String factoryMethod) {}

    /**
     * ASM ClassVisitor that detects {@code main} methods and records {@code @ExposedMethod} /
     * {@code @VaadinCallback} methods.
     */
    private static class BridgeClassVisitor extends ClassVisitor {
        /**
         * Filled by visit and, through the parent reference, by BridgeMethodVisitor; scan reads
         * them after accept returns.
         */
        String className;
        String superName;
        boolean hasMainMethod;
        boolean hasGetInstance;
        String instanceProviderMethod;
        final List<AnnotatedMethod> annotatedMethods = new ArrayList<>();

        BridgeClassVisitor() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature,
                          String superName, String[] interfaces) {
            // ASM calls visit before any visitMethod, so className is set by the time method
            // visitors build error messages.
            this.className = name;
            this.superName = superName;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            boolean isPublic = (access & Opcodes.ACC_PUBLIC) != 0;

            // Matches only public static void main(String[]); a varargs main compiles to the same
            // descriptor.
            if ("main".equals(name) && "([Ljava/lang/String;)V".equals(desc)
                    && isStatic && isPublic) {
                hasMainMethod = true;
            }

            // A no-arg descriptor ending in ';' means a reference return type: "()Lcom/x/Svc;"
            // matches, while "()I" and "()[I" do not.
            if ("getInstance".equals(name) && isStatic && isPublic
                    && desc.startsWith("()") && desc.endsWith(";")) {
                hasGetInstance = true;
            }

            // A visitor is returned for every method so annotations on any method are seen; found
            // methods are appended to the shared annotatedMethods list.
            return new BridgeMethodVisitor(name, desc, signature, isStatic, isPublic,
                    annotatedMethods, this);
        }
    }

    /**
     * ASM MethodVisitor that captures anno-method information.
     */
    private static class BridgeMethodVisitor extends MethodVisitor {
        private final String methodName;
        private final String methodDescriptor;
        private final String methodSignature;
        private final boolean isStatic;
        private final boolean isPublic;
        private final List<AnnotatedMethod> results;
        private final BridgeClassVisitor parent;
        /**
         * Null until a bridge annotation is seen; if a method carries both, whichever ASM visits
         * last sets it.
         */
        private AnnotatedMethod.AnnotationType foundType;
        private Invocation invocation = Invocation.SYNC;
        private boolean isInstanceProvider;

        BridgeMethodVisitor(String methodName, String methodDescriptor, String methodSignature,
                            boolean isStatic, boolean isPublic,
                            List<AnnotatedMethod> results,
                            BridgeClassVisitor parent) {
            super(Opcodes.ASM9);
            this.methodName = methodName;
            this.methodDescriptor = methodDescriptor;
            this.methodSignature = methodSignature;
            this.isStatic = isStatic;
            this.isPublic = isPublic;
            this.results = results;
            this.parent = parent;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            // The enum element arrives as the constant's name and is mapped with valueOf, which
            // throws IllegalArgumentException for a name Invocation does not define.
            if (EXPOSE_DESC.equals(descriptor)) {
                foundType = AnnotatedMethod.AnnotationType.EXPOSE;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String name, String desc, String value) {
                        if ("invocation".equals(name)) {
                            invocation = Invocation.valueOf(value);
                        }
                    }
                };
            }
            if (CALLBACK_DESC.equals(descriptor)) {
                foundType = AnnotatedMethod.AnnotationType.CALLBACK;
                // Returning null tells ASM to skip the annotation's elements.
                return null;
            }
            if (INSTANCE_PROVIDER_DESC.equals(descriptor)) {
                isInstanceProvider = true;
                return null;
            }
            return null;
        }

        @Override
        public void visitEnd() {
            // visitEnd follows all of the method's annotation callbacks, so every flag is final
            // here.
            if (isInstanceProvider) {
                if (!isStatic || !isPublic
                        || !methodDescriptor.startsWith("()")
                        || !methodDescriptor.endsWith(";")) {
                    throw new IllegalStateException(
                            "@InstanceProvider on " + parent.className + "." + methodName
                                    + " must be a public static no-arg method with a reference return type.");
                }
                // A second provider in the same class aborts the scan instead of silently
                // replacing the first.
                if (parent.instanceProviderMethod != null) {
                    throw new IllegalStateException(
                            "Class " + parent.className + " has more than one @InstanceProvider method.");
                }
                parent.instanceProviderMethod = methodName;
            }
            if (foundType != null) {
                // Example: "(ILjava/lang/String;)V" yields parameter descriptors ["I",
                // "Ljava/lang/String;"] and return descriptor "V".
                Type returnType = Type.getReturnType(methodDescriptor);
                Type[] argTypes = Type.getArgumentTypes(methodDescriptor);
                List<String> paramDescs = new ArrayList<>();
                for (Type t : argTypes) {
                    paramDescs.add(t.getDescriptor());
                }
                // Parse JVM generic signature for full generic method type
                String returnSignature = MethodSignatures.parseReturnSignature(methodSignature);
                // methodSignature is null for methods without generics; the parsed list may be
                // null and is kept null because List.copyOf rejects a null argument.
                List<String> paramSignatures = MethodSignatures.parseParameterSignatures(methodSignature);
                results.add(new AnnotatedMethod(
                        methodName, methodDescriptor, returnType.getDescriptor(),
                        List.copyOf(paramDescs), returnSignature,
                        paramSignatures == null ? null : List.copyOf(paramSignatures),
                        invocation, foundType, isStatic));
            }
        }
    }

}
