package com.vaadin.swingbridge;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

/**
 * Resolves the canvas and window a Swing popup is anchored to, and computes
 * popup locations from the latest click recorded on that canvas.
 * <p>
 * Holds no state of its own; every query goes to the overlay registry and the
 * host at call time.
 */
final class PopupAnchoring {

    /**
     * Vertical offset, in pixels, of a tooltip below the cursor.
     */
    static final int TOOLTIP_BELOW_CURSOR_OFFSET = 20;

    /**
     * Inset, in pixels, subtracted from a popup window's position when
     * mapping it to client coordinates.
     */
    static final int OVERLAY_VIEWPORT_INSET_PX = 16;

    private final OverlayRegistry overlays;
    private final BridgeHost host;

    PopupAnchoring(OverlayRegistry overlays, BridgeHost host) {
        this.overlays = overlays;
        this.host = host;
    }

    /**
     * Whether {@code window} has an owner in its owner chain that the bridge
     * renders (the main window or a registered overlay's window).
     */
    boolean hasRenderedOwner(Window window) {
        return renderedOwnerOf(window) != null;
    }

    /**
     * Resolves the canvas a popup anchored to {@code targetWindow} belongs to:
     * <ul>
     * <li>main window → the main canvas;</li>
     * <li>a window with an overlay canvas → that canvas;</li>
     * <li>otherwise → the top-most dialog's canvas, or the main canvas if
     * there is none.</li>
     * </ul>
     */
    SwingBridgeCanvas resolveAnchorCanvas(Window targetWindow) {
        // A null target never matches, even if there is no main window.
        if (targetWindow != null && targetWindow == host.mainWindow()) {
            return host.mainCanvas();
        }
        // An overlay without a canvas falls through to the top-most dialog's canvas, then to the
        // main canvas.
        return overlays.overlayOf(targetWindow)
                .map(SwingBridgeOverlay::getCanvas)
                .filter(Objects::nonNull).orElseGet(() -> overlays.topMostDialog()
                        .map(SwingBridgeOverlay::getCanvas).orElse(host.mainCanvas()));
    }

    /**
     * The window a popup is anchored to: the nearest rendered owner in the
     * popup's owner chain, otherwise the top-most dialog's window, otherwise
     * the main window.
     */
    Window resolveAnchorWindow(Window popupWindow) {
        var owner = renderedOwnerOf(popupWindow);
        if (owner != null) {
            return owner;
        }
        return overlays.topMostDialog().map(SwingBridgeOverlay::getComponent)
                .orElseGet(() -> (Window) host.mainWindow());
    }

    /**
     * Walks the owner chain of {@code window} to the nearest window the bridge
     * renders (main window, or a registered overlay's window), or returns
     * {@code null} when there is none.
     */
    private Window renderedOwnerOf(Window window) {
        // Starts at the owner, so the window itself is never returned; window must not be null.
        for (var w = window.getOwner(); w != null; w = w.getOwner()) {
            if (w == host.mainWindow() || overlays.overlayOf(w).isPresent()) {
                return w;
            }
        }
        return null;
    }

    /**
     * Top-left client coordinate of {@code popupWindow}, computed from the
     * latest click on its anchor canvas.
     *
     * @param popupWindow
     *            the popup window
     * @return the window's top-left corner in client coordinates
     */
    Point popupWindowClientLocation(Window popupWindow) {
        // Example: click at client (500, 300) with offset (100, 50) gives canvas origin (400,
        // 250); a popup at (120, 80) maps to (504, 314).
        var canvas = resolveAnchorCanvas(resolveAnchorWindow(popupWindow));
        var client = canvas.getLatestClickPoint();
        var offset = canvas.getLatestClickOffsetPoint();
        // client position of the canvas origin
        var canvasOriginX = client.x - offset.x;
        var canvasOriginY = client.y - offset.y;
        var x = canvasOriginX + popupWindow.getX() - OVERLAY_VIEWPORT_INSET_PX;
        var y = canvasOriginY + popupWindow.getY() - OVERLAY_VIEWPORT_INSET_PX;
        return new Point(x, y);
    }

    /**
     * Computes where a popup should display: below the {@code invoker},
     * relative to the latest click on the canvas.
     *
     * @param topMostCanvas
     *            the canvas for the topmost overlay
     * @param invoker
     *            the component that triggered the popup
     * @return the computed location of the popup
     */
    static Point locationRelativeTo(SwingBridgeCanvas topMostCanvas, JComponent invoker) {
        var conversionSource = topMostCanvas.getComponent();
        var latestClickPoint = topMostCanvas.getLatestClickPoint();
        var lastestClickOffsetPoint = topMostCanvas.getLatestClickOffsetPoint();

        // Where the latest click falls inside the invoker, in invoker coordinates.
        var clickPointWithinInvokerBounds = SwingUtilities.convertPoint(conversionSource, lastestClickOffsetPoint,
                invoker);

        // Subtracting that point gives the invoker's top-left in client space, and adding its
        // height moves below it, less a 5 px nudge. Example: click (300, 200), point in invoker
        // (40, 10), height 24 → (255, 209).
        var x = latestClickPoint.x - clickPointWithinInvokerBounds.x - 5;
        var y = latestClickPoint.y - clickPointWithinInvokerBounds.y + invoker.getHeight() - 5;
        return new Point(x, y);
    }

    /**
     * Depth-first in component order; returns the first popup found, or null if none.
     */
    static JPopupMenu findPopupRec(Container c) {
        for (var comp : c.getComponents()) {
            if (comp instanceof JPopupMenu pm) {
                return pm;
            } else if (comp instanceof Container child) {
                var pm = findPopupRec(child);
                if (pm != null) {
                    return pm;
                }
            }
        }
        return null;
    }

    static JToolTip findToolTipRec(Container c) {
        for (var comp : c.getComponents()) {
            if (comp instanceof JToolTip tooltip) {
                return tooltip;
            } else if (comp instanceof Container child) {
                var tooltip = findToolTipRec(child);
                if (tooltip != null) {
                    return tooltip;
                }
            }
        }
        return null;
    }

    static Window windowOf(Component component) {
        if (component == null) {
            return null;
        }
        // A Window is its own window; any other component resolves to its ancestor window, which
        // may be null.
        return component instanceof Window window ? window : SwingUtilities.getWindowAncestor(component);
    }
}
