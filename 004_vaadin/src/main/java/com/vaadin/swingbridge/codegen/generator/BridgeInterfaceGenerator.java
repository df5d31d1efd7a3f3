package com.vaadin.swingbridge.codegen.generator;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.vaadin.swingbridge.codegen.BridgeModel;
import com.vaadin.swingbridge.codegen.scanner.AnnotatedMethod;
import com.vaadin.swingbridge.interop.Invocation;

import java.util.concurrent.CompletableFuture;

import javax.lang.model.element.Modifier;

/**
 * Generates the typed bridge interface that the Vaadin side consumes.
 * The interface does not implement the Swing-side class's methods but
 * mirrors their signatures, so Java callers can write:
 *
 * <pre>
 * public class OkButton {
 *
 *     final FooButtonBridge button;
 *
 *     public OkButton(FooButtonBridge button) {
 *         this.button = button;
 *     }
 *
 *     public void setText()  {
 *        button.setText("Ok");
 *     }
 * }
 * </pre>
 *
 * <p>An annotated class with no exposed methods still produces an empty
 * interface. Generated source is in the annotated class's package.
 */
class BridgeInterfaceGenerator {

    /** Future-shape return type used for {@link Invocation#ASYNC} methods. */
    private static final ClassName COMPLETABLE_FUTURE =
            ClassName.get(CompletableFuture.class);

    public JavaFile generate(BridgeModel model) {
        TypeSpec.Builder interfaceBuilder = TypeSpec.interfaceBuilder(model.bridgeInterfaceName())
                .addModifiers(Modifier.PUBLIC);

        for (AnnotatedMethod method : model.annotatedClass().methods()) {
            // Methods are emitted in scan order. Overloads become separate abstract methods with
            // the same name.
            MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder(method.methodName())
                    .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                    .returns(returnTypeFor(method, model));
            addParameters(methodBuilder, method);
            interfaceBuilder.addMethod(methodBuilder.build());
        }

        return JavaFile.builder(model.targetPackage(), interfaceBuilder.build())
                .build();
    }

    /**
     * Maps the method's declared return type into the interface's
     * return type. For {@link Invocation#SYNC} (default) this is just
     * the declared signature. For {@link Invocation#ASYNC} the declared
     * {@code T} is wrapped in {@link CompletableFuture} (primitives
     * boxed); void methods become {@code CompletableFuture<Void>}.
     */
    static TypeName returnTypeFor(AnnotatedMethod method, BridgeModel model) {
        TypeName declared = TypeMapper.fromSignature(
                method.returnTypeSignature(), method.returnTypeDescriptor());
        // Every mode other than ASYNC keeps the declared return type unchanged.
        if (method.invocation() != Invocation.ASYNC) {
            return declared;
        }
        // Validation runs only for ASYNC. It throws IllegalStateException, which aborts the whole
        // generate run.
        validateAsyncCompatible(method, declared, model);
        TypeName valueType;
        // A void ASYNC method yields CompletableFuture<Void>, which the proxy completes with null.
        if (method.isVoid()) {
            valueType = ClassName.get(Void.class);
        } else if (declared.isPrimitive()) {
            // For example, int becomes CompletableFuture<Integer>.
            valueType = declared.box();
        } else {
            valueType = declared;
        }
        return ParameterizedTypeName.get(COMPLETABLE_FUTURE, valueType);
    }

    private static void validateAsyncCompatible(
            AnnotatedMethod method, TypeName declared, BridgeModel model) {
        // Matches both the raw CompletableFuture and parameterized forms such as
        // CompletableFuture<String>.
        if (rawTypeMatches(declared, COMPLETABLE_FUTURE)) {
            throw new IllegalStateException(
                    "@ExposedMethod(invocation = Invocation.ASYNC) on "
                            + model.annotatedClass().qualifiedName() + "." + method.methodName()
                            + " is redundant — the method already returns CompletableFuture<T>. "
                            + "Either remove the annotation attribute (the explicit future "
                            + "shape is fine) or change the return type to the inner T.");
        }
        // This is an exact match, so only a plain Runnable return is rejected.
        if (RUNNABLE_TYPE.equals(declared)) {
            throw new IllegalStateException(
                    "@ExposedMethod(invocation = Invocation.ASYNC) on "
                            + model.annotatedClass().qualifiedName() + "." + method.methodName()
                            + " is incompatible with a Runnable return — the adder/remover-style "
                            + "listener pattern needs the Runnable captured synchronously by the "
                            + "framework. Drop the ASYNC attribute.");
        }
    }

    private static final ClassName RUNNABLE_TYPE = ClassName.get(Runnable.class);

    private static boolean rawTypeMatches(TypeName type, ClassName target) {
        // A parameterized type is compared by its raw type, so List<String> matches List.
        if (target.equals(type)) return true;
        if (type instanceof ParameterizedTypeName p) {
            return target.equals(p.rawType);
        }
        return false;
    }

    private void addParameters(MethodSpec.Builder methodBuilder, AnnotatedMethod method) {
        for (int i = 0; i < method.parameterTypeDescriptors().size(); i++) {
            String desc = method.parameterTypeDescriptors().get(i);
            // A null signature list means no generic signature, and the descriptor alone gives the
            // type. A non-null list must have one entry per descriptor, or get(i) throws.
            String sig  = method.parameterTypeSignatures() == null
                    ? null
                    : method.parameterTypeSignatures().get(i);
            // Parameters are named arg0, arg1, and so on. The proxy uses the same names, and its
            // @Override must keep matching these types.
            methodBuilder.addParameter(
                    TypeMapper.fromSignature(sig, desc), "arg" + i);
        }
    }
}
