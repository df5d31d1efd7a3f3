package com.vaadin.swingbridge.codegen.scanner;

import com.vaadin.swingbridge.interop.Invocation;

import java.util.List;

/**
 * A method annotated with {@code @Expose} or {@code @Callback}.
 *
 * @param methodName                Simple Java method name
 * @param methodDescriptor          Full ASM descriptor ({@code (I)V})
 * @param returnTypeDescriptor      JVM return descriptor
 * @param parameterTypeDescriptors  JVM parameter descriptors in declaration order
 * @param returnTypeSignature       Generic return signature, or null
 * @param parameterTypeSignatures   Generic parameter signatures, parallel to parameterTypeDescriptors
 * @param invocation      Dispatch kind
 * @param annotationType    EXPOSE vs CALLBACK
 * @param isStatic          Whether the method is static
 */
public record AnnotatedMethod(
    String methodName,
    String methodDescriptor,
    String returnTypeDescriptor,
    List<String> parameterTypeDescriptors,
    String returnTypeSignature,
    List<String> parameterTypeSignatures,
    Invocation invocation,
    AnnotatedMethod.AnnotationType annotationType,
    boolean isStatic
) {
    public enum AnnotationType {
        EXPOSE,
        CALLBACK
    }

    public boolean isVoid() {
        return "V".equals(returnTypeDescriptor);
    }
}
