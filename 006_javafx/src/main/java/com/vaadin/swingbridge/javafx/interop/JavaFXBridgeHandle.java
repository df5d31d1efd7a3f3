/*
 * Typed front for one bridge interface that forwards readiness checks, callback registration and
 * requests to the shared interop object, which holds all the state. The bridge type is fixed when
 * the handle is built, so callers never pass it again.
 */
package com.vaadin.swingbridge.javafx.interop;

import com.vaadin.flow.shared.Registration;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

public final class JavaFXBridgeHandle<B> {
    private final JavaFXBridgeInterop interop;
    private final Class<B> bridgeType;

    JavaFXBridgeHandle(JavaFXBridgeInterop interop, Class<B> bridgeType) {
        this.interop = interop;
        this.bridgeType = bridgeType;
    }

    public void onReady(Consumer<B> callback) {
        interop.onReady(bridgeType, callback);
    }

    public Registration registerCallback(Object viewInstance) {
        return interop.registerCallback(viewInstance, bridgeType);
    }

    public boolean isReady() {
        return interop.isReady(bridgeType);
    }

    /** Runs the request once the bridge is ready and completes the returned future with its outcome. */
    public <T> CompletableFuture<T> requestAsync(Function<B, CompletableFuture<T>> request) {
        CompletableFuture<T> result = new CompletableFuture<>();
        onReady(bridge -> {
            try {
                // whenCompleteAsync runs this copy step on the default async executor, so the
                // returned future completes apart from the thread that completed the inner future.
                request.apply(bridge).whenCompleteAsync((v, err) -> {
                    if (err != null) result.completeExceptionally(err);
                    else result.complete(v);
                });
            } catch (Throwable t) {
                // A request that throws before returning a future still fails the returned future
                // instead of letting the exception reach onReady's delivery.
                result.completeExceptionally(t);
            }
        });
        return result;
    }
}
