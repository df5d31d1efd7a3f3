package com.vaadin.swingbridge.interop;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.interop.BridgeMetadataResolver;
import com.vaadin.swingbridge.internal.interop.EdtInvoker;
import com.vaadin.swingbridge.internal.interop.SwingBridgeCallbacks;
import com.vaadin.swingbridge.internal.interop.SwingMethodInvoker;

import java.awt.Window;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host/Vaadin-side facade for calling into a Swing app through bridge
 * contract interfaces.
 *
 * <p><b>Lifecycle:</b>
 * <ol>
 *   <li>{@link #of(Class)} — returns a {@link BridgeHandle} for a contract
 *       interface.</li>
 *   <li>{@link #onSwingAppReady} — marks the Swing app context as ready and
 *       delivers pending callbacks that can now resolve.</li>
 *   <li>{@link #onFrameTransition} — records a new top-level frame and
 *       re-checks pending callbacks.</li>
 *   <li>{@link #releaseOnSessionEnd()} — drops references to the app's frame,
 *       thread group and class loader.</li>
 * </ol>
 *
 * <p>The bridge's discovery mode decides which guest object the proxy
 * forwards to: the last seen window, a singleton obtained from a factory
 * method, or none (static-only).
 */
public final class SwingBridgeInterop {

    /** Timeout for invoking the singleton factory on a thread in the app's ThreadGroup. */
    private static final long SINGLETON_LOOKUP_TIMEOUT_MS = 10_000;

    private static final Logger LOG = LoggerFactory.getLogger(SwingBridgeInterop.class);

    private final String vaadinSessionId;
    private final String swingMainFQN;

    /**
     * Guards pending and readiness changes. Callbacks dispatched directly run while it is held, so
     * they must not wait on threads that need this lock.
     */
    private final Object lock = new Object();
    private volatile boolean appContextReady;
    private volatile ClassLoader appClassLoader;
    private volatile ThreadGroup appThreadGroup;
    /**
     * Latest top-level Window frame seen — set by {@link #onSwingAppReady}
     * and updated on every {@link #onFrameTransition}. Window-discovered
     * bridges resolve only while this frame's class is the annotated class.
     */
    private volatile Window lastSeenFrame;
    /**
     * Each list is delivered once and then removed, and is only touched under lock.
     */
    private final Map<Class<?>, List<PendingEntry<?>>> pending = new HashMap<>();

    public SwingBridgeInterop(String vaadinSessionId, String swingMainFQN) {
        this.vaadinSessionId = vaadinSessionId;
        this.swingMainFQN = swingMainFQN;
    }

    /**
     * Releases the references to the Swing app's frame, thread group and
     * class loader. Call from the host's session-destroy lifecycle.
     */
    public void releaseOnSessionEnd() {
        // appContextReady is not cleared. Window proxies already delivered read lastSeenFrame on
        // each call and then see null.
        synchronized (lock) {
            lastSeenFrame = null;
            appThreadGroup = null;
            appClassLoader = null;
        }
    }

    /**
     * Returns a {@link BridgeHandle} for the supplied contract interface.
     *
     * @param bridgeType the contract interface
     * @return a typed handle, never null
     */
    public <B> BridgeHandle<B> of(Class<B> bridgeType) {
        if (bridgeType == null) {
            throw new IllegalArgumentException("bridgeType must be non-null");
        }
        return new BridgeHandle<>(this, bridgeType);
    }

    /**
     * Delivers a bridge proxy to {@code callback} once the bridge can resolve
     * its target. If it can already, the callback is dispatched right away —
     * run directly when the current UI is the caller's UI, otherwise through
     * {@link UI#access}. Otherwise it is queued until readiness changes.
     */
    public <T> void onReady(Class<T> bridgeType, Consumer<T> callback) {
        if (bridgeType == null || callback == null) {
            throw new IllegalArgumentException("bridgeType and callback must be non-null");
        }
        // This UI is captured so delayed delivery runs through it, not through whatever UI is
        // current later.
        UI ui = UI.getCurrent();
        if (ui == null) {
            throw new IllegalStateException(
                    "SwingBridgeInterop.onReady() called outside a Vaadin UI thread");
        }
        // Resolved outside the lock. A resolution failure reaches the caller here, while
        // firePending logs it and keeps the entry.
        BridgeMetadataResolver.BridgeMetadata md = BridgeMetadataResolver.resolve(bridgeType);
        synchronized (lock) {
            // The check and the enqueue share one lock hold, so a concurrent onSwingAppReady or
            // onFrameTransition cannot slip between them and strand the entry.
            if (canResolve(md)) {
                T proxy = resolveProxy(bridgeType, md);
                // A SwingBridgeInvocationException from building the proxy reaches the caller, and
                // nothing is queued.
                deliver(ui, proxy, callback);
                return;
            }
            pending.computeIfAbsent(bridgeType, k -> new ArrayList<>())
                    .add(new PendingEntry<>(ui, callback));
        }
    }

    /**
     * Auto-wires methods of {@code viewInstance} annotated with
     * {@link VaadinCallback} to listener interfaces the bridge accepts.
     *
     * <p>Once the bridge is ready, every single-parameter bridge method whose
     * parameter type is an interface for which the view has a
     * {@code @VaadinCallback} method (matched by {@code observerFor}) is
     * invoked with a listener proxy from {@link SwingBridgeCallbacks#bindTo}.
     * {@link Runnable} results are collected as cleanups.</p>
     *
     * @param viewInstance the view carrying {@code @VaadinCallback} methods
     * @param bridgeType the bridge contract interface
     * @return a registration that runs the collected cleanups when removed
     */
    public <T> Registration registerCallback(Object viewInstance, Class<T> bridgeType) {
        if (viewInstance == null || bridgeType == null) {
            throw new IllegalArgumentException("viewInstance and bridgeType must be non-null");
        }
        // Synchronized because delivery adds to the list while Registration.remove may drain it on
        // another thread.
        List<Runnable> cleanups = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean removed = new AtomicBoolean();
        onReady(bridgeType, bridgeProxy -> {
            if (removed.get()) return;
            autoWireCallbacks(viewInstance, bridgeType, bridgeProxy, cleanups);
            if (removed.get()) runAllQuietly(cleanups);
        });
        // The intersection cast makes the lambda Serializable so the registration can live in
        // session state. Each remove runs whatever cleanups have been collected at that moment.
        return (Registration & Serializable) () -> {
            removed.set(true);
            runAllQuietly(cleanups);
        };
    }

    /**
     * Inner loop of {@link #registerCallback}: walk {@code bridgeType}'s
     * public methods, pick those taking a single listener interface the view
     * has {@code @VaadinCallback} methods for, and wire each via
     * {@link SwingBridgeCallbacks#bindTo}.
     */
    private <T> void autoWireCallbacks(Object viewInstance,
                                       Class<T> bridgeType,
                                       T bridgeProxy,
                                       List<Runnable> cleanups) {
        for (Method bridgeMethod : bridgeType.getMethods()) {
            // Only single-argument methods taking an interface can accept a listener proxy.
            if (bridgeMethod.getParameterCount() != 1) continue;
            Class<?> paramType = bridgeMethod.getParameterTypes()[0];
            if (!paramType.isInterface()) continue;
            // Only wire listener interfaces the view actually has callbacks for.
            if (!viewHasCallbacksFor(viewInstance, paramType)) continue;
            try {
                Object listenerProxy = SwingBridgeCallbacks.bindTo(viewInstance, paramType);
                // A return value that is not a Runnable is ignored. A failure on one method is
                // logged and the loop moves on to the rest.
                Object cleanupResult = bridgeMethod.invoke(bridgeProxy, listenerProxy);
                if (cleanupResult instanceof Runnable runnable) {
                    cleanups.add(runnable);
                }
            } catch (Exception e) {
                LOG.error("Failed to auto-register callback for {}.{}",
                        bridgeType.getName(), bridgeMethod.getName(), e);
            }
        }
    }

    private static void runAllQuietly(List<Runnable> cleanups) {
        // The snapshot is taken and cleared under the list's monitor, so repeated removes never
        // run a cleanup twice. Cleanups run outside the lock, and one throwing does not stop the
        // others.
        Runnable[] snapshot;
        synchronized (cleanups) {
            snapshot = cleanups.toArray(new Runnable[0]);
            cleanups.clear();
        }
        for (Runnable r : snapshot) {
            try {
                r.run();
            } catch (Throwable t) {
                LOG.warn("Cleanup runnable threw on Registration.remove()", t);
            }
        }
    }

    private static boolean viewHasCallbacksFor(Object viewInstance, Class<?> listenerInterface) {
        // Only public methods are seen, and observerFor must equal the interface exactly; a super-
        // or sub-interface does not match.
        for (Method m : viewInstance.getClass().getMethods()) {
            VaadinCallback ann = m.getAnnotation(VaadinCallback.class);
            if (ann != null && ann.observerFor().equals(listenerInterface)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the Swing app as ready and delivers pending callbacks that can
     * now resolve.
     *
     * <p>{@code classLoader} is used to load the annotated classes; if null,
     * the frame's class loader is used. {@code threadGroup} is the app's
     * ThreadGroup, used for proxy invocations and singleton lookups.
     */
    public void onSwingAppReady(Window frame, ClassLoader classLoader, ThreadGroup threadGroup) {
        synchronized (lock) {
            // An explicit loader wins, else the frame's loader is used. When both are null, the
            // previously stored loader is kept; the same applies to a null threadGroup.
            ClassLoader resolvedCl = classLoader != null ? classLoader
                    : (frame != null ? frame.getClass().getClassLoader() : null);
            if (resolvedCl != null) {
                appClassLoader = resolvedCl;
            }
            if (threadGroup != null) {
                appThreadGroup = threadGroup;
            }
            // Stored even when null, which leaves window bridges unresolvable.
            lastSeenFrame = frame;
            // Set before firePending so canResolve sees the ready state.
            appContextReady = true;
            firePending();
        }
    }

    /**
     * Records a new top-level frame and re-checks pending callbacks, since
     * window-discovered bridges may now resolve. The frame is stored
     * unconditionally.
     */
    public void onFrameTransition(Window newFrame) {
        synchronized (lock) {
            // A null frame is stored too, and window bridges then wait for a later transition.
            lastSeenFrame = newFrame;
            firePending();
        }
    }

    /** Package-private accessor. */
    String swingMainFQN() {
        return swingMainFQN;
    }

    /** Package-private accessor. */
    String vaadinSessionId() {
        return vaadinSessionId;
    }

    private void firePending() {
        // Entries whose metadata fails or that cannot resolve yet stay queued. An exception from
        // resolveProxy stops the loop, leaving unvisited entries queued.
        Iterator<Map.Entry<Class<?>, List<PendingEntry<?>>>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Class<?>, List<PendingEntry<?>>> e = it.next();
            Class<?> bridgeType = e.getKey();
            BridgeMetadataResolver.BridgeMetadata md;
            try {
                md = BridgeMetadataResolver.resolve(bridgeType);
            } catch (RuntimeException ex) {
                LOG.error("Failed to resolve metadata for {}", bridgeType, ex);
                continue;
            }
            if (!canResolve(md)) continue;
            // One proxy is shared by every callback queued for this type.
            Object proxy = resolveProxy(bridgeType, md);
            for (PendingEntry<?> pe : e.getValue()) {
                // Each entry is dispatched through the UI captured when it was queued.
                pe.deliver(proxy);
            }
            it.remove();
        }
    }

    /**
     * Returns whether the supplied bridge type can resolve a target right
     * now — the same check {@link #onReady(Class, Consumer)} uses.
     *
     * <p>Returns false for a null type, when metadata cannot be resolved, when
     * no Swing app is attached yet, or for window bridges when the last seen
     * frame doesn't match the annotated class.</p>
     */
    public boolean isReady(Class<?> bridgeType) {
        if (bridgeType == null) return false;
        BridgeMetadataResolver.BridgeMetadata md;
        try {
            md = BridgeMetadataResolver.resolve(bridgeType);
        } catch (RuntimeException e) {
            return false;
        }
        // Metadata is resolved outside the lock; only the readiness check needs it.
        synchronized (lock) {
            return canResolve(md);
        }
    }

    /**
     * True when the app context is ready and, for window-discovered bridges,
     * the last seen frame's class is the {@code annotatedClass}.
     */
    private boolean canResolve(BridgeMetadataResolver.BridgeMetadata md) {
        if (!appContextReady) return false;
        // Window matching compares binary class names, so a subclass of the annotated class does
        // not match. Nested classes use '$'.
        return switch (md.discovery()) {
            case STATIC_ONLY, SINGLETON -> true;
            case WINDOW, AUTO -> lastSeenFrame != null
                    && md.annotatedClass().equals(lastSeenFrame.getClass().getName());
        };
    }

    @SuppressWarnings("unchecked")
    private <T> T resolveProxy(Class<T> bridgeType, BridgeMetadataResolver.BridgeMetadata md) {
        try {
            // With initialize=true, the first load runs the class's static initializer on the
            // calling thread, not in the app's ThreadGroup.
            Class<?> annotatedClass = Class.forName(md.annotatedClass(), true, appClassLoader);
            ThreadGroup tg = resolveThreadGroup(md);
            EdtInvoker edt = new EdtInvoker(tg);
            SwingMethodInvoker mi = new SwingMethodInvoker(annotatedClass);
            Supplier<Object> targetSupplier = createTargetSupplier(md, annotatedClass);
            // The proxy class must declare a public (Supplier, EdtInvoker, SwingMethodInvoker)
            // constructor; getConstructor finds only public ones.
            return (T) md.proxyClass()
                    .getConstructor(Supplier.class, EdtInvoker.class, SwingMethodInvoker.class)
                    .newInstance(targetSupplier, edt, mi);
        } catch (ClassNotFoundException e) {
            throw new SwingBridgeInvocationException(
                    "Cannot load annotated class " + md.annotatedClass()
                            + " for bridge " + md.bridgeInterface().getName(), e);
        } catch (NoSuchMethodException | InstantiationException
                | IllegalAccessException | InvocationTargetException e) {
            throw new SwingBridgeInvocationException(
                    "Failed to instantiate bridge proxy for " + md.bridgeInterface().getName(), e);
        }
    }

    private ThreadGroup resolveThreadGroup(BridgeMetadataResolver.BridgeMetadata md) {
        // An explicitly supplied group takes precedence over one derived from the frame.
        if (appThreadGroup != null) {
            return appThreadGroup;
        }
        Window frame = lastSeenFrame;
        if (frame != null) {
            return SwingBridgeToolkit.targetThreadGroup(frame)
                    .orElseThrow(() -> new IllegalStateException(
                            "Cannot resolve ThreadGroup for the cached frame"));
        }
        throw new IllegalStateException("No ThreadGroup available for bridge "
                + md.bridgeInterface().getName() + " \u2014 Swing app not started yet.");
    }

    private Supplier<Object> createTargetSupplier(BridgeMetadataResolver.BridgeMetadata md,
            Class<?> annotatedClass) {
        return switch (md.discovery()) {
            // lastSeenFrame is read on every call, so a window proxy follows later frame
            // transitions.
            case WINDOW, AUTO -> () -> lastSeenFrame;
            case SINGLETON -> {
                // Without a configured name, "getInstance" is used. It must be public and take no
                // parameters, and a missing factory fails proxy creation up front.
                String factoryName = md.factoryMethod() != null ? md.factoryMethod() : "getInstance";
                Method factory;
                try {
                    factory = annotatedClass.getMethod(factoryName);
                } catch (NoSuchMethodException e) {
                    throw new SwingBridgeInvocationException(
                            "Cannot find factory method " + factoryName + " on " + annotatedClass.getName(), e);
                }
                // Not cached: the factory is invoked on every target lookup.
                yield () -> {
                    try {
                        return invokeFactoryInAppContext(factory);
                    } catch (Exception e) {
                        throw new SwingBridgeInvocationException(
                                "Factory " + annotatedClass.getName() + "." + factoryName + "() failed",
                                e.getCause() != null ? e.getCause() : e);
                    }
                };
            }
            case STATIC_ONLY -> () -> null;
        };
    }

    /**
     * Invokes the static singleton factory within the app's ThreadGroup. If
     * the caller already runs in that ThreadGroup, the factory is invoked
     * directly; otherwise on a new thread in the app's ThreadGroup, waiting
     * at most {@link #SINGLETON_LOOKUP_TIMEOUT_MS}.
     */
    private Object invokeFactoryInAppContext(Method factory) throws Exception {
        // Without an explicit group, the group is derived from the frame, as in
        // resolveThreadGroup.
        Window frame = lastSeenFrame;
        ThreadGroup tg = appThreadGroup;
        if (tg == null && frame != null) {
            tg = SwingBridgeToolkit.targetThreadGroup(frame).orElse(null);
        }
        // An identity check on the group: a thread in a child group still takes the new-thread
        // path.
        if (Thread.currentThread().getThreadGroup() == tg) {
            return factory.invoke(null);
        }
        var future = new CompletableFuture<Object>();
        // One new thread per lookup, so the factory runs inside the app's ThreadGroup.
        var thread = new Thread(tg, () -> {
            try {
                future.complete(factory.invoke(null));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        thread.start();
        // On timeout, a TimeoutException is thrown, and the started thread is neither interrupted
        // nor joined.
        return future.get(SINGLETON_LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(UI ui, Object proxy, Consumer callback) {
        dispatch(ui, () -> callback.accept(proxy));
    }

    private static void dispatch(UI ui, Runnable task) {
        // Only when the caller is already on the target UI does the task run synchronously.
        // Otherwise ui.access queues it, cast to Serializable Command.
        if (UI.getCurrent() == ui) {
            task.run();
        } else {
            ui.access((Command & Serializable) task::run);
        }
    }

    /**
     * Pending callback kept until the bridge can resolve. Holds the UI
     * captured at registration so delivery can go through that UI.
     */
    private record PendingEntry<T>(UI ui, Consumer<T> callback) {
        @SuppressWarnings("unchecked")
        void deliver(Object proxy) {
            // The proxy was built for the same bridge type this entry was queued under, which the
            // unchecked cast relies on.
            dispatch(ui, () -> callback.accept((T) proxy));
        }
    }
}
