package com.vaadin.swingbridge.codegen.generator;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.vaadin.swingbridge.codegen.BridgeModel;
import com.vaadin.swingbridge.codegen.scanner.AnnotatedMethod;
import com.vaadin.swingbridge.interop.Invocation;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.lang.model.element.Modifier;

/**
 * Generates the concrete {@code <Name>BridgeProxy} class that
 * implements the bridge interface. The Swing-side target is obtained
 * through a {@code Supplier<Object>} and every call is made through
 * {@code SwingMethodInvoker.callOn(target, methodName, args...)}.
 *
 * <p>Method body shape depends on the per-method
 * {@link Invocation} mode captured at scan time:
 *
 * <ul>
 *   <li>{@link Invocation#SYNC SYNC}: Void methods route through
 *       {@code edtInvoker.invokeOnEdt}. Value-returning methods route
 *       through {@code edtInvoker.invokeOnEdtAndWait} and cast the
 *       result to the declared (boxed) type.
 *       <strong>{@link Runnable}-returning methods</strong> (the
 *       "adder/remover" listener-registration pattern) use a third
 *       flow: capture the returned Runnable via
 *       {@code invokeOnEdtAndWait}, then return a closure that queues
 *       it with {@code invokeOnEdt}.</li>
 *   <li>{@link Invocation#ASYNC}: the proxy returns a
 *       {@link CompletableFuture}{@code <T>} immediately and
 *       <strong>queues</strong> the method invocation on the EDT.
 *       The queued code completes the future on success or
 *       completes it exceptionally on any Throwable.</li>
 * </ul>
 *
 * <p>The Swing-side method name is passed as a string literal at each
 * call site.
 */
class BridgeProxyGenerator {

    /**
     * Referenced by string, so the package and simple name must match the runtime classes exactly.
     * A typo only shows up when the generated source is compiled.
     */
    private static final ClassName EDT_INVOKER =
            ClassName.get(
                    "com.vaadin.swingbridge.internal.interop",
                    "EdtInvoker");

    private static final ClassName METHOD_INVOKER =
            ClassName.get(
                    "com.vaadin.swingbridge.internal.interop",
                    "SwingMethodInvoker");

    private static final ClassName COMPLETABLE_FUTURE =
            ClassName.get(CompletableFuture.class);

    private static final ClassName RUNNABLE_TYPE =
            ClassName.get(Runnable.class);

    /**
     * The target is typed Object because calls go through the invoker by method name, not through
     * a typed reference.
     */
    private static final ParameterizedTypeName SUPPLIER_OF_OBJECT =
            ParameterizedTypeName.get(ClassName.get(Supplier.class),
                    ClassName.get(Object.class));

    public JavaFile generate(BridgeModel model) {
        ClassName interfaceType = ClassName.get(
                model.targetPackage(), model.bridgeInterfaceName());

        // Generated constructor parameter order is targetSupplier, edtInvoker, invoker. Whatever
        // instantiates the proxy must pass them in that order.
        TypeSpec.Builder proxyBuilder =
                TypeSpec.classBuilder(model.bridgeProxyName())
                        .addModifiers(Modifier.PUBLIC)
                        .addSuperinterface(interfaceType)
                        // Supplier-of-target rather than the target itself:
                        // the target is looked up on every call.
                        .addField(FieldSpec.builder(
                                        SUPPLIER_OF_OBJECT, "targetSupplier",
                                        Modifier.PRIVATE, Modifier.FINAL)
                                .build())
                        .addField(FieldSpec.builder(
                                        EDT_INVOKER, "edtInvoker",
                                        Modifier.PRIVATE, Modifier.FINAL)
                                .build())
                        .addField(FieldSpec.builder(
                                        METHOD_INVOKER, "invoker",
                                        Modifier.PRIVATE, Modifier.FINAL)
                                .build())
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

        return JavaFile.builder(model.targetPackage(), proxyBuilder.build())
                .build();
    }

    private MethodSpec generateProxyMethod(
            AnnotatedMethod method, BridgeModel model) {
        // "declared" drives the body shape and casts. "bridgeReturn" must equal the interface's
        // return type for @Override to compile, so it reuses returnTypeFor, which also repeats the
        // ASYNC validation.
        TypeName declared = TypeMapper.fromSignature(
                method.returnTypeSignature(),
                method.returnTypeDescriptor());
        TypeName bridgeReturn =
                BridgeInterfaceGenerator.returnTypeFor(method, model);
        MethodSpec.Builder methodBuilder = MethodSpec
                .methodBuilder(method.methodName())
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(bridgeReturn);

        // Casting the Object result to a parameterized type is an unchecked cast. This suppression
        // keeps the generated source free of warnings.
        if (declared instanceof ParameterizedTypeName) {
            methodBuilder.addAnnotation(AnnotationSpec
                    .builder(SuppressWarnings.class)
                    .addMember("value", "$S", "unchecked")
                    .build());
        }
        // Must produce the same types and arg names as BridgeInterfaceGenerator.addParameters, or
        // the @Override no longer matches.
        for (int i = 0; i < method.parameterTypeDescriptors().size(); i++) {
            String desc = method.parameterTypeDescriptors().get(i);
            String sig  = method.parameterTypeSignatures() == null
                    ? null : method.parameterTypeSignatures().get(i);
            methodBuilder.addParameter(
                    TypeMapper.fromSignature(sig, desc), "arg" + i);
        }

        // $S placeholder lets JavaPoet emit the method-name literal.
        StringBuilder callArgs = new StringBuilder("targetSupplier.get(), $S");
        // With two parameters this yields "targetSupplier.get(), $S, arg0, arg1". $S is the only
        // placeholder, filled by the method-name argument. Because the text sits inside each
        // lambda, the target is fetched when the lambda runs, not when the proxy method is
        // entered.
        for (int i = 0; i < method.parameterTypeDescriptors().size(); i++) {
            callArgs.append(", arg").append(i);
        }

        // ASYNC methods return here. Everything below is the SYNC path.
        if (method.invocation() == Invocation.ASYNC) {
            methodBuilder.addCode(asyncBody(method, declared, callArgs));
            return methodBuilder.build();
        }

        // SYNC (default).
        if (method.isVoid()) {
            // Uses the same invokeOnEdt call the ASYNC path relies on to queue work, and no result
            // is awaited or returned.
            methodBuilder.addStatement(
                    "edtInvoker.invokeOnEdt(() -> invoker.callOn(" + callArgs + "))",
                    method.methodName());
        } else if (declared.equals(RUNNABLE_TYPE)) {
            // Listener-registration (adder/remover) shape: capture the
            // returned Runnable synchronously on the EDT; the Runnable
            // handed back to the caller queues it on the EDT when run.
            CodeBlock.Builder code = CodeBlock.builder();
            // The first $T is the local's type and the second is the cast. The method-name literal
            // fills the $S inside callArgs.
            code.addStatement(
                    "$T raw = ($T) edtInvoker.invokeOnEdtAndWait(() -> invoker.callOn(" + callArgs + "))",
                    RUNNABLE_TYPE, RUNNABLE_TYPE, method.methodName());
            // The Runnable is captured once. Each run of the returned closure queues that same
            // instance on the EDT again.
            code.addStatement("return () -> edtInvoker.invokeOnEdt(raw)");
            methodBuilder.addCode(code.build());
        } else {
            CodeBlock.Builder code = CodeBlock.builder();
            // The cast is to the boxed type, and the return auto-unboxes for primitive signatures.
            // A null result from the target would then throw NullPointerException.
            TypeName castType = declared.isPrimitive() ? declared.box() : declared;
            code.addStatement(
                    "return ($T) edtInvoker.invokeOnEdtAndWait(() -> invoker.callOn(" + callArgs + "))",
                    castType, method.methodName());
            methodBuilder.addCode(code.build());
        }
        return methodBuilder.build();
    }

    /**
     * Generates the body for an {@link Invocation#ASYNC} method:
     *
     * <pre>{@code
     * CompletableFuture<V> result = new CompletableFuture<>();
     * edtInvoker.invokeOnEdt(() -> {
     *     try {
     *         // (void methods:)
     *         invoker.callOn(<target>, "<method>", <args>);
     *         result.complete(null);
     *         // (value methods:)
     *         result.complete((V) invoker.callOn(<target>, "<method>", <args>));
     *     } catch (Throwable t) {
     *         result.completeExceptionally(t);
     *     }
     * });
     * return result;
     * }</pre>
     */
    private CodeBlock asyncBody(
            AnnotatedMethod method, TypeName declared, CharSequence callArgs) {
        TypeName valueType;
        if (method.isVoid()) {
            valueType = ClassName.get(Void.class);
        } else if (declared.isPrimitive()) {
            valueType = declared.box();
        } else {
            valueType = declared;
        }
        CodeBlock.Builder code = CodeBlock.builder();
        // $1T is reused by index so CompletableFuture is written and imported once.
        code.addStatement("$1T<$2T> result = new $1T<>()", COMPLETABLE_FUTURE, valueType);
        // The lambda braces are added by hand, and indent() here must pair with the unindent()
        // after endControlFlow.
        code.add("edtInvoker.invokeOnEdt(() -> {\n").indent();
        code.beginControlFlow("try");
        if (method.isVoid()) {
            code.addStatement("invoker.callOn(" + callArgs + ")", method.methodName());
            code.addStatement("result.complete(null)");
        } else {
            // The cast uses the boxed value type, matching the CompletableFuture<V> declared
            // above.
            code.addStatement(
                    "result.complete(($T) invoker.callOn(" + callArgs + "))",
                    valueType, method.methodName());
        }
        // Catching Throwable, including Errors, guarantees the future always completes. An
        // exception escaping the lambda would leave the caller's future pending forever.
        code.nextControlFlow("catch ($T t)", Throwable.class);
        code.addStatement("result.completeExceptionally(t)");
        code.endControlFlow();
        code.unindent().add("});\n");
        code.addStatement("return result");
        return code.build();
    }

}
