/*
 * Reads compiled interfaces out of JAR files with ASM and writes JavaPoet source stubs that
 * declare only their abstract methods. extract walks the JARs in order and tries each
 * still-unfound internal name against each one. extractIfInterface loads the matching class entry
 * and feeds it through InterfaceSummary, which collects the interface flag, the class signature
 * and one InterfaceMethod per abstract method. emit turns that summary into a public interface,
 * with class and method type variables kept, and writes it under outputDir. A name that is emitted
 * is dropped from the pending set, so the first JAR holding it wins.
 */
package com.vaadin.swingbridge.codegen.generator;

import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.squareup.javapoet.TypeVariableName;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.lang.model.element.Modifier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Compile-time stand-in for the shared interfaces an applib declares. Reads the interface
 * bytecode from the applib JARs and emits a source-level approximation carrying only its
 * abstract methods, with method names, parameter types and return types preserved, so that
 * code can reference the type at compile time.
 */
class SharedInterfaceExtractor {

    /**
     * Scans the JARs for the requested interface internal names and emits one java source file
     * per interface into {@code outputDir}.
     *
     * @return the generated java source files
     */
    public List<Path> extract(List<Path> jarPaths, Set<String> requestedInternalNames, Path outputDir) throws IOException {
        List<Path> generated = new ArrayList<>();
        // Working copy of the requested names; removing entries as they are emitted records
        // progress without changing the caller's set.
        Set<String> remaining = new HashSet<>(requestedInternalNames);

        for (Path jarPath : jarPaths) {
            // Stops opening further JARs once every requested name has been emitted.
            if (remaining.isEmpty()) {
                break;
            }
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                for (Iterator<String> it = remaining.iterator(); it.hasNext(); ) {
                    String internalName = it.next();
                    Path emitted = extractIfInterface(jar, internalName, outputDir);
                    // Null means the JAR has no such entry or the class is not an interface, so
                    // the name stays pending and later JARs are tried.
                    if (emitted != null) {
                        generated.add(emitted);
                        // Removal goes through the iterator because the set is being iterated; a
                        // plain remove would throw ConcurrentModificationException.
                        it.remove();
                    }
                }
            }
        }
        // Requested interfaces not found in any jar are skipped.
        return generated;
    }

    private Path extractIfInterface(JarFile jar, String internalName, Path outputDir) throws IOException {
        // Internal names already use slashes, so they map straight to entry paths, e.g.
        // com/example/Greeter becomes com/example/Greeter.class.
        JarEntry entry = jar.getJarEntry(internalName + ".class");
        if (entry == null) {
            return null;
        }
        try (InputStream is = jar.getInputStream(entry)) {
            ClassReader reader = new ClassReader(is);
            InterfaceSummary summary = new InterfaceSummary();
            // Only access flags, descriptors and signatures are read, so debug attributes and
            // stack frames are skipped; parameter names are therefore unavailable.
            reader.accept(summary, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (!summary.isInterface) {
                return null;
            }
            return emit(internalName, summary, outputDir);
        }
    }

    private Path emit(String internalName, InterfaceSummary summary, Path outputDir) throws IOException {
        String qualified = internalName.replace('/', '.');
        // For com/example/Greeter this gives package com.example and simple name Greeter; for a
        // default-package Foo, lastIndexOf returns -1, so pkg is empty and the substring starts at
        // 0.
        String pkg = qualified.contains(".") ? qualified.substring(0, qualified.lastIndexOf('.')) : "";
        String simpleName = qualified.substring(qualified.lastIndexOf('.') + 1);

        TypeSpec.Builder ifaceBuilder = TypeSpec.interfaceBuilder(simpleName)
            .addModifiers(Modifier.PUBLIC)
            .addJavadoc("Generated stub of the {@code $L} interface, extracted from an applibs JAR "
                + "so that Vaadin code can reference the type at compile time.\n", qualified);

        // Class-level type parameters (e.g. {@code <T extends Foo>} on an interface).
        List<MethodSignatures.TypeParameterInfo> classTypeParams =
            MethodSignatures.parseClassSignature(summary.classSignature);
        // A null result from the class-signature parser adds no type variables.
        if (classTypeParams != null) {
            for (MethodSignatures.TypeParameterInfo tp : classTypeParams) {
                ifaceBuilder.addTypeVariable(toTypeVariableName(tp));
            }
        }

        for (InterfaceMethod m : summary.methods) {
            MethodSpec.Builder mb = MethodSpec.methodBuilder(m.name)
                .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                .returns(TypeMapper.fromSignaturePreservingTypeVars(
                    m.returnTypeSignature, m.returnTypeDescriptor));
            // Method-level type parameters (e.g. {@code <T> T get(Class<T>)}).
            if (m.typeParameters != null) {
                for (MethodSignatures.TypeParameterInfo tp : m.typeParameters) {
                    mb.addTypeVariable(toTypeVariableName(tp));
                }
            }
            for (int i = 0; i < m.paramTypeDescriptors.size(); i++) {
                // With no generic method signature the list is null and every parameter falls back
                // to its erased descriptor; otherwise index i relies on the signature list running
                // parallel to the descriptors.
                String paramSig = m.paramTypeSignatures == null ? null : m.paramTypeSignatures.get(i);
                TypeName param = TypeMapper.fromSignaturePreservingTypeVars(
                    paramSig, m.paramTypeDescriptors.get(i));
                // Real names were not read, so parameters are numbered arg0, arg1, and so on.
                mb.addParameter(param, "arg" + i);
            }
            ifaceBuilder.addMethod(mb.build());
        }

        JavaFile javaFile = JavaFile.builder(pkg, ifaceBuilder.build()).build();
        javaFile.writeTo(outputDir);
        // Mirrors the package-directory layout JavaFile.writeTo uses, e.g.
        // outputDir/com/example/Greeter.java; an empty package resolves to outputDir itself.
        return outputDir.resolve(pkg.replace('.', '/')).resolve(simpleName + ".java");
    }

    private static TypeVariableName toTypeVariableName(MethodSignatures.TypeParameterInfo tp) {
        if (tp.bounds().isEmpty()) {
            return TypeVariableName.get(tp.name());
        }
        // Bounds are mapped with type variables kept, so a bound such as Comparable<T> still
        // refers to T; no descriptor is given, so each bound is resolved from its signature.
        TypeName[] bounds = tp.bounds().stream()
            .map(b -> TypeMapper.fromSignaturePreservingTypeVars(b, null))
            .toArray(TypeName[]::new);
        return TypeVariableName.get(tp.name(), bounds);
    }

    private static class InterfaceSummary extends ClassVisitor {
        boolean isInterface;
        String classSignature;
        final List<InterfaceMethod> methods = new ArrayList<>();

        InterfaceSummary() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature,
                          String superName, String[] interfaces) {
            // Annotation types also carry ACC_INTERFACE and are excluded here, so only ordinary
            // interfaces are stubbed.
            isInterface = (access & Opcodes.ACC_INTERFACE) != 0 && (access & Opcodes.ACC_ANNOTATION) == 0;
            classSignature = signature;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                                         String signature, String[] exceptions) {
            // Constructors, static initializers and compiler-generated bridge or synthetic methods
            // are not part of the declared API.
            if ("<init>".equals(name) || "<clinit>".equals(name)
                || (access & Opcodes.ACC_SYNTHETIC) != 0 || (access & Opcodes.ACC_BRIDGE) != 0) {
                return null;
            }
            // Only abstract methods are emitted; default and static methods are skipped.
            if ((access & Opcodes.ACC_ABSTRACT) == 0) {
                return null;
            }
            // Erased descriptors are always recorded because emit falls back to them when the
            // generic signature is absent.
            Type[] argTypes = Type.getArgumentTypes(descriptor);
            List<String> paramDescs = new ArrayList<>();
            for (Type t : argTypes) {
                paramDescs.add(t.getDescriptor());
            }
            String returnSignature = MethodSignatures.parseReturnSignature(signature);
            List<String> paramSignatures = MethodSignatures.parseParameterSignatures(signature);
            // A method signature opens with the same type-parameter block as a class signature.
            methods.add(new InterfaceMethod(name,
                Type.getReturnType(descriptor).getDescriptor(), paramDescs,
                returnSignature, paramSignatures, MethodSignatures.parseClassSignature(signature)));
            // Returning null tells ASM not to visit the method body, which the summary never
            // needs.
            return null;
        }
    }

    /**
     * The descriptor fields are always set; the signature fields and typeParameters come from the
     * generic signature parser and may be null.
     */
    private record InterfaceMethod(
        String name,
        String returnTypeDescriptor,
        List<String> paramTypeDescriptors,
        String returnTypeSignature,
        List<String> paramTypeSignatures,
        List<MethodSignatures.TypeParameterInfo> typeParameters
    ) {
    }
}
