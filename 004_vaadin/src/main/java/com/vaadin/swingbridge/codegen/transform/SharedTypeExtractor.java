/*
 * Builds a JAR holding only the classes reachable from the method signatures of annotated classes
 * found by JarScanner. Object types in those signatures (array element types included) seed a set
 * of internal names. A fixed-point loop then reads each named class from the input JAR and adds
 * its field types and the return types of its get/is methods until a pass finds nothing new. JDK,
 * java/awt and javax/swing names are excluded at every step. The closure is optionally narrowed by
 * package prefix, and matching class entries are copied unchanged into the output JAR.
 */
package com.vaadin.swingbridge.codegen.transform;

import com.vaadin.swingbridge.codegen.scanner.AnnotatedClass;
import com.vaadin.swingbridge.codegen.scanner.AnnotatedMethod;
import com.vaadin.swingbridge.codegen.scanner.JarScanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Extracts type dependencies of annotated model classes to build a curated
 * dependency JAR containing only the types referenced by the model layer.
 */
public class SharedTypeExtractor {

    /**
     * Extracts the dependency closure of annotated model classes from the
     * given JAR. JDK and Swing/AWT types are never included.
     *
     * @param inputJar
     *            source JAR containing compiled classes
     * @param outputJar
     *            destination JAR with extracted dependency types
     * @param includePackages
     *            package prefixes to include; if null or empty, includes all
     *            referenced types
     * @throws IOException
     *             if JAR I/O fails
     */
    public void extract(Path inputJar, Path outputJar,
            List<String> includePackages) throws IOException {

        // Creates the output folder first so that opening the output stream later does not fail on
        // a missing directory.
        Files.createDirectories(outputJar.toAbsolutePath().getParent());

        // Step 1: scan annotated classes using JarScanner
        JarScanner scanner = new JarScanner();
        // Only the input JAR is scanned, so annotated classes and their signatures come solely
        // from that file.
        JarScanner.ScanResult result = scanner.scan(List.of(inputJar));

        // Step 2: collect all referenced type names from method signatures
        Set<String> referencedTypes = new HashSet<>();
        for (AnnotatedClass ac : result.annotatedClasses()) {
            for (AnnotatedMethod m : ac.methods()) {
                // Each descriptor adds its return type and argument types; primitives and void add
                // nothing.
                collectReferencedTypes(m.methodDescriptor(), referencedTypes);
            }
        }

        // Step 3: iteratively resolve transitive dependencies
        Set<String> transitiveTypes = new HashSet<>(referencedTypes);
        try (JarFile jar = new JarFile(inputJar.toFile())) {
            // The loop re-reads every known type on each pass and stops after a pass that adds no
            // new name; the set only grows and is bounded by the names the JAR's classes
            // reference, so it ends.
            boolean changed = true;
            while (changed) {
                changed = false;
                Set<String> newTypes = new HashSet<>();

                for (String typeName : new HashSet<>(transitiveTypes)) {
                    String entryName = typeName + ".class";
                    // Internal names map directly to entry paths, e.g. "com/x/Foo" to
                    // "com/x/Foo.class"; types not in this JAR stay in the set but are never
                    // expanded.
                    JarEntry entry = jar.getJarEntry(entryName);
                    if (entry == null) {
                        continue;
                    }

                    try (InputStream is = jar.getInputStream(entry)) {
                        Set<String> fieldTypes = scanFieldTypes(is);
                        for (String ft : fieldTypes) {
                            // New names are gathered separately and merged after the pass, so each
                            // pass reads against a fixed set.
                            if (!transitiveTypes.contains(ft)
                                    && !isJdkType(ft)
                                    && !isSwingType(ft)) {
                                newTypes.add(ft);
                            }
                        }
                    }
                }

                if (!newTypes.isEmpty()) {
                    transitiveTypes.addAll(newTypes);
                    changed = true;
                }
            }
        }

        // Step 4: filter by include packages
        Set<String> filteredTypes = transitiveTypes;
        // Filtering happens after the closure, so types outside the included packages still pull
        // in their own dependencies. Prefixes are plain string prefixes, so "com.foo" becomes
        // "com/foo" and matches "com/foobar/Baz" as well.
        if (includePackages != null && !includePackages.isEmpty()) {
            List<String> pkgPrefixes = includePackages.stream()
                    .map(p -> p.replace('.', '/'))
                    .toList();
            filteredTypes = new HashSet<>();
            for (String t : transitiveTypes) {
                for (String prefix : pkgPrefixes) {
                    if (t.startsWith(prefix)) {
                        filteredTypes.add(t);
                        break;
                    }
                }
            }
        }

        // Step 5: copy matching classes to output JAR
        try (JarFile jar = new JarFile(inputJar.toFile());
                OutputStream fos = Files.newOutputStream(outputJar);
                JarOutputStream jos = new JarOutputStream(fos)) {

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }

                String typeName = entry.getName()
                        .substring(0, entry.getName().length() - 6);
                // Only class entries in the filtered set are written; an annotated class itself is
                // copied only if some signature or field chain reaches it, and the manifest is not
                // copied.
                if (filteredTypes.contains(typeName)) {
                    jos.putNextEntry(new JarEntry(entry.getName()));
                    try (InputStream is = jar.getInputStream(entry)) {
                        is.transferTo(jos);
                    }
                    jos.closeEntry();
                }
            }
        }
    }

    private void collectReferencedTypes(String methodDescriptor,
            Set<String> types) {
        Type returnType = Type.getReturnType(methodDescriptor);
        addObjectType(returnType, types);

        for (Type argType : Type.getArgumentTypes(methodDescriptor)) {
            addObjectType(argType, types);
        }
    }

    private void addObjectType(Type type, Set<String> types) {
        // Only OBJECT and ARRAY sorts add names; primitive, void and method types are ignored.
        if (type.getSort() == Type.OBJECT) {
            String internalName = type.getInternalName();
            if (!isJdkType(internalName) && !isSwingType(internalName)) {
                types.add(internalName);
            }
        } else if (type.getSort() == Type.ARRAY) {
            // getElementType yields the innermost component, so "[[Lcom/x/Foo;" adds "com/x/Foo"
            // and "[I" adds nothing.
            addObjectType(type.getElementType(), types);
        }
    }

    private Set<String> scanFieldTypes(InputStream classStream)
            throws IOException {
        ClassReader reader = new ClassReader(classStream);
        Set<String> fieldTypes = new HashSet<>();

        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public FieldVisitor visitField(int access, String name,
                    String descriptor, String signature, Object value) {
                // Every field counts, static ones included, since the access flags are not checked
                // here.
                Type fieldType = Type.getType(descriptor);
                addObjectType(fieldType, fieldTypes);
                // Returning null skips field annotations and attributes, which are not needed for
                // type collection.
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name,
                    String descriptor, String signature,
                    String[] exceptions) {
                // Scan method return types for getters
                if (name.startsWith("get") || name.startsWith("is")) {
                    // Only the return type of a get/is method is used; its arguments are ignored,
                    // and any method whose name merely starts with those letters, such as isEmpty
                    // or getInstance, also counts.
                    Type returnType = Type.getReturnType(descriptor);
                    addObjectType(returnType, fieldTypes);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                | ClassReader.SKIP_FRAMES);

        return fieldTypes;
    }

    private static boolean isJdkType(String internalName) {
        // Both checks work on slash-separated internal names, not dotted class names.
        return internalName.startsWith("java/")
                || internalName.startsWith("jdk/");
    }

    private static boolean isSwingType(String internalName) {
        return internalName.startsWith("javax/swing/")
                || internalName.startsWith("java/awt/");
    }
}
