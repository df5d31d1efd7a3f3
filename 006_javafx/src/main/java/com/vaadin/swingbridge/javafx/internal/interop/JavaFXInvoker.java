/*
 * Runs interop tasks on the JavaFX application thread under one session's tenancy: asTenant sets
 * the session id in JavaFXSessionRegistry and, if registered, the session's class loader as
 * context class loader, then restores both afterwards. invoke is fire-and-forget and only logs
 * failures, invokeAsync reports through a future, and invokeAndWait runs inline when already on
 * the FX thread but otherwise blocks on invokeAsync with a timeout. Failures reaching the caller
 * are wrapped in the bridge's invocation or timeout exceptions. The FxThread interface lets the
 * thread check and posting be replaced; the default uses Platform.
 */
package com.vaadin.swingbridge.javafx.internal.interop;

import com.vaadin.swingbridge.interop.SwingBridgeInvocationException;
import com.vaadin.swingbridge.interop.SwingBridgeTimeoutException;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JavaFXInvoker {

    private static final Logger LOG = LoggerFactory
            .getLogger(JavaFXInvoker.class);

    /**
     * Used by the one-argument invokeAndWait: 10,000 ms, so a blocked caller gives up after ten
     * seconds.
     */
    static final long DEFAULT_TIMEOUT_MS = 10_000L;

    /**
     * Seam over the thread check and task posting, passed to the two-argument constructor; the
     * one-argument constructor uses PLATFORM.
     */
    public interface FxThread {

        boolean isCurrent();

        void post(Runnable task);
    }

    private static final FxThread PLATFORM = new FxThread() {
        @Override
        public boolean isCurrent() {
            return Platform.isFxApplicationThread();
        }

        @Override
        public void post(Runnable task) {
            Platform.runLater(task);
        }
    };

    private final String sessionId;
    private final FxThread fxThread;

    public JavaFXInvoker(String sessionId) {
        this(sessionId, PLATFORM);
    }

    public JavaFXInvoker(String sessionId, FxThread fxThread) {
        this.sessionId = sessionId;
        this.fxThread = fxThread;
    }

    public void invoke(Runnable task) {
        fxThread.post(() -> {
            // Any Throwable is caught inside the posted task, so failures are logged with the
            // session id and do not propagate on the FX thread.
            try {
                asTenant(() -> {
                    task.run();
                    return null;
                });
            } catch (Throwable t) {
                LOG.error("Interop call failed in session {}", sessionId, t);
            }
        });
    }

    public <T> CompletableFuture<T> invokeAsync(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        fxThread.post(() -> {
            try {
                // Errors as well as exceptions complete the future exceptionally, so invokeAndWait
                // sees them as an ExecutionException.
                future.complete(asTenant(task));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public <T> T invokeAndWait(Callable<T> task) {
        return invokeAndWait(task, DEFAULT_TIMEOUT_MS);
    }

    public <T> T invokeAndWait(Callable<T> task, long timeoutMs) {
        // Posting and then blocking from the FX thread itself would wait on a task queued behind
        // the current one, so the task runs inline here and no timeout applies.
        if (fxThread.isCurrent()) {
            try {
                return asTenant(task);
            } catch (Exception e) {
                throw new SwingBridgeInvocationException(
                        "JavaFX interop call failed", e);
            }
        }
        try {
            // On timeout the posted task is not cancelled and may still run later; its result is
            // then discarded.
            return invokeAsync(task).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new SwingBridgeTimeoutException("JavaFX interop call",
                    timeoutMs);
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the caller sees the task's own exception as the
            // cause.
            throw new SwingBridgeInvocationException(
                    "JavaFX interop call failed", e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which get cleared when it threw.
            Thread.currentThread().interrupt();
            throw new SwingBridgeInvocationException(
                    "JavaFX interop call interrupted", e);
        }
    }

    private <T> T asTenant(Callable<T> task) throws Exception {
        Thread thread = Thread.currentThread();
        // Previous values are saved so a nested call, such as an inline invokeAndWait inside
        // another tenant task, restores the outer tenancy on return.
        String previousSession = JavaFXSessionRegistry.currentSessionId();
        ClassLoader previousCl = thread.getContextClassLoader();
        ClassLoader sessionCl = JavaFXSessionRegistry
                .classLoaderFor(sessionId);

        JavaFXSessionRegistry.setCurrentSessionId(sessionId);
        // With no class loader registered for the session, the current context loader stays in
        // place while the session id still switches.
        if (sessionCl != null) {
            thread.setContextClassLoader(sessionCl);
        }
        try {
            return task.call();
        } finally {
            // Both values are restored even when the task throws.
            JavaFXSessionRegistry.setCurrentSessionId(previousSession);
            thread.setContextClassLoader(previousCl);
        }
    }
}
