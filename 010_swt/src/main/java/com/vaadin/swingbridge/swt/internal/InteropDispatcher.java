package com.vaadin.swingbridge.swt.internal;

import com.vaadin.swingbridge.interop.SwingBridgeInvocationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs interop calls on the SWT application's UI thread: the bridge method's namesake on the
 * annotated class, loaded through the application's class loader.
 */
public final class InteropDispatcher {

  private static final Logger LOG = LoggerFactory.getLogger(InteropDispatcher.class);

  /**
   * One call of {@code method} on {@code annotatedClass}: on the instance its static {@code
   * factory} returns, or statically when {@code factory} is {@code null}. {@code result} gets the
   * outcome; {@code null} when no reply is expected.
   */
  public record Call(
      String annotatedClass,
      String factory,
      Method method,
      Object[] args,
      CompletableFuture<Object> result) {}

  private final SwtAppInstance app;

  public InteropDispatcher(SwtAppInstance app) {
    this.app = app;
  }

  /** Queues {@code call} on the application's UI thread; fails it if the application is gone. */
  public void submit(Call call) {
    if (!app.execute(() -> run(call))) {
      fail(
          call,
          new SwingBridgeInvocationException(
              app.mainClass() + " is not running; " + call.method().getName() + "() was not called"));
    }
  }

  private void run(Call call) {
    try {
      Class<?> type = Class.forName(call.annotatedClass(), true, app.classLoader());
      Object target = call.factory() == null ? null : type.getMethod(call.factory()).invoke(null);
      Object value = target(type, call.method()).invoke(target, call.args());
      // An application method returning a future answers when that future completes.
      if (value instanceof CompletionStage<?> stage) {
        stage.whenComplete((v, e) -> complete(call, v, e));
      } else {
        complete(call, value, null);
      }
    } catch (InvocationTargetException e) {
      // The application's own exception, not the reflection wrapper.
      fail(call, e.getCause());
    } catch (ReflectiveOperationException | RuntimeException e) {
      fail(call, e);
    }
  }

  /** The public method of {@code type} with the bridge method's name and parameter count. */
  private static Method target(Class<?> type, Method method) throws NoSuchMethodException {
    for (Method m : type.getMethods()) {
      if (m.getName().equals(method.getName())
          && m.getParameterCount() == method.getParameterCount()) {
        return m;
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + method.getName());
  }

  private static void complete(Call call, Object value, Throwable error) {
    if (error != null) {
      fail(call, error);
    } else if (call.result() != null) {
      call.result().complete(value);
    }
  }

  private static void fail(Call call, Throwable error) {
    if (call.result() != null) {
      call.result().completeExceptionally(error);
    } else {
      // Nobody waits for a void call, so its failure is only logged.
      LOG.warn("{}.{}() failed", call.annotatedClass(), call.method().getName(), error);
    }
  }
}
