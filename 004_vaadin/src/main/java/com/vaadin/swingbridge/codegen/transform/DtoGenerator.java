package com.vaadin.swingbridge.codegen.transform;

import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.vaadin.swingbridge.codegen.generator.TypeMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.lang.model.element.Modifier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Generates lightweight DTO classes from the classes in a JAR. Each DTO is a
 * class with private fields and public getters and setters.
 */
public class DtoGenerator {

    /**
     * Generates DTO classes for all classes in the given JAR that declare
     * non-static, non-transient fields.
     *
     * @param inputJar
     *            the JAR to scan for classes
     * @param outputDir
     *            directory to write generated Java source files
     * @param dtoPackage
     *            the package for generated DTO classes
     * @return list of generated file paths
     * @throws IOException
     *             if JAR reading fails
     */
    public List<Path> generate(Path inputJar, Path outputDir,
            String dtoPackage) throws IOException {
        List<Path> generated = new ArrayList<>();
        Set<String> processedClasses = new HashSet<>();
        Set<String> generatedNames = new HashSet<>();

        try (JarFile jar = new JarFile(inputJar.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }

                // Drop the six-character ".class" suffix and switch to dotted form, e.g.
                // "com/foo/Bar.class" becomes "com.foo.Bar".
                String className = entry.getName()
                        .substring(0, entry.getName().length() - 6)
                        .replace('/', '.');

                // Each class name is handled at most once, so a repeated entry name is ignored.
                if (processedClasses.contains(className)) {
                    continue;
                }
                processedClasses.add(className);

                try (InputStream is = jar.getInputStream(entry)) {
                    JavaFile dtoFile = generateDto(is, dtoPackage);
                    // All DTOs share dtoPackage, so of two classes with the same simple name only
                    // the first gets its DTO; the later one neither overwrites it nor repeats its
                    // path.
                    if (dtoFile != null && generatedNames.add(dtoFile.typeSpec.name)) {
                        dtoFile.writeTo(outputDir);
                        String simpleName = className.substring(
                                className.lastIndexOf('.') + 1);
                        // This path follows the package-to-directory layout used by writeTo. For
                        // example, package "a.b" and class Bar give outputDir/a/b/BarDto.java.
                        generated.add(outputDir
                                .resolve(dtoPackage.replace('.', '/'))
                                .resolve(simpleName + "Dto.java"));
                    }
                }
            }
        }

        return generated;
    }

    private JavaFile generateDto(InputStream classStream,
            String dtoPackage) throws IOException {
        ClassReader reader = new ClassReader(classStream);
        DtoClassVisitor visitor = new DtoClassVisitor();
        // Only field declarations are needed here, so code, debug info and frames are skipped.
        reader.accept(visitor, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                | ClassReader.SKIP_FRAMES);

        // A class with no non-static, non-transient fields produces no file and adds nothing to
        // the returned list.
        if (visitor.fields.isEmpty()) {
            return null; // No fields, skip
        }

        // The simple name is taken after the last '/', so a nested class keeps its '$'. For
        // example, "com/foo/Outer$Inner" becomes "Outer$InnerDto".
        String simpleName = visitor.className
                .substring(visitor.className.lastIndexOf('/') + 1);
        String dtoName = simpleName + "Dto";

        TypeSpec.Builder dtoBuilder = TypeSpec.classBuilder(dtoName)
                .addModifiers(Modifier.PUBLIC);

        for (FieldInfo field : visitor.fields) {
            TypeName fieldType = TypeMapper.fromDescriptor(field.descriptor);

            // Add private field
            dtoBuilder.addField(FieldSpec
                    .builder(fieldType, field.name, Modifier.PRIVATE).build());

            // Add getter
            String getterPrefix = "Z".equals(field.descriptor) ? "is" : "get";
            // Only a primitive boolean ("Z") gets an "is" getter, while a java.lang.Boolean field
            // still gets "get". Field "count" yields getCount and setCount.
            String capitalizedName = Character.toUpperCase(field.name.charAt(0))
                    + field.name.substring(1);
            // Accessors use "this." because the setter parameter reuses the field name and shadows
            // the field.
            dtoBuilder.addMethod(MethodSpec
                    .methodBuilder(getterPrefix + capitalizedName)
                    .addModifiers(Modifier.PUBLIC).returns(fieldType)
                    .addStatement("return this.$N", field.name).build());

            // Add setter
            dtoBuilder.addMethod(MethodSpec
                    .methodBuilder("set" + capitalizedName)
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(fieldType, field.name)
                    .addStatement("this.$N = $N", field.name, field.name)
                    .build());
        }

        // Every DTO is placed in dtoPackage, whatever the package of its source class.
        return JavaFile.builder(dtoPackage, dtoBuilder.build()).build();
    }

    private record FieldInfo(String name, String descriptor) {
    }

    private static class DtoClassVisitor extends ClassVisitor {
        String className;
        final List<FieldInfo> fields = new ArrayList<>();

        DtoClassVisitor() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name,
                String signature, String superName, String[] interfaces) {
            // This is the internal name in slash form, e.g. "com/foo/Bar".
            this.className = name;
        }

        @Override
        public FieldVisitor visitField(int access, String name,
                String descriptor, String signature, Object value) {
            // Only non-static, non-transient fields
            if ((access & Opcodes.ACC_STATIC) == 0
                    && (access & Opcodes.ACC_TRANSIENT) == 0) {
                fields.add(new FieldInfo(name, descriptor));
            }
            // Returning null skips field annotations and attributes. Only name and descriptor are
            // kept, in declaration order.
            return null; // don't visit field annotations
        }
    }
}
