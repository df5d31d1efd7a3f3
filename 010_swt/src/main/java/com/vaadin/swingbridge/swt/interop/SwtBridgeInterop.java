package com.vaadin.swingbridge.swt.interop;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.internal.interop.BridgeMetadataResolver;
import com.vaadin.swingbridge.internal.interop.SwingBridgeCallbacks;
import com.vaadin.swingbridge.interop.Discovery;
import com.vaadin.swingbridge.interop.SwingBridgeInvocationException;
import com.vaadin.swingbridge.interop.SwingBridgeTimeoutException;
import com.vaadin.swingbridge.interop.VaadinCallback;
import com.vaadin.swingbridge.swt.internal.InteropDispatcher;
import com.vaadin.swingbridge.swt.internal.SwtAppInstance;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls from Vaadin view code into a bridged SWT application through a proxy of a bridge
 * interface, and {@link VaadinCallback} methods wired back from the application.
 *
 * <p>One instance is kept per session and {@code mainClass}; it rebinds to whichever application
 * instance is attached. While none is running and ready, calls fail: asynchronous calls complete
 * exceptionally, returning calls throw, and void calls are logged and dropped.
 */
public final class SwtBridgeInterop {

  private static final Logger LOG = LoggerFactory.getLogger(SwtBridgeInterop.class);
  /**
   * The longest a returning, non-future call waits for the app to answer. A call that takes longer
   * ends in SwingBridgeTimeoutException.
   */
  private static final long SYNC_TIMEOUT_MS = 10_000L;

  private final String mainClass;
  private final Object lock = new Object();
  /**
   * Guarded by lock. Holds onReady calls made while not ready. It is drained when an app reports
   * ready and is not cleared on rebind, so queued calls carry over to the next app.
   */
  private final List<Pending> pending = new ArrayList<>();

  private SwtAppInstance app;
  private InteropDispatcher dispatcher;
  private boolean ready;

  private SwtBridgeInterop(String mainClass) {
    this.mainClass = mainClass;
  }

  /** The interop bound to {@code mainClass} within the current session, creating it on first use. */
  public static SwtBridgeInterop forCurrentSession(String mainClass) {
    VaadinSession session = VaadinSession.getCurrent();
    if (session == null) {
      throw new IllegalStateException(
          "No Vaadin session: call this from a Vaadin UI thread");
    }
    return forSession(session, mainClass);
  }

  /** The interop bound to {@code mainClass} within {@code session}, creating it on first use. */
  public static SwtBridgeInterop forSession(VaadinSession session, String mainClass) {
    String attribute = SwtBridgeInterop.class.getName();
    @SuppressWarnings("unchecked")
    Map<String, SwtBridgeInterop> interops = (Map<String, SwtBridgeInterop>) session.getAttribute(attribute);
    if (interops == null) {
      interops = new ConcurrentHashMap<>();
      session.setAttribute(attribute, interops);
    }
    // One interop per mainClass, kept in a map stored under this class's name in the session.
    return interops.computeIfAbsent(mainClass, SwtBridgeInterop::new);
  }

  /** A handle bound to {@code bridgeType}. */
  public <B> SwtBridgeHandle<B> of(Class<B> bridgeType) {
    if (bridgeType == null) {
      throw new IllegalArgumentException("bridgeType must be non-null");
    }
    return new SwtBridgeHandle<>(this, bridgeType);
  }

  /**
   * Runs {@code callback} on the UI thread once the bridged app is running and ready — now when it
   * already is, otherwise queued until it becomes so.
   */
  public <B> void onReady(Class<B> bridgeType, Consumer<B> callback) {
    if (bridgeType == null || callback == null) {
      throw new IllegalArgumentException("bridgeType and callback must be non-null");
    }
    UI ui = UI.getCurrent();
    if (ui == null) {
      throw new IllegalStateException(
          "SwtBridgeInterop.onReady() called outside a Vaadin UI thread");
    }
    // The proxy looks up the current dispatcher on every call, so a queued callback reaches
    // whichever app is bound when it runs.
    B bridge = createProxy(bridgeType);
    synchronized (lock) {
      // Checked and queued under the lock so a concurrent ready transition cannot slip between the
      // two. The callback itself runs outside the lock.
      if (!ready) {
        pending.add(new Pending(ui, () -> callback.accept(bridge)));
        return;
      }
    }
    dispatch(ui, () -> callback.accept(bridge));
  }

  /**
   * Wires {@code viewInstance}'s {@link VaadinCallback} methods into the bridged SWT app once it is
   * ready. Removing the returned registration makes the wired callbacks inert.
   */
  public <B> Registration registerCallback(Object viewInstance, Class<B> bridgeType) {
    if (viewInstance == null || bridgeType == null) {
      throw new IllegalArgumentException("viewInstance and bridgeType must be non-null");
    }
    AtomicBoolean active = new AtomicBoolean(true);
    onReady(
        bridgeType,
        bridge -> wireCallbacks(viewInstance, bridgeType, bridge, active));
    // Removal only flips the flag. The listeners stay registered with the app and answer default
    // values from then on.
    return () -> active.set(false);
  }

  public boolean isReady() {
    synchronized (lock) {
      return ready;
    }
  }

  /** Binds the interop to {@code app}: calls queue until it reports ready, then run; detaches on exit. */
  public void attach(SwtAppInstance app) {
    synchronized (lock) {
      // Reattaching the same app is a no-op, so no second exit listener is added.
      if (this.app == app) {
        return;
      }
      this.app = app;
      this.dispatcher = new InteropDispatcher(app);
      this.ready = false;
    }
    app.addExitListener(() -> detach(app));
    app.whenReady()
        .thenRun(
            () -> {
              List<Pending> queued;
              synchronized (lock) {
                // A ready signal from an app that has since been replaced is ignored.
                if (this.app != app) {
                  return;
                }
                this.ready = true;
                queued = List.copyOf(pending);
                pending.clear();
              }
              // Delivered outside the lock so callbacks that call back into this interop, or
              // block, do not hold it.
              queued.forEach(Pending::deliver);
            });
  }

  /** Forgets {@code app} if it is still the one bound. */
  private void detach(SwtAppInstance app) {
    synchronized (lock) {
      // An old app's exit after a rebind must not unbind its successor.
      if (this.app == app) {
        this.app = null;
        this.dispatcher = null;
        this.ready = false;
      }
    }
  }

  private InteropDispatcher currentDispatcher() {
    synchronized (lock) {
      return ready ? dispatcher : null;
    }
  }

  /**
   * Registers a listener for each bridge method taking one listener interface that {@code
   * viewInstance} has callbacks for. Each listener is gated by {@code active}: while inactive, calls
   * return the return type's default value.
   */
  private static <B> void wireCallbacks(
      Object viewInstance, Class<B> bridgeType, B bridge, AtomicBoolean active) {
    for (Method bridgeMethod : bridgeType.getMethods()) {
      // Only methods taking exactly one interface are treated as listener registrations.
      if (bridgeMethod.getParameterCount() != 1) {
        continue;
      }
      Class<?> listenerType = bridgeMethod.getParameterTypes()[0];
      if (!listenerType.isInterface() || !hasCallbacksFor(viewInstance, listenerType)) {
        continue;
      }
      try {
        Object fixed = SwingBridgeCallbacks.bindTo(viewInstance, listenerType);
        Object gated = Proxy.newProxyInstance(
            listenerType.getClassLoader(),
            new Class<?>[] {listenerType},
            (proxy, method, args) -> {
              // Object methods are answered by the proxy itself, using identity, and never reach
              // the view.
              if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                  case "equals" -> proxy == args[0];
                  case "hashCode" -> System.identityHashCode(proxy);
                  default -> "Vaadin listener " + listenerType.getName();
                };
              }
              if (!active.get()) {
                return defaultValue(method.getReturnType());
              }
              try {
                return method.invoke(fixed, args);
              } catch (InvocationTargetException e) {
                // Rethrows the view's own exception rather than the reflection wrapper.
                throw e.getCause();
              }
            });
        bridgeMethod.invoke(bridge, gated);
      } catch (Exception e) {
        LOG.error(
            "Failed to register callback for {}.{}",
            bridgeType.getName(),
            bridgeMethod.getName(),
            e);
      }
    }
  }

  private static Object defaultValue(Class<?> type) {
    // A proxy returning null for a primitive return type throws NullPointerException, so
    // primitives get a boxed zero. For example, int gets 0 and boolean gets false.
    if (!type.isPrimitive() || type == void.class) {
      return null;
    }
    if (type == boolean.class) {
      return false;
    }
    if (type == char.class) {
      return (char) 0;
    }
    return switch (type.getName()) {
      case "byte" -> (byte) 0;
      case "short" -> (short) 0;
      case "int" -> 0;
      case "long" -> 0L;
      case "float" -> 0f;
      default -> 0d; // double
    };
  }

  private static boolean hasCallbacksFor(Object viewInstance, Class<?> listenerType) {
    for (Method m : viewInstance.getClass().getMethods()) {
      VaadinCallback callback = m.getAnnotation(VaadinCallback.class);
      if (callback != null && callback.observerFor().equals(listenerType)) {
        return true;
      }
    }
    return false;
  }

  // The proxy.

  private <B> B createProxy(Class<B> bridgeType) {
    BridgeMetadataResolver.BridgeMetadata md = BridgeMetadataResolver.resolve(bridgeType);
    // Resolved at proxy creation, so a WINDOW or AUTO bridge already fails in onReady, before
    // anything is queued.
    String factory = factoryMethod(md);
    @SuppressWarnings("unchecked")
    B proxy =
        (B)
            Proxy.newProxyInstance(
                bridgeType.getClassLoader(),
                new Class<?>[] {bridgeType},
                (target, method, args) -> {
                  if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                      case "equals" -> target == args[0];
                      case "hashCode" -> System.identityHashCode(target);
                      default -> bridgeType.getSimpleName() + " of " + mainClass;
                    };
                  }
                  return invoke(md, factory, method, args);
                });
    return proxy;
  }

  private Object invoke(BridgeMetadataResolver.BridgeMetadata md, String factory, Method method, Object[] args) {
    Class<?> returnType = method.getReturnType();
    boolean expectsReturn = returnType != void.class;
    boolean async = CompletableFuture.class.isAssignableFrom(returnType);
    boolean reply = expectsReturn || async;
    InteropDispatcher current = currentDispatcher();
    if (current == null) {
      var notRunning =
          new SwingBridgeInvocationException(
              mainClass + " is not running; " + method.getName() + "() was not called");
      // Void calls never wait; without a running app they are only logged.
      if (!reply) {
        LOG.warn(notRunning.getMessage());
        return null;
      }
      if (async) {
        return CompletableFuture.failedFuture(notRunning);
      }
      throw notRunning;
    }
    CompletableFuture<Object> result = reply ? new CompletableFuture<>() : null;
    // A null result tells the dispatcher that no reply is expected.
    current.submit(new InteropDispatcher.Call(md.annotatedClass(), factory, method, args, result));
    if (!reply) {
      return null;
    }
    if (async) {
      return result;
    }
    try {
      // This blocks the calling thread for up to SYNC_TIMEOUT_MS.
      return result.get(SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      throw new SwingBridgeTimeoutException(method.getName(), SYNC_TIMEOUT_MS);
    } catch (ExecutionException e) {
      // Unchecked exceptions from the app pass through unchanged; checked ones are wrapped.
      if (e.getCause() instanceof RuntimeException re) {
        throw re;
      }
      throw new SwingBridgeInvocationException(method.getName() + "() failed", e.getCause());
    } catch (InterruptedException e) {
      // Restores the interrupt flag cleared by get.
      Thread.currentThread().interrupt();
      throw new SwingBridgeInvocationException(method.getName() + "() was interrupted", e);
    }
  }

  private static String factoryMethod(BridgeMetadataResolver.BridgeMetadata md) {
    Discovery discovery = md.discovery();
    if (discovery == Discovery.STATIC_ONLY) {
      return null; // Static-only bridge: no instance factory.
    }
    if (discovery == Discovery.WINDOW || discovery == Discovery.AUTO) {
      throw new SwingBridgeInvocationException(
          "Bridge "
              + md.bridgeInterface().getName()
              + " targets "
              + md.annotatedClass()
              + " as a window, which SWT applications do not have. Add an @InstanceProvider"
              + " static factory to "
              + md.annotatedClass()
              + ".");
    }
    // Used when the metadata names no factory method.
    return md.factoryMethod() != null ? md.factoryMethod() : "getInstance";
  }

  private static void dispatch(UI ui, Runnable task) {
    // Runs inline when already on this UI's thread; ui.access would otherwise defer it. The
    // intersection cast makes the command serializable.
    if (UI.getCurrent() == ui) {
      task.run();
    } else {
      ui.access((Command & Serializable) task::run);
    }
  }

  /** One queued {@link #onReady} call; dropped at delivery if its UI has detached. */
  private record Pending(UI ui, Runnable task) {
    void deliver() {
      try {
        dispatch(ui, task);
      } catch (UIDetachedException e) {
        LOG.debug("Dropping a queued interop call: its UI has detached", e);
      }
    }
  }
}
