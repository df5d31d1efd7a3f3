/*
 * Gives Vaadin UI code proxies for bridge interfaces that call into a JavaFX application loaded
 * through its own class loader. onReady resolves the bridge metadata and rejects window-based
 * discovery. It then either builds a proxy and runs the callback at once, or, while the
 * application's loader is unknown, queues the callback under its bridge type. onApplicationStarted
 * sets the loader and drains that queue, and release clears both. registerCallback builds on
 * onReady to wire a view's annotated methods into listener-taking bridge methods, and the loader
 * and queue are changed only under one lock.
 */
package com.vaadin.swingbridge.javafx.interop;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.internal.interop.BridgeMetadataResolver;
import com.vaadin.swingbridge.internal.interop.EdtInvoker;
import com.vaadin.swingbridge.internal.interop.SwingBridgeCallbacks;
import com.vaadin.swingbridge.internal.interop.SwingMethodInvoker;
import com.vaadin.swingbridge.interop.Discovery;
import com.vaadin.swingbridge.interop.SwingBridgeInvocationException;
import com.vaadin.swingbridge.interop.VaadinCallback;
import com.vaadin.swingbridge.javafx.JavaFXBridgeSession;
import com.vaadin.swingbridge.javafx.internal.interop.JavaFXEdtInvoker;
import com.vaadin.swingbridge.javafx.internal.interop.JavaFXInvoker;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds bridge interfaces to classes of a JavaFX application, with each call
 * dispatched through a {@link JavaFXInvoker}. Callbacks registered before the
 * application has started are queued and delivered once it has.
 */
public final class JavaFXBridgeInterop {
    private static final Logger LOG = LoggerFactory.getLogger(JavaFXBridgeInterop.class);

    private final String vaadinSessionId;
    private final String mainClassFQN;
    /**
     * Turns a bridge session id into the invoker a proxy dispatches through. The public
     * constructor supplies JavaFXInvoker's constructor.
     */
    private final java.util.function.Function<String, JavaFXInvoker> invokerFactory;
    /**
     * Because onReady's check-and-queue and onApplicationStarted's set-and-drain both hold this
     * lock, a callback is never queued after the drain and then lost.
     */
    private final Object lock = new Object();
    /**
     * Keyed by bridge type, so draining builds one proxy per type.
     */
    private final Map<Class<?>, List<Pending<?>>> pending = new HashMap<>();
    /**
     * Null until onApplicationStarted and again after release. It is volatile so isReady can read
     * it without the lock.
     */
    private volatile ClassLoader appClassLoader;

    public JavaFXBridgeInterop(String vaadinSessionId, String mainClassFQN) {
        this(vaadinSessionId, mainClassFQN, JavaFXInvoker::new);
    }

    JavaFXBridgeInterop(String vaadinSessionId, String mainClassFQN,
                        java.util.function.Function<String, JavaFXInvoker> invokerFactory) {
        this.vaadinSessionId = vaadinSessionId;
        this.mainClassFQN = mainClassFQN;
        this.invokerFactory = invokerFactory;
    }

    public <B> JavaFXBridgeHandle<B> of(Class<B> bridgeType) {
        if (bridgeType == null) {
            throw new IllegalArgumentException("bridgeType must be non-null");
        }
        return new JavaFXBridgeHandle<>(this, bridgeType);
    }

    public <B> void onReady(Class<B> bridgeType, Consumer<B> callback) {
        if (bridgeType == null || callback == null) {
            throw new IllegalArgumentException("bridgeType and callback must be non-null");
        }
        // The caller's UI is captured so a queued callback later runs through that UI even when
        // the starting thread delivers it.
        UI ui = UI.getCurrent();
        if (ui == null) {
            throw new IllegalStateException("JavaFXBridgeInterop.onReady() called outside a Vaadin UI thread");
        }
        // Resolving and checking before queuing makes an unsupported bridge fail in the caller,
        // not later during the drain.
        BridgeMetadataResolver.BridgeMetadata md = BridgeMetadataResolver.resolve(bridgeType);
        checkDiscovery(md);
        synchronized (lock) {
            if (appClassLoader != null) {
                // Here the current UI is always ui, so dispatch runs the callback inline while
                // lock is still held.
                B proxy = createProxy(bridgeType, md);
                dispatch(ui, () -> callback.accept(proxy));
            } else {
                pending.computeIfAbsent(bridgeType, k -> new ArrayList<>()).add(new Pending<>(ui, callback));
            }
        }
    }

    public <B> Registration registerCallback(Object viewInstance, Class<B> bridgeType) {
        if (viewInstance == null || bridgeType == null) {
            throw new IllegalArgumentException("viewInstance and bridgeType must be non-null");
        }
        // cleanups gathers the removers that bridge methods return, and removed records a removal
        // that may come before the proxy arrives.
        List<Runnable> cleanups = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean removed = new AtomicBoolean();
        onReady(bridgeType, proxy -> {
            if (!removed.get()) {
                wireCallbacks(viewInstance, bridgeType, proxy, cleanups);
                // A removal racing with wiring may have found cleanups still empty, so removers
                // added meanwhile are run here.
                if (removed.get()) {
                    runAllQuietly(cleanups);
                }
            }
        });
        // The intersection cast makes the returned lambda serializable.
        return (Registration & Serializable) () -> {
            removed.set(true);
            runAllQuietly(cleanups);
        };
    }

    /**
     * Only public bridge methods with exactly one interface parameter, for which the view has a
     * matching callback, are called. A Runnable result is kept as that listener's remover, and
     * each failure is logged so the remaining methods still get wired.
     */
    private static <B> void wireCallbacks(Object viewInstance, Class<B> bridgeType, B proxy, List<Runnable> cleanups) {
        for (Method bridgeMethod : bridgeType.getMethods()) {
            if (bridgeMethod.getParameterCount() != 1) {
                continue;
            }
            Class<?> listenerType = bridgeMethod.getParameterTypes()[0];
            if (!listenerType.isInterface() || !hasCallbacksFor(viewInstance, listenerType)) {
                continue;
            }
            try {
                Object listener = SwingBridgeCallbacks.bindTo(viewInstance, listenerType);
                Object result = bridgeMethod.invoke(proxy, listener);
                if (result instanceof Runnable remover) {
                    cleanups.add(remover);
                }
            } catch (Exception e) {
                LOG.error("Failed to register callback for {}.{}",
                        bridgeType.getName(), bridgeMethod.getName(), e);
            }
        }
    }

    /**
     * getMethods covers public and inherited methods only. observerFor must equal the listener
     * type exactly, so a subtype does not match.
     */
    private static boolean hasCallbacksFor(Object viewInstance, Class<?> listenerType) {
        for (Method m : viewInstance.getClass().getMethods()) {
            VaadinCallback callback = m.getAnnotation(VaadinCallback.class);
            if (callback != null && callback.observerFor().equals(listenerType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Snapshotting and clearing under the list's monitor means two concurrent calls never run the
     * same remover. Removers then run outside the monitor, and a failing one is logged without
     * stopping the rest.
     */
    private static void runAllQuietly(List<Runnable> cleanups) {
        Runnable[] snapshot;
        synchronized (cleanups) {
            snapshot = cleanups.toArray(new Runnable[0]);
            cleanups.clear();
        }
        for (Runnable r : snapshot) {
            try {
                r.run();
            } catch (Throwable t) {
                LOG.warn("Unregistering a callback failed", t);
            }
        }
    }

    /**
     * The answer does not depend on bridgeType, since one loader serves every bridge.
     */
    public boolean isReady(Class<?> bridgeType) {
        return appClassLoader != null;
    }

    /** Called once the JavaFX application has started; delivers the queued callbacks. */
    public void onApplicationStarted(ClassLoader classLoader) {
        synchronized (lock) {
            this.appClassLoader = classLoader;
            // All callbacks queued for a type share one proxy. Each entry is removed after
            // delivery, so a queued callback is delivered at most once.
            var it = pending.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                Object proxy = createProxy(entry.getKey(), BridgeMetadataResolver.resolve(entry.getKey()));
                for (Pending<?> p : entry.getValue()) {
                    p.deliver(proxy);
                }
                it.remove();
            }
        }
    }

    public void release() {
        synchronized (lock) {
            // After release, onReady queues again until the next onApplicationStarted.
            this.appClassLoader = null;
            pending.clear();
        }
    }

    String vaadinSessionId() { return vaadinSessionId; }

    String mainClassFQN() { return mainClassFQN; }

    private static void checkDiscovery(BridgeMetadataResolver.BridgeMetadata md) {
        // Both modes look for an application window, and every other discovery mode passes.
        if (md.discovery() == Discovery.WINDOW || md.discovery() == Discovery.AUTO) {
            throw new SwingBridgeInvocationException("Bridge " + md.bridgeInterface().getName()
                    + " targets " + md.annotatedClass() + " as a window, which JavaFX applications"
                    + " do not have. Add an @InstanceProvider static factory to " + md.annotatedClass() + ".");
        }
    }

    @SuppressWarnings("unchecked")
    private <B> B createProxy(Class<B> bridgeType, BridgeMetadataResolver.BridgeMetadata md) {
        try {
            // The class is loaded and initialized through the application's loader, so the proxy
            // reaches the application's own copy. Both callers hold lock with the loader set.
            Class<?> annotated = Class.forName(md.annotatedClass(), true, appClassLoader);
            // getConstructor needs a public constructor of exactly these three parameter types on
            // the generated proxy class.
            String bridgeSessionId = JavaFXBridgeSession.idOf(vaadinSessionId, mainClassFQN);
            EdtInvoker fx = new JavaFXEdtInvoker(invokerFactory.apply(bridgeSessionId));
            return (B) md.proxyClass().getConstructor(Supplier.class, EdtInvoker.class, SwingMethodInvoker.class)
                    .newInstance(targetSupplier(md, annotated), fx, new SwingMethodInvoker((Class) annotated));
        } catch (ClassNotFoundException e) {
            throw new SwingBridgeInvocationException("Cannot load " + md.annotatedClass()
                    + " for bridge " + bridgeType.getName() + " from the JavaFX application", e);
        } catch (ReflectiveOperationException e) {
            throw new SwingBridgeInvocationException("Cannot create the proxy for bridge " + bridgeType.getName(), e);
        }
    }

    private static Supplier<Object> targetSupplier(BridgeMetadataResolver.BridgeMetadata md, Class<?> annotated) {
        // A static-only bridge needs no instance, so its target is null.
        if (md.discovery() == Discovery.STATIC_ONLY) {
            return () -> null;
        }
        // Without a configured factory the name getInstance is used. The method must be public and
        // take no arguments, and it is looked up once here.
        String name = md.factoryMethod() != null ? md.factoryMethod() : "getInstance";
        java.lang.reflect.Method factory;
        try {
            factory = annotated.getMethod(name);
        } catch (NoSuchMethodException e) {
            throw new SwingBridgeInvocationException("Cannot find factory " + name + "() on " + annotated.getName(), e);
        }
        // The factory is invoked each time the supplier is asked. A failure inside it is rethrown
        // with the factory's own exception as the cause.
        return () -> {
            try {
                return factory.invoke(null);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new SwingBridgeInvocationException(annotated.getName() + "." + name + "() failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new SwingBridgeInvocationException("Cannot call " + annotated.getName() + "." + name + "()", e);
            }
        };
    }

    /**
     * Inline when already on ui's thread; otherwise ui.access runs it under that UI's session lock
     * and throws UIDetachedException for a detached UI.
     */
    private static void dispatch(UI ui, Runnable task) {
        if (UI.getCurrent() == ui) {
            task.run();
        } else {
            ui.access((Command & Serializable) task::run);
        }
    }

    /**
     * Pairs a queued callback with the UI that was current when it was queued, and skips delivery
     * quietly if that UI has detached.
     */
    private record Pending<T>(UI ui, Consumer<T> callback) {
        @SuppressWarnings("unchecked")
        void deliver(Object proxy) {
            try {
                dispatch(ui, () -> callback.accept((T) proxy));
            } catch (UIDetachedException e) {
                LOG.debug("Dropping a queued interop call: its UI has detached", e);
            }
        }
    }
}
