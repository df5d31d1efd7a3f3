package com.vaadin.swingbridge.swt.interop;

import com.vaadin.flow.shared.Registration;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/** A {@link SwtBridgeInterop} bound to one bridge interface type. */
public final class SwtBridgeHandle<B> {

  private final SwtBridgeInterop interop;
  private final Class<B> bridgeType;

  /**
   * Only SwtBridgeInterop.of creates handles; a handle adds no state of its own.
   */
  SwtBridgeHandle(SwtBridgeInterop interop, Class<B> bridgeType) {
    this.interop = interop;
    this.bridgeType = bridgeType;
  }

  /** Queues {@code callback} for when the bridged app is running and ready. */
  public void onReady(Consumer<B> callback) {
    interop.onReady(bridgeType, callback);
  }

  /** Wires {@code viewInstance}'s callback methods into the bridged SWT app once it is ready. */
  public Registration registerCallback(Object viewInstance) {
    return interop.registerCallback(viewInstance, bridgeType);
  }

  /** {@code true} while the bridged app is running and ready. */
  public boolean isReady() {
    return interop.isReady();
  }

  /** Runs {@code request} once the app is ready and completes the result with its outcome. */
  public <T> CompletableFuture<T> requestAsync(Function<B, CompletableFuture<T>> request) {
    // The result is returned before the app is ready. It stays incomplete for as long as the app
    // never becomes ready.
    CompletableFuture<T> result = new CompletableFuture<>();
    onReady(
        bridge -> {
          // A request that throws, or returns null, completes the result exceptionally instead of
          // escaping into the queued callback.
          try {
            request
                .apply(bridge)
                .whenComplete(
                    (value, err) -> {
                      if (err != null) {
                        result.completeExceptionally(err);
                      } else {
                        result.complete(value);
                      }
                    });
          } catch (Throwable t) {
            result.completeExceptionally(t);
          }
        });
    return result;
  }
}
