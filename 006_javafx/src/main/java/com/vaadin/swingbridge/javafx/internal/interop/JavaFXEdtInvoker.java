/*
 * Adapts the Swing-oriented EdtInvoker contract to JavaFX: each of the three overrides forwards to
 * the wrapped JavaFXInvoker, so work meant for the EDT runs on the JavaFX application thread
 * instead.
 */
package com.vaadin.swingbridge.javafx.internal.interop;

import com.vaadin.swingbridge.internal.interop.EdtInvoker;

import java.util.concurrent.Callable;

public final class JavaFXEdtInvoker extends EdtInvoker {

    private final JavaFXInvoker invoker;

    public JavaFXEdtInvoker(JavaFXInvoker invoker) {
        super(null);
        this.invoker = invoker;
    }

    @Override
    public void invokeOnEdt(Runnable task) {
        invoker.invoke(task);
    }

    @Override
    public <T> T invokeOnEdtAndWait(Callable<T> task) {
        // Falls back to the invoker's 10-second default timeout.
        return invoker.invokeAndWait(task);
    }

    @Override
    public <T> T invokeOnEdtAndWait(Callable<T> task, long timeoutMs) {
        return invoker.invokeAndWait(task, timeoutMs);
    }

}
