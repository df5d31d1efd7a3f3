package com.vaadin.swingbridge.internal.interop;

import com.vaadin.swingbridge.interop.SwingBridgeInvocationException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches method calls onto an arbitrary Swing object via
 * {@link MethodHandle MethodHandles}. Static methods are invoked without a
 * target and take precedence over instance methods of the same name;
 * instance methods are bound against the supplied target.
 * For an overloaded name, a zero-parameter variant wins; otherwise the first
 * variant found is kept.
 */
public class SwingMethodInvoker {

    private final Class<?> targetClass;
    private final Map<String, MethodHandle> staticHandles = new HashMap<>();
    private final Map<String, MethodHandle> instanceHandles = new HashMap<>();

    public SwingMethodInvoker(Class<?> targetClass) {
        this.targetClass = targetClass;
        // The public lookup reaches only public members of accessible classes. Anything else is
        // skipped, so calling it later reports "Method not found".
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        for (Method m : targetClass.getMethods()) {
            try {
                MethodHandle handle = lookup.unreflect(m);
                if (Modifier.isStatic(m.getModifiers())) {
                    // Per name, a zero-parameter overload replaces any earlier variant. Among
                    // overloads with parameters, getMethods order decides, and that order is
                    // unspecified.
                    if (!staticHandles.containsKey(m.getName())
                            || m.getParameterCount() == 0) {
                        staticHandles.put(m.getName(), handle);
                    }
                } else {
                    if (!instanceHandles.containsKey(m.getName())
                            || m.getParameterCount() == 0) {
                        instanceHandles.put(m.getName(), handle);
                    }
                }
            } catch (IllegalAccessException ignored) {
                // The method is not accessible through the public lookup; skip.
            }
        }
    }

    /**
     * A static method of that name always wins, and target is then ignored. Arity or type
     * mismatches, and exceptions thrown by the method, surface wrapped in
     * SwingBridgeInvocationException.
     */
    public Object callOn(Object target, String methodName, Object... args) {
        MethodHandle staticH = staticHandles.get(methodName);
        if (staticH != null) {
            try {
                return staticH.invokeWithArguments(args);
            } catch (Throwable t) {
                throw new SwingBridgeInvocationException(
                    "Failed to invoke static " + methodName + " on "
                        + targetClass.getName(), t);
            }
        }
        MethodHandle instanceH = instanceHandles.get(methodName);
        if (instanceH == null) {
            throw new SwingBridgeInvocationException(
                "Method not found on " + targetClass.getName() + ": " + methodName);
        }
        if (target == null) {
            throw new SwingBridgeInvocationException(
                "Target instance is null for instance method "
                    + targetClass.getName() + "." + methodName
                    + " — the @InstanceProvider factory has no live instance, "
                    + "or the WINDOW frame cache is empty.");
        }
        try {
            // bindTo rejects a target that is not an instance of the method's class. That failure
            // is wrapped like any other.
            return instanceH.bindTo(target).invokeWithArguments(args);
        } catch (Throwable t) {
            throw new SwingBridgeInvocationException(
                "Failed to invoke " + methodName + " on " + targetClass.getName(), t);
        }
    }
}
