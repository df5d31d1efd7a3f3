package com.vaadin.swingbridge;

import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Registry of the overlays for secondary Swing windows, keyed by surface id in
 * registration order. All access is synchronized on the registry.
 *
 * @see SwingBridgeOverlay
 */
final class OverlayRegistry {

    /**
     * Insertion order matters: topMostDialog treats the last qualifying entry as top-most. Putting
     * an existing key again keeps its original position.
     */
    private final Map<String, SwingBridgeOverlay> bySurface = new LinkedHashMap<>();

    synchronized void put(String surfaceId, SwingBridgeOverlay overlay) {
        bySurface.put(surfaceId, overlay);
    }

    synchronized SwingBridgeOverlay get(String surfaceId) {
        return bySurface.get(surfaceId);
    }

    synchronized boolean contains(String surfaceId) {
        return bySurface.containsKey(surfaceId);
    }

    synchronized SwingBridgeOverlay remove(String surfaceId) {
        return bySurface.remove(surfaceId);
    }

    synchronized boolean remove(SwingBridgeOverlay overlay) {
        // Compares by identity and removes every surface mapped to this overlay.
        return bySurface.values().removeIf(o -> o == overlay);
    }

    synchronized Optional<SwingBridgeOverlay> overlayOf(Window window) {
        if (window == null) {
            return Optional.empty();
        }
        for (var overlay : bySurface.values()) {
            // Identity match; the first overlay in registration order wins.
            if (overlay.getComponent() == window) {
                return Optional.of(overlay);
            }
        }
        return Optional.empty();
    }

    /**
     * The last registered dialog overlay that has a canvas, or empty if there
     * is none.
     */
    synchronized Optional<SwingBridgeOverlay> topMostDialog() {
        SwingBridgeOverlay top = null;
        for (var overlay : bySurface.values()) {
            if (overlay.getOverlayType() == SwingBridgeOverlay.OverlayType.DIALOG && overlay.getCanvas() != null) {
                // Later matches overwrite earlier ones, so the most recently registered dialog
                // with a canvas wins; dialogs without a canvas are skipped.
                top = overlay;
            }
        }
        return Optional.ofNullable(top);
    }

    synchronized List<String> surfaceIds() {
        // A copy, so callers can iterate without holding the registry lock.
        return new ArrayList<>(bySurface.keySet());
    }

    /**
     * Removes and returns every registered overlay.
     */
    synchronized List<SwingBridgeOverlay> drain() {
        // Copied before clearing, so the returned list still holds every overlay.
        List<SwingBridgeOverlay> all = new ArrayList<>(bySurface.values());
        bySurface.clear();
        return all;
    }

    synchronized boolean isEmpty() {
        return bySurface.isEmpty();
    }
}
