package com.vaadin.swingbridge.interop;

import com.vaadin.flow.shared.Registration;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Type-safe wrapper for a bridge contract interface.
 *
 * <p>Returned by {@link SwingBridgeInterop#of(Class)}. Offers:
 *
 * <ul>
 *   <li>{@link #onReady(Consumer)} — fires when the bridge can be resolved.</li>
 *   <li>{@link #requestAsync(Function)} — runs a request once the bridge is
 *       ready and exposes its outcome as a {@link CompletableFuture}; failures
 *       complete it exceptionally.</li>
 * </ul>
 *
 * @param <B> the contract interface type
 */
public final class BridgeHandle<B> {

    private final SwingBridgeInterop interop;
    private final Class<B> bridgeType;

    /**
     * Package-private; handles are obtained through SwingBridgeInterop.of.
     */
    BridgeHandle(SwingBridgeInterop interop, Class<B> bridgeType) {
        this.interop = interop;
        this.bridgeType = bridgeType;
    }

    /**
     * Registers a callback that fires once the bridge is ready.
     * See {@link SwingBridgeInterop#onReady(Class, Consumer)}.
     */
    public void onReady(Consumer<B> callback) {
        interop.onReady(bridgeType, callback);
    }

    /**
     * Auto-wires {@link VaadinCallback} methods of {@code viewInstance}
     * to listener interfaces the bridge accepts. See
     * {@link SwingBridgeInterop#registerCallback(Object, Class)}.
     */
    public Registration registerCallback(Object viewInstance) {
        return interop.registerCallback(viewInstance, bridgeType);
    }

    /**
     * True iff the bridge can currently resolve its target.
     * See {@link SwingBridgeInterop#isReady(Class)}.
     */
    public boolean isReady() {
        return interop.isReady(bridgeType);
    }

    /**
     * Issues an asynchronous call against the bridge. The supplied
     * {@code request} runs when the bridge is ready (via
     * {@link #onReady(Consumer)}). The returned future completes with the
     * result of the future returned by {@code request}, or exceptionally if
     * that future fails or {@code request} itself throws.
     */
    public <T> CompletableFuture<T> requestAsync(Function<B, CompletableFuture<T>> request) {
        // Returned right away. It stays incomplete until the bridge becomes ready, and nothing
        // here applies a timeout.
        CompletableFuture<T> result = new CompletableFuture<>();
        // onReady throws IllegalStateException outside a Vaadin UI thread. That exception reaches
        // the caller rather than completing the future.
        onReady(bridge -> {
            try {
                // A null return from request causes an NPE in whenCompleteAsync, caught below, so
                // result completes exceptionally.
                CompletableFuture<T> f = request.apply(bridge);
                // Async, so result completes on the default async executor, not on the thread that
                // completed f. Dependents of result do not hold the UI lock.
                f.whenCompleteAsync((v, err) -> {
                    if (err != null) {
                        result.completeExceptionally(err);
                    } else {
                        result.complete(v);
                    }
                });
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }
}
