package com.vaadin.swingbridge;

import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeRenderScale;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeScreenMetrics;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures one surface's dirty state and hands the encoded image to the UI:
 * a full frame while the surface canvas' full-frame latch is armed, a partial
 * frame for the dirty region otherwise. Reached through the
 * {@link BridgeFrameDeliveryContext}.
 */
final class FrameProducer {

    private static final Logger LOG = LoggerFactory
            .getLogger(FrameProducer.class);

    /** The session id used to look up the session render scale. */
    private final Supplier<String> sessionId;

    /**
     * The session's current manager, read fresh each call.
     */
    private final Supplier<SwingBridgeWindowManager> manager;

    /** Open overlay windows, for lookup. */
    private final OverlayRegistry overlays;

    /** The bridge's main window and canvas. */
    private final BridgeHost host;

    private final UiAccess uiAccess;

    FrameProducer(final Supplier<String> sessionId,
            final Supplier<SwingBridgeWindowManager> manager,
            final OverlayRegistry overlays, final BridgeHost host,
            final UiAccess uiAccess) {
        this.sessionId = sessionId;
        this.manager = manager;
        this.overlays = overlays;
        this.host = host;
        this.uiAccess = uiAccess;
    }

    /**
     * Captures the component's dirty state and dispatches it to its overlay or
     * to the main canvas: a full frame while the canvas' fullFrame latch is
     * armed, a partial frame for the dirty region otherwise. Dummy overlays and
     * components that are neither an overlay nor the main window are skipped.
     *
     * @param componentId guest component id
     */
    void send(final String componentId) {
        LOG.debug("Updating image buffers for component with id: {}",
                componentId);
        final SwingBridgeOverlay swingBridgeOverlay = overlays
                .get(componentId);
        // DUMMY overlays return before any canvas work, because their canvas is null.
        if (swingBridgeOverlay != null && swingBridgeOverlay
                .getOverlayType() == SwingBridgeOverlay.OverlayType.DUMMY) {
            return;
        }
        final SwingBridgeWindowManager windowManager = manager.get();
        // Runs before capture, so any canvas resize is queued to the UI ahead of this frame's
        // image.
        reconcileCanvasDimensions(componentId, swingBridgeOverlay);
        if (swingBridgeOverlay != null) {
            LOG.debug("SwingBridgeOverlay instance found for {}",
                    componentId);
            // claim clears the latch atomically. If the full frame is not handed off,
            // sendFullFrame re-arms it.
            if (swingBridgeOverlay.getCanvas().fullFrame().claim()) {
                sendFullFrame(windowManager, componentId,
                        swingBridgeOverlay.getCanvas(), imageData -> {
                            LOG.debug("Update full initial image for overlay identified by: {}",
                                    swingBridgeOverlay);
                            uiAccess.access(
                                    (Command & Serializable) () -> swingBridgeOverlay
                                            .updateImageBuffer(imageData));
                        });
            } else {
                sendPatch(windowManager, componentId, region -> {
                    LOG.debug(
                            "Update partial image for overlay identified by: {}, at {}",
                            swingBridgeOverlay, region.bounds());
                    uiAccess.access(
                            (Command & Serializable) () -> swingBridgeOverlay
                                    .updateImageBuffer(region.payload(),
                                            region.bounds()));
                });
            }
        } else {
            // An id that is neither an overlay nor the main window sends nothing. Its dirty rect
            // stays with the manager.
            final Component idComponent = manager.get()
                    .getComponent(componentId);
            if (idComponent != host.mainWindow()) {
                return;
            }
            final SwingBridgeCanvas mainCanvas = host.mainCanvas();
            if (mainCanvas.fullFrame().claim()) {
                sendFullFrame(windowManager, componentId, mainCanvas,
                        imageData -> {
                            LOG.debug("Update full initial image for main canvas identified by: {}",
                                    componentId);
                            uiAccess.access(
                                    (Command & Serializable) () -> {
                                // The image is applied before mainFullFrameShown, within the same
                                // UI access.
                                updateWindowImageBuffer(imageData);
                                host.mainFullFrameShown();
                            });
                        });
            } else {
                sendPatch(windowManager, componentId, region -> {
                    LOG.debug(
                            "Update partial image for main canvas identified by: {}, at {}",
                            componentId, region.bounds());
                    uiAccess.access(
                            (Command & Serializable) () -> updateWindowImageBuffer(
                                    region.payload(),
                                    region.bounds()));
                }
                );
            }
        }
    }

    /**
     * Captures and dispatches the whole encoded image. If the image is missing
     * or dispatch fails, the latch and the taken dirty rect are restored so the
     * frame is delivered again.
     */
    private void sendFullFrame(final SwingBridgeWindowManager windowManager,
            final String surfaceId, final SwingBridgeCanvas canvas,
            final Consumer<byte[]> dispatch) {
        // The dirty rect is taken even for a full frame, so the whole image replaces pending
        // patches. It is restored together with the latch if the hand-off fails.
        final Rectangle dirtyRect = windowManager.takeDirtyRect(surfaceId);
        // handedOff becomes true only after dispatch returns. A null image or an exception from
        // dispatch triggers the restore in finally, and the exception still propagates.
        boolean handedOff = false;
        try {
            final byte[] imageData = windowManager.getImageBufferOf(surfaceId);
            if (imageData == null) {
                return;
            }
            dispatch.accept(imageData);
            handedOff = true;
        } finally {
            if (!handedOff) {
                canvas.fullFrame().restore();
                windowManager.restoreDirtyRect(surfaceId, dirtyRect);
            }
        }
    }

    /**
     * Takes the dirty rect, encodes that region and dispatches it. The rect is
     * restored if encoding yields nothing or the dispatch throws, so the lost
     * frame is delivered again.
     */
    private void sendPatch(final SwingBridgeWindowManager windowManager,
            final String surfaceId,
            final Consumer<SwingBridgeWindowManager.DirtyRegion> dispatch) {
        final Rectangle dirtyRect = windowManager.takeDirtyRect(surfaceId);
        // Nothing dirty means nothing is sent and nothing needs restoring.
        if (dirtyRect == null) {
            return;
        }
        boolean handedOff = false;
        try {
            final SwingBridgeWindowManager.DirtyRegion region = windowManager
                    .encodeRegion(surfaceId, dirtyRect);
            // A null region restores the rect, so the next send tries that area again.
            if (region == null) {
                return;
            }
            dispatch.accept(region);
            handedOff = true;
        } finally {
            if (!handedOff) {
                windowManager.restoreDirtyRect(surfaceId, dirtyRect);
            }
        }
    }

    /** Marks the whole area of a window target dirty on its event queue. */
    void markWindowFullyDirty(final Component target) {
        // Targets that are not windows are ignored.
        if (!(target instanceof Window window)) {
            return;
        }
        // The size is read on the window's own event queue. A window of zero size is not marked.
        SwingBridgeToolkit.postToTargetEventQueue(window, () -> {
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                manager.get().addDirtyRegion(window, 0, 0, window.getWidth(),
                        window.getHeight());
            }
        });
    }

    /**
     * Sets up a freshly created overlay: each arming of its canvas' full-frame
     * latch marks the window fully dirty, and the window gets an initial paint.
     */
    void takeOverlay(final SwingBridgeOverlay overlay) {
        final SwingBridgeCanvas overlayCanvas = overlay.getCanvas();
        if (overlayCanvas != null) {
            // Only windows with a canvas get the hook. Each arm queues a full dirty mark, so the
            // next full frame carries fresh content.
            overlayCanvas.fullFrame().whenArmed(() -> markWindowFullyDirty(overlay.getComponent()));
        }
        // The initial paint happens even without a canvas.
        forceInitialPaint(overlay);
    }

    /**
     * Updates a specific region of the main window canvas with the supplied
     * image data.
     *
     * @param imageData A byte array containing the image data for the region.
     * @param bounds The location and size of the region to update.
     */
    private void updateWindowImageBuffer(final byte[] imageData,
            final Rectangle bounds) {
        host.mainCanvas().updateImage(imageData, bounds.x, bounds.y,
                bounds.width, bounds.height);
    }

    /**
     * Replaces the whole image of the main window canvas with the provided
     * image data.
     *
     * @param imageData a byte array containing the image data to be used to
     * update the window image buffer
     */
    private void updateWindowImageBuffer(final byte[] imageData) {
        host.mainCanvas().updateImage(imageData);
    }

    /** Whether a canvas's pixel buffer or render scale lags its window. */
    static boolean needsCanvasResync(final int wantWidth, final int wantHeight,
            final double wantScale, final int canvasWidth,
            final int canvasHeight, final double canvasScale) {
        // A non-positive wanted size never resyncs. Scale is compared exactly. For example, want
        // 800x600 at 1.25 with canvas 800x600 at 1.0 gives true, while want 0x600 gives false
        // whatever the canvas holds.
        return wantWidth > 0 && wantHeight > 0 && (canvasWidth != wantWidth
                || canvasHeight != wantHeight
                || canvasScale != wantScale);
    }

    /**
     * The render scale of the bridged session from
     * {@link SwingBridgeScreenMetrics}, 1.0 when render scaling is off.
     */
    double sessionRenderScale() {
        if (!SwingBridgeRenderScale.enabled()) {
            return 1.0;
        }
        return SwingBridgeScreenMetrics.scaleOf(sessionId.get());
    }

    /**
     * The render scale of a bridged {@code window} as known to the manager,
     * with the session scale as the fallback; 1.0 when render scaling is off
     * or the window is {@code null}.
     */
    double windowRenderScale(final Window window) {
        if (!SwingBridgeRenderScale.enabled() || window == null) {
            return 1.0;
        }
        // Uses the manager's per-window scale when it has one, otherwise the session scale.
        return manager.get().renderScaleOf(window)
                .orElseGet(this::sessionRenderScale);
    }

    /**
     * Resizes the overlay's or main window's canvas when its pixel size or
     * render scale no longer matches the window.
     */
    private void reconcileCanvasDimensions(final String componentId,
            final SwingBridgeOverlay overlay) {
        if (overlay != null) {
            final Window window = overlay.getComponent();
            final SwingBridgeCanvas canvas = overlay.getCanvas();
            if (window == null || canvas == null) {
                return;
            }
            final int wantW = window.getWidth();
            final int wantH = window.getHeight();
            final double wantScale = windowRenderScale(window);
            if (needsCanvasResync(wantW, wantH, wantScale,
                    canvas.getPixelWidth(), canvas.getPixelHeight(),
                    canvas.getRenderScale())) {
                // The resize is queued on the UI, but the dirty region is added at once on the
                // calling thread.
                uiAccess.access(
                        (Command & Serializable) () -> canvas
                                .resizePixelBuffer(wantW, wantH, wantScale));
                // the resized canvas needs the whole window repainted
                manager.get().addDirtyRegion(window, 0, 0, wantW, wantH);
            }
        } else {
            final SwingBridgeCanvas mainCanvas = host.mainCanvas();
            final Component component = host.mainWindow();
            if (mainCanvas == null || component == null) {
                return;
            }
            final int wantW = component.getWidth();
            final int wantH = component.getHeight();
            // The main component may not be a Window. In that case the session scale is used.
            final double wantScale = component instanceof Window mainWindow
                    ? windowRenderScale(mainWindow)
                    : sessionRenderScale();
            if (needsCanvasResync(wantW, wantH, wantScale,
                    mainCanvas.getPixelWidth(), mainCanvas.getPixelHeight(),
                    mainCanvas.getRenderScale())) {
                // The main canvas is resized through the host with width and height only. No dirty
                // region is added here, unlike for overlays.
                uiAccess.access(
                        (Command & Serializable) () -> {
                    host.resizeMainCanvasInPlace(wantW, wantH);
                });
            }
        }
    }

    /**
     * Paints the overlay window once on the EDT and marks its whole area dirty,
     * so the first frame sent for it carries its content.
     *
     * @param overlay A newly created {@link SwingBridgeOverlay} instance that
     * represents the overlay window requiring an initial forced paint
     */
    private void forceInitialPaint(final SwingBridgeOverlay overlay) {
        final Window window = overlay.getComponent();
        if (window == null) {
            return;
        }
        final Runnable paintAndMark = () -> {
            // An invisible or zero-size window is neither painted nor marked dirty.
            if (window.isVisible() && window.getWidth() > 0
                    && window.getHeight() > 0) {
                try {
                    window.validate();
                    if (window instanceof RootPaneContainer rpc
                            && rpc.getRootPane() != null) {
                        rpc.getRootPane().paintImmediately(0, 0,
                                window.getWidth(), window.getHeight());
                    } else {
                        window.repaint();
                    }
                } catch (final Exception e) {
                    // a failing guest paint is contained here
                    LOG.debug("forceInitialPaint failed for {}: {}", window,
                            e.toString());
                }
                // The dirty mark is added even if the paint above threw.
                manager.get().addDirtyRegion(window, 0, 0, window.getWidth(),
                        window.getHeight());
            }
        };
        // Runs inline on the EDT, otherwise queues to it.
        if (SwingUtilities.isEventDispatchThread()) {
            paintAndMark.run();
        } else {
            SwingUtilities.invokeLater(paintAndMark);
        }
    }
}
