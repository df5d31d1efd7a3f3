package com.vaadin.modernization.swing.bridge.codegen.generator;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.vaadin.modernization.swing.bridge.annotations.Invocation;
import com.vaadin.modernization.swing.bridge.codegen.BridgeModel;
import com.vaadin.modernization.swing.bridge.codegen.scanner.AnnotatedMethod;

import java.util.concurrent.CompletableFuture;

import javax.lang.model.element.Modifier;

/**
 * Generates the {@code <SourceClass>Bridge} interface from a {@link BridgeModel}.
 *
 * <p>The generated interface declares one abstract method for each annotated
 * method of the Swing class, with types mapped by {@link TypeMapper}.
 */
public class BridgeInterfaceGenerator {

    private static final ClassName COMPLETABLE_FUTURE = ClassName.get(CompletableFuture.class);
    private static final ClassName RUNNABLE_TYPE = ClassName.get(Runnable.class);

    /**
     * The parameters are named arg0, arg1 and so on. BridgeProxyGenerator declares the same names
     * and passes them to callOn, so the two generators must stay in step.
     */
    public JavaFile generate(BridgeModel model) {
        TypeSpec.Builder interfaceBuilder = TypeSpec.interfaceBuilder(model.bridgeInterfaceName())
                .addModifiers(Modifier.PUBLIC);

        for (AnnotatedMethod method : model.annotatedClass().methods()) {
            MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder(method.methodName())
                    .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                    .returns(returnTypeFor(method, model));

            addParameters(methodBuilder, method);

            interfaceBuilder.addMethod(methodBuilder.build());
        }

        return JavaFile.builder(model.targetPackage(), interfaceBuilder.build()).build();
    }

    /**
     * Compute the effective bridge-interface return type for an annotated
     * method, applying the {@code @ExposedMethod#invocation()} strategy.
     *
     * <ul>
     *   <li>Any invocation other than {@link Invocation#ASYNC} — declared return type as-is.</li>
     *   <li>{@link Invocation#ASYNC} — wraps the declared return type in
     *       {@link CompletableFuture}. Void methods emit
     *       {@code CompletableFuture<Void>}. A declared {@code CompletableFuture}
     *       or {@code Runnable} return type is rejected.</li>
     * </ul>
     */
    static TypeName returnTypeFor(AnnotatedMethod method, BridgeModel model) {
        // This method is static and package-visible so the proxy generator can reuse it. The
        // proxy's @Override methods then always get the same return type as the interface.
        TypeName declared = TypeMapper.fromSignature(method.returnTypeSignature(),
                method.returnTypeDescriptor());
        if (method.invocation() != Invocation.ASYNC) {
            return declared;
        }
        // Validation runs only for ASYNC. Its IllegalStateException is not caught by
        // BridgeCodeGenerator, so it stops the whole run. For example, int becomes
        // CompletableFuture<Integer> and List<String> becomes CompletableFuture<List<String>>.
        validateAsyncCompatible(method, declared, model);
        TypeName valueType;
        if (method.isVoid()) {
            valueType = ClassName.get(Void.class);
        } else if (declared.isPrimitive()) {
            // Box primitives — CompletableFuture is generic over boxed types.
            valueType = declared.box();
        } else {
            valueType = declared;
        }
        return ParameterizedTypeName.get(COMPLETABLE_FUTURE, valueType);
    }

    private static void validateAsyncCompatible(AnnotatedMethod method, TypeName declared, BridgeModel model) {
        // This catches both a raw CompletableFuture and any parameterised form of it.
        if (rawTypeMatches(declared, COMPLETABLE_FUTURE)) {
            throw new IllegalStateException(
                "@ExposedMethod(invocation = Invocation.ASYNC) on "
                    + model.annotatedClass().qualifiedName() + "." + method.methodName()
                    + " is redundant — the method already returns CompletableFuture<T>."
                    + " Either remove the annotation attribute (the explicit future shape is fine)"
                    + " or change the return type to the inner T.");
        }
        // This is an exact comparison, so only Runnable itself is rejected.
        if (RUNNABLE_TYPE.equals(declared)) {
            throw new IllegalStateException(
                "@ExposedMethod(invocation = Invocation.ASYNC) on "
                    + model.annotatedClass().qualifiedName() + "." + method.methodName()
                    + " is incompatible with a Runnable return — the adder/remover-style"
                    + " listener pattern needs the Runnable captured synchronously by the"
                    + " framework. Drop the ASYNC attribute.");
        }
    }

    /**
     * This compares erased types: CompletableFuture and CompletableFuture<X> both match.
     */
    private static boolean rawTypeMatches(TypeName type, ClassName target) {
        if (target.equals(type)) return true;
        if (type instanceof ParameterizedTypeName p) {
            return target.equals(p.rawType);
        }
        return false;
    }

    private void addParameters(MethodSpec.Builder methodBuilder, AnnotatedMethod method) {
        for (int i = 0; i < method.parameterTypeDescriptors().size(); i++) {
            String desc = method.parameterTypeDescriptors().get(i);
            // A null signature list means each type comes from its descriptor alone. A non-null
            // list is indexed by the same position, so it must be as long as the descriptor list.
            String sig = method.parameterTypeSignatures() == null
                    ? null : method.parameterTypeSignatures().get(i);
            methodBuilder.addParameter(TypeMapper.fromSignature(sig, desc), "arg" + i);
        }
    }
}
