/*
 * Runs work on the AWT event dispatch thread, starting each submission from a new thread created
 * in the thread group given at construction. The waiting variant hands the task's result or
 * exception back through a CompletableFuture. The caller blocks on that future with a timeout and
 * gets SwingBridge exceptions instead of checked ones.
 */
package com.vaadin.swingbridge.internal.interop;

import com.vaadin.swingbridge.interop.SwingBridgeInvocationException;
import com.vaadin.swingbridge.interop.SwingBridgeTimeoutException;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class EdtInvoker {

    /**
     * 10 seconds, used when no explicit timeout is given.
     */
    private static final long DEFAULT_TIMEOUT_MS = 10_000L;

    private final ThreadGroup threadGroup;

    public EdtInvoker(ThreadGroup threadGroup) {
        this.threadGroup = threadGroup;
    }

    /**
     * Returns immediately; the task's outcome and any exception never reach the caller.
     */
    public void invokeOnEdt(Runnable task) {
        new Thread(threadGroup, () -> EventQueue.invokeLater(task)).start();
    }

    public <T> T invokeOnEdtAndWait(Callable<T> task) {
        return invokeOnEdtAndWait(task, DEFAULT_TIMEOUT_MS);
    }

    /**
     * The timeout covers both reaching the EDT and running the task. On timeout the task is not
     * cancelled and may still finish later, with its result discarded. Task exceptions are
     * unwrapped, so the cause is passed to SwingBridgeInvocationException.
     */
    public <T> T invokeOnEdtAndWait(Callable<T> task, long timeoutMs) {
        CompletableFuture<T> future = new CompletableFuture<>();

        Thread invoker = new Thread(threadGroup, () -> {
            try {
                EventQueue.invokeAndWait(() -> {
                    try {
                        future.complete(task.call());
                    } catch (Exception e) {
                        future.completeExceptionally(e);
                    }
                });
            } catch (Exception e) {
                // This catches failures of invokeAndWait itself, such as interruption of the
                // helper thread. Without it, the caller would wait out the full timeout.
                future.completeExceptionally(e);
            }
        });
        invoker.start();

        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new SwingBridgeTimeoutException("EDT call", timeoutMs);
        } catch (ExecutionException e) {
            throw new SwingBridgeInvocationException("EDT call failed", e.getCause());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new SwingBridgeInvocationException("EDT call interrupted", e);
        }
    }
}
