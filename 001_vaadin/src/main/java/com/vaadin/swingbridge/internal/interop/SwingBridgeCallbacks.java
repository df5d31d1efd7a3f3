package com.vaadin.swingbridge.internal.interop;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.function.SerializableRunnable;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.interop.Dispatch;
import com.vaadin.swingbridge.interop.VaadinCallback;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Materializes a JDK {@link Proxy} that implements a Swing listener
 * interface by forwarding every method call to the matching
 * {@link VaadinCallback}-annotated method on the supplied view instance.
 *
 * <h3>Dispatch matrix</h3>
 * <p>The per-handler {@link Dispatch} mode (declared on the
 * {@code @VaadinCallback} annotation) drives how the proxy invokes the
 * handler, and is compared against the listener method's return type at
 * proxy-creation time:
 *
 * <table>
 * <caption>Dispatch matrix</caption>
 * <tr><th>Dispatch</th><th>Listener returns</th><th>Result</th></tr>
 * <tr><td>{@code ACCESS}</td><td>{@code void}</td><td>ok &mdash; async, returns {@code null}</td></tr>
 * <tr><td>{@code ACCESS_LATER}</td><td>{@code void}</td><td>ok &mdash; async</td></tr>
 * <tr><td>{@code ACCESS}/{@code ACCESS_LATER}</td><td>non-{@code void}</td><td><strong>reject at proxy creation</strong> &mdash; value cannot propagate back to Swing</td></tr>
 * <tr><td>{@code ACCESS_SYNCHRONOUSLY}</td><td>any</td><td>ok &mdash; handler's return value propagates back to Swing</td></tr>
 * </table>
 */
public final class SwingBridgeCallbacks {

    private static final Logger LOG = LoggerFactory.getLogger(SwingBridgeCallbacks.class);

    private SwingBridgeCallbacks() {}

    /**
     * Creates a listener proxy bound to the supplied view instance.
     *
     * @param viewInstance
     *            the Vaadin view instance whose {@code @VaadinCallback}
     *            methods will receive the listener method calls
     * @param listenerInterface
     *            the Swing listener interface type
     * @return a proxy implementing the listener interface
     * @throws IllegalArgumentException
     *            if an argument is null or the listener type is not an interface
     * @throws IllegalStateException
     *            if there is no current UI, or if a non-void listener method
     *            has an {@code ACCESS}/{@code ACCESS_LATER} handler
     */
    public static <T> T bindTo(Object viewInstance, Class<T> listenerInterface) {
        if (viewInstance == null || listenerInterface == null) {
            throw new IllegalArgumentException("viewInstance and listenerInterface must be non-null");
        }
        if (!listenerInterface.isInterface()) {
            throw new IllegalArgumentException(
                listenerInterface.getName() + " is not an interface");
        }
        // The UI is captured once at bind time. Every later listener call, from whatever Swing
        // thread, is dispatched to this UI.
        UI ui = UI.getCurrent();
        if (ui == null) {
            throw new IllegalStateException(
                "SwingBridgeCallbacks.bindTo() called outside a Vaadin UI thread");
        }

        // Map: listener method name -> (handler, dispatch) entry
        Map<String, HandlerEntry> handlersByName = collectHandlers(viewInstance, listenerInterface);

        if (handlersByName.isEmpty()) {
            LOG.warn("No @VaadinCallback(observerFor={}) methods found on {} — the proxy will be a no-op.",
                listenerInterface.getName(), viewInstance.getClass().getName());
        }

        // Validate return-type contract per matrix
        validateReturnTypeContract(listenerInterface, handlersByName);

        T proxy = (T) Proxy.newProxyInstance(
            listenerInterface.getClassLoader(),
            new Class<?>[] { listenerInterface },
            (proxyInstance, method, args) -> {
                // Object methods route to the proxy itself — never to a handler.
                if (Object.class.equals(method.getDeclaringClass())) {
                    return invokeObjectMethod(proxyInstance, viewInstance, listenerInterface, method, args);
                }

                // Lookup is by method name only. Overloaded listener methods of the same name
                // share one handler, and the arguments are forwarded unchanged.
                HandlerEntry entry = handlersByName.get(method.getName());
                if (entry == null) {
                    LOG.warn("No @VaadinCallback handler matched listener method {}.{}; ignoring.",
                        listenerInterface.getName(), method.getName());
                    return defaultValue(method.getReturnType());
                }

                return dispatch(ui, viewInstance, entry, args);
            }
        );
        return proxy;
    }

    private static Object dispatch(UI ui, Object viewInstance, HandlerEntry entry, Object[] args) throws Throwable {
        switch (entry.dispatch) {
            case ACCESS -> {
                // Fire-and-forget: Swing gets null back immediately. Handler exceptions are only
                // logged, because no caller is waiting for them.
                ui.access((Command & Serializable) () ->
                    invokeQuietly(entry.handler, viewInstance, args));
                return null;
            }
            case ACCESS_LATER -> {
                // accessLater returns a wrapper that is run straight away. If the UI is detached
                // at that point, the no-op detach handler runs instead of the handler.
                ui.accessLater(
                    (SerializableRunnable & Serializable) () ->
                        invokeQuietly(entry.handler, viewInstance, args),
                    // No-op detach handler.
                    (SerializableRunnable & Serializable) () -> {}
                ).run();
                return null;
            }
            case ACCESS_SYNCHRONOUSLY -> {
                // Single-element arrays carry the result and the error out of the lambda, which
                // can only capture effectively final locals.
                Object[] resultBox = new Object[1];
                Throwable[] errorBox = new Throwable[1];
                // Blocks the Swing-side caller until the handler has run under the session lock,
                // so its return value can be handed back.
                ui.accessSynchronously((Command & Serializable) () -> {
                    try {
                        resultBox[0] = entry.handler.invoke(viewInstance, args);
                    } catch (InvocationTargetException ite) {
                        // Unwraps the reflective wrapper so Swing receives the handler's own
                        // exception.
                        errorBox[0] = ite.getCause();
                    } catch (Throwable t) {
                        errorBox[0] = t;
                    }
                });
                if (errorBox[0] != null) {
                    // A checked exception not declared by the listener method reaches the Swing
                    // caller as UndeclaredThrowableException, which the proxy machinery raises.
                    throw errorBox[0];
                }
                return resultBox[0];
            }
            default -> throw new IllegalStateException(
                "Unknown dispatch mode: " + entry.dispatch);
        }
    }

    /**
     * Used only by the async modes. With no caller waiting, failures are logged instead of
     * rethrown.
     */
    private static void invokeQuietly(Method handler, Object viewInstance, Object[] args) {
        try {
            handler.invoke(viewInstance, args);
        } catch (InvocationTargetException ite) {
            LOG.error("@VaadinCallback handler threw", ite.getCause());
        } catch (IllegalAccessException iae) {
            LOG.error("Cannot invoke @VaadinCallback handler {}", handler, iae);
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        return Array.get(Array.newInstance(type, 1), 0);
    }

    private record HandlerEntry(Method handler, Dispatch dispatch) {}

    /**
     * Handlers are keyed by their own method name, which must equal the listener method name. Only
     * public methods, including inherited ones, are considered. getMethods has no defined order,
     * so with duplicates the kept handler is not predictable.
     */
    private static Map<String, HandlerEntry> collectHandlers(
            Object viewInstance, Class<?> listenerInterface) {
        Map<String, HandlerEntry> result = new HashMap<>();
        for (Method m : viewInstance.getClass().getMethods()) {
            VaadinCallback ann = m.getAnnotation(VaadinCallback.class);
            if (ann == null) {
                continue;
            }
            if (!ann.observerFor().equals(listenerInterface)) {
                continue;
            }
            // If multiple handlers target the same listener method, only the
            // first one found is kept.
            result.putIfAbsent(m.getName(), new HandlerEntry(m, ann.dispatch()));
        }
        return result;
    }

    private static void validateReturnTypeContract(
            Class<?> listenerInterface, Map<String, HandlerEntry> handlersByName) {
        for (Method m : listenerInterface.getMethods()) {
            Class<?> returnType = m.getReturnType();
            // Void-returning methods are treated like void, since they can only ever return null.
            if (returnType == void.class || returnType == Void.class) {
                continue;
            }
            HandlerEntry entry = handlersByName.get(m.getName());
            if (entry == null) {
                // Handler-less return-type methods are allowed: null, or the
                // primitive default, is returned at dispatch time.
                continue;
            }
            if (entry.dispatch == Dispatch.ACCESS_SYNCHRONOUSLY) {
                continue;
            }
            throw new IllegalStateException(String.format(
                "Listener method %s.%s returns %s, but handler %s.%s uses dispatch=%s. "
                + "Async dispatch cannot propagate a result back to Swing — set "
                + "dispatch=ACCESS_SYNCHRONOUSLY on the handler.",
                listenerInterface.getSimpleName(), m.getName(), returnType.getSimpleName(),
                entry.handler.getDeclaringClass().getSimpleName(), entry.handler.getName(),
                entry.dispatch));
        }
    }

    /**
     * Gives the proxy identity semantics, with equals and hashCode kept consistent. Proxy only
     * routes hashCode, equals and toString from Object here, so the default branch does not occur.
     */
    private static Object invokeObjectMethod(Object proxy, Object viewInstance,
            Class<?> listenerInterface, Method method, Object[] args) {
        return switch (method.getName()) {
            case "toString" -> "VaadinCallback proxy for " + listenerInterface.getName()
                + " bound to " + viewInstance.getClass().getName();
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> (args != null && args.length == 1 && args[0] == proxy);
            default -> null;
        };
    }
}
