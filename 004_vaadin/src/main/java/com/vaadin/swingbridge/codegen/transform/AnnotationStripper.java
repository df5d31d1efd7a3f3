/*
 * Rewrites a JAR into a new JAR, removing class, field and method annotations whose type lies
 * under any of the given dot-separated namespaces. strip turns each namespace into an internal
 * descriptor prefix and then walks the input entries in order. Each .class entry is parsed and
 * re-emitted through a chain of ASM visitors that share that prefix list; every other entry is
 * copied unchanged. StrippingClassVisitor drops matching class annotations and wraps each field
 * and method visitor so that the same test applies at those levels.
 */
package com.vaadin.swingbridge.codegen.transform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * ASM-based transformer that strips annotations by namespace prefix from all
 * class files in a JAR. Removes annotations from class, field, and method level.
 */
public class AnnotationStripper {

    /**
     * Strips annotations matching the given namespace prefixes from all classes
     * in the input JAR, writing the result to the output JAR.
     *
     * @param inputJar
     *            the source JAR (e.g., a Swing library)
     * @param outputJar
     *            the destination JAR with annotations removed
     * @param stripNamespaces
     *            namespace prefixes to strip (e.g.,
     *            "info.clearthought.layout.annotations")
     * @throws IOException
     *             if JAR I/O fails
     */
    public void strip(Path inputJar, Path outputJar,
            List<String> stripNamespaces) throws IOException {

        // toAbsolutePath guarantees a parent even when outputJar is a bare file name, where
        // getParent on the relative path would return null.
        Files.createDirectories(outputJar.toAbsolutePath().getParent());
        // Annotation descriptors look like "Lpkg/Name;", so each namespace is turned into that
        // form with a trailing slash; for example "info.clearthought.layout.annotations" becomes
        // "Linfo/clearthought/layout/annotations/", which matches types in that package and its
        // subpackages.
        List<String> internalPrefixes = stripNamespaces.stream()
                .map(ns -> "L" + ns.replace('.', '/') + "/")
                .toList();

        try (JarFile jar = new JarFile(inputJar.toFile());
                OutputStream fos = Files.newOutputStream(outputJar);
                JarOutputStream jos = new JarOutputStream(fos)) {

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // A fresh entry carrying only the name lets the stream compute size and checksum
                // from the bytes actually written, since a transformed class can differ in length
                // from the source entry.
                jos.putNextEntry(new JarEntry(entry.getName()));

                try (InputStream is = jar.getInputStream(entry)) {
                    // Class files are chosen by suffix alone, so any entry ending in .class must
                    // be parseable by ClassReader or the whole strip fails with an exception.
                    if (entry.getName().endsWith(".class")) {
                        byte[] transformed = transformClass(is,
                                internalPrefixes);
                        jos.write(transformed);
                    } else {
                        // Non-class entries, including the manifest and resources, are streamed
                        // byte-for-byte.
                        is.transferTo(jos);
                    }
                }
                jos.closeEntry();
            }
        }
    }

    private byte[] transformClass(InputStream classStream,
            List<String> internalPrefixes) throws IOException {
        ClassReader reader = new ClassReader(classStream);
        // Flags 0 means nothing is recomputed; this works because only annotations are dropped, so
        // instructions, max stack and locals, and frames pass through as read.
        ClassWriter writer = new ClassWriter(0);
        // Reader flags 0 keep code, debug info and frames, so the rewritten class differs from the
        // input only by the removed annotations.
        reader.accept(new StrippingClassVisitor(writer, internalPrefixes), 0);
        return writer.toByteArray();
    }

    /**
     * Checks whether a descriptor (like "Lcom/foo/Bar;") starts with any of the
     * given internal name prefixes.
     */
    private static boolean shouldStrip(String descriptor,
            List<String> prefixes) {
        // A null descriptor never matches, so it is passed on rather than stripped.
        if (descriptor == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (descriptor.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Class visitor that filters out matching annotations.
     */
    private static class StrippingClassVisitor extends ClassVisitor {
        private final List<String> prefixes;

        StrippingClassVisitor(ClassVisitor cv,
                List<String> prefixes) {
            super(Opcodes.ASM9, cv);
            this.prefixes = prefixes;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor,
                boolean visible) {
            // Returning null without calling super means the delegate writer never sees the
            // annotation, so it is left out of the output along with all of its values.
            if (shouldStrip(descriptor, prefixes)) {
                return null; // skip this annotation
            }
            return super.visitAnnotation(descriptor, visible);
        }

        @Override
        public FieldVisitor visitField(int access, String name,
                String descriptor, String signature, Object value) {
            FieldVisitor fv = super.visitField(access, name, descriptor,
                    signature, value);
            // The wrapper is built around the writer's field visitor, so non-matching field
            // annotations still reach the output through it.
            return new StrippingFieldVisitor(fv, prefixes);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name,
                String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor,
                    signature, exceptions);
            // Same wrapping for methods; only annotations visited through visitAnnotation on the
            // method are filtered, and the rest of the method passes through unchanged.
            return new StrippingMethodVisitor(mv, prefixes);
        }
    }

    private static class StrippingFieldVisitor extends FieldVisitor {
        private final List<String> prefixes;

        StrippingFieldVisitor(FieldVisitor fv,
                List<String> prefixes) {
            super(Opcodes.ASM9, fv);
            this.prefixes = prefixes;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor,
                boolean visible) {
            if (shouldStrip(descriptor, prefixes)) {
                return null;
            }
            return super.visitAnnotation(descriptor, visible);
        }
    }

    private static class StrippingMethodVisitor extends MethodVisitor {
        private final List<String> prefixes;

        StrippingMethodVisitor(MethodVisitor mv,
                List<String> prefixes) {
            super(Opcodes.ASM9, mv);
            this.prefixes = prefixes;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor,
                boolean visible) {
            if (shouldStrip(descriptor, prefixes)) {
                return null;
            }
            return super.visitAnnotation(descriptor, visible);
        }
    }
}
