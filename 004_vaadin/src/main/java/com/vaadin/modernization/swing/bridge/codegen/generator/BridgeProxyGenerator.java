package com.vaadin.modernization.swing.bridge.codegen.generator;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.vaadin.modernization.swing.bridge.annotations.Invocation;
import com.vaadin.modernization.swing.bridge.codegen.BridgeModel;
import com.vaadin.modernization.swing.bridge.codegen.scanner.AnnotatedMethod;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.lang.model.element.Modifier;

/**
 * Generates the {@code <SourceClass>BridgeProxy} class from a {@link BridgeModel}.
 *
 * <p>The proxy implements the bridge interface using the
 * {@code EdtInvoker} + {@code SwingMethodInvoker} primitives.
 * All {@code EdtInvoker} calls are wrapped so that the bridge interface remains
 * transparent.
 */
public class BridgeProxyGenerator {

    private static final ClassName EDT_INVOKER =
            ClassName.get("com.vaadin.modernization.swing.bridge.interop", "EdtInvoker");
    private static final ClassName METHOD_INVOKER =
            ClassName.get("com.vaadin.modernization.swing.bridge.interop", "SwingMethodInvoker");
    private static final ClassName COMPLETABLE_FUTURE = ClassName.get(CompletableFuture.class);
    private static final ClassName RUNNABLE_TYPE = ClassName.get(Runnable.class);
    private static final ParameterizedTypeName SUPPLIER_OF_OBJECT =
            ParameterizedTypeName.get(ClassName.get(Supplier.class), ClassName.get(Object.class));

    /**
     * Proxy methods never hold the target. Each call gets it through targetSupplier inside the EDT
     * lambda.
     */
    public JavaFile generate(BridgeModel model) {
        ClassName interfaceType = ClassName.get(model.targetPackage(), model.bridgeInterfaceName());

        TypeSpec.Builder proxyBuilder = TypeSpec.classBuilder(model.bridgeProxyName())
                .addModifiers(Modifier.PUBLIC)
                .addSuperinterface(interfaceType)
                .addField(FieldSpec.builder(SUPPLIER_OF_OBJECT, "targetSupplier",
                        Modifier.PRIVATE, Modifier.FINAL).build())
                .addField(FieldSpec.builder(EDT_INVOKER, "edtInvoker",
                        Modifier.PRIVATE, Modifier.FINAL).build())
                .addField(FieldSpec.builder(METHOD_INVOKER, "invoker",
                        Modifier.PRIVATE, Modifier.FINAL).build())
                .addMethod(MethodSpec.constructorBuilder()
                        .addModifiers(Modifier.PUBLIC)
                        .addParameter(SUPPLIER_OF_OBJECT, "targetSupplier")
                        .addParameter(EDT_INVOKER, "edtInvoker")
                        .addParameter(METHOD_INVOKER, "invoker")
                        .addStatement("this.targetSupplier = targetSupplier")
                        .addStatement("this.edtInvoker = edtInvoker")
                        .addStatement("this.invoker = invoker")
                        .build());

        for (AnnotatedMethod method : model.annotatedClass().methods()) {
            proxyBuilder.addMethod(generateProxyMethod(method, model));
        }

        return JavaFile.builder(model.targetPackage(), proxyBuilder.build()).build();
    }

    /**
     * bridgeReturn is computed first, so an invalid ASYNC return type throws here before any body
     * is built.
     */
    private MethodSpec generateProxyMethod(AnnotatedMethod method, BridgeModel model) {
        // The declared return type of the Swing method, never the CompletableFuture
        // wrapper. This governs the cast-to-X part of the EdtInvoker call.
        TypeName declared = TypeMapper.fromSignature(method.returnTypeSignature(),
                method.returnTypeDescriptor());
        // The INTERFACE method's declared return type — differs from `declared`
        // when Invocation.ASYNC applies (CompletableFuture<X> wraps X). Used to
        // build the method signature, not the inner work plumbing.
        TypeName bridgeReturn = BridgeInterfaceGenerator.returnTypeFor(method, model);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder(method.methodName())
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(bridgeReturn);

        // Raw-cast inside the body trips unchecked warnings when declared is a parametrised type.
        if (declared instanceof ParameterizedTypeName) {
            // This is added on the ASYNC path as well, since the casts there use the same declared
            // type.
            methodBuilder.addAnnotation(AnnotationSpec.builder(SuppressWarnings.class)
                    .addMember("value", "$S", "unchecked")
                    .build());
        }

        // These parameters must match BridgeInterfaceGenerator.addParameters in type and name, or
        // the @Override annotation fails to compile.
        for (int i = 0; i < method.parameterTypeDescriptors().size(); i++) {
            String desc = method.parameterTypeDescriptors().get(i);
            String sig = method.parameterTypeSignatures() == null
                    ? null : method.parameterTypeSignatures().get(i);
            methodBuilder.addParameter(TypeMapper.fromSignature(sig, desc), "arg" + i);
        }

        // Build the argument list: targetSupplier.get(), methodName, arg0, arg1, ...
        // The target is resolved through the supplier on every invocation.
        StringBuilder callArgs = new StringBuilder();
        // The $S is filled by method.methodName(), which every statement using callArgs passes
        // after its $T arguments. With two parameters this gives "targetSupplier.get(), $S, arg0,
        // arg1".
        callArgs.append("targetSupplier.get(), $S");
        for (int i = 0; i < method.parameterTypeDescriptors().size(); i++) {
            callArgs.append(", arg").append(i);
        }

        // ASYNC is checked first, so an ASYNC void method takes the future path. ASYNC with a
        // Runnable return was already rejected by returnTypeFor.
        if (method.invocation() == Invocation.ASYNC) {
            // CompletableFuture<T> return — completed from inside the EDT-enqueued
            // work and handed back to the caller without blocking.
            // Void methods use CompletableFuture<Void>.
            methodBuilder.addCode(asyncBody(method, declared, callArgs));
            return methodBuilder.build();
        }

        if (method.isVoid()) {
            // This uses invokeOnEdt rather than invokeOnEdtAndWait, and nothing is returned to the
            // caller.
            methodBuilder.addStatement(
                    "edtInvoker.invokeOnEdt(() -> invoker.callOn(" + callArgs + "))",
                    method.methodName());
        } else if (declared.equals(RUNNABLE_TYPE)) {
            // A Runnable return is treated as an unregistration handle. The
            // handle is captured synchronously on the EDT, and the returned
            // Runnable runs it via edtInvoker.invokeOnEdt without waiting.
            CodeBlock.Builder code = CodeBlock.builder();
            // The first $T declares the variable, the second is the cast, and the method name
            // fills $S.
            code.addStatement("$T raw = ($T) edtInvoker.invokeOnEdtAndWait(() -> invoker.callOn("
                            + callArgs + "))",
                    RUNNABLE_TYPE, RUNNABLE_TYPE, method.methodName());
            code.addStatement("return () -> edtInvoker.invokeOnEdt(raw)");
            methodBuilder.addCode(code.build());
        } else {
            // Emit: return (Type) edtInvoker.invokeOnEdtAndWait(() -> invoker.callOn(...));
            // Primitives are cast to their boxed type.
            CodeBlock.Builder code = CodeBlock.builder();
            // For example, int is cast to Integer and then unboxed by the return. A null result
            // would throw NullPointerException on unboxing.
            TypeName castType = declared.isPrimitive() ? declared.box() : declared;
            code.addStatement("return ($T) edtInvoker.invokeOnEdtAndWait(() -> invoker.callOn("
                            + callArgs + "))",
                    castType, method.methodName());
            methodBuilder.addCode(code.build());
        }

        return methodBuilder.build();
    }

    /**
     * Body for an {@link Invocation#ASYNC} proxy method.
     *
     * <p>Produces:
     * <pre>{@code
     * CompletableFuture<Value> result = new CompletableFuture<>();
     * edtInvoker.invokeOnEdt(() -> {
     *     try {
     *         <call impl> // completes result for void, casts+completes for typed
     *     } catch (Throwable t) {
     *         result.completeExceptionally(t);
     *     }
     * });
     * return result;
     * }</pre>
     *
     * <p>Failures are not re-thrown; the future captures them so the caller can
     * handle them via {@code whenComplete} / {@code exceptionally} / {@code get()}.</p>
     */
    private CodeBlock asyncBody(AnnotatedMethod method, TypeName declared, CharSequence callArgs) {
        // This must compute the same value type as BridgeInterfaceGenerator.returnTypeFor, or the
        // future type will not match the interface return.
        TypeName valueType;
        if (method.isVoid()) {
            valueType = ClassName.get(Void.class);
        } else if (declared.isPrimitive()) {
            valueType = declared.box();
        } else {
            valueType = declared;
        }
        CodeBlock.Builder code = CodeBlock.builder();
        code.addStatement("$1T<$2T> result = new $1T<>()", COMPLETABLE_FUTURE, valueType);
        // The lambda braces are not a JavaPoet control flow, so indent and unindent are managed by
        // hand and paired with the closing "});".
        code.add("edtInvoker.invokeOnEdt(() -> {\n").indent();
        code.beginControlFlow("try");
        if (method.isVoid()) {
            code.addStatement("invoker.callOn(" + callArgs + ")", method.methodName());
            code.addStatement("result.complete(null)");
        } else {
            // The cast sits inside try. A ClassCastException or any other Throwable completes the
            // future instead of escaping on the EDT.
            code.addStatement("result.complete(($T) invoker.callOn(" + callArgs + "))",
                    valueType, method.methodName());
        }
        code.nextControlFlow("catch ($T t)", Throwable.class);
        code.addStatement("result.completeExceptionally(t)");
        code.endControlFlow();
        code.unindent().add("});\n");
        code.addStatement("return result");
        return code.build();
    }
}
