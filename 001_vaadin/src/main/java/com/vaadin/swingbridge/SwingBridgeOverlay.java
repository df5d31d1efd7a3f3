package com.vaadin.swingbridge;

import java.awt.Rectangle;
import java.awt.Window;

/**
 * Overlay that shows the rendering of a Swing {@link Window} in the Vaadin UI.
 */
interface SwingBridgeOverlay {
    enum OverlayType {
        DIALOG,
        POPUP_MENU,
        COMBO_POPUP,
        TOOLTIP,
        POPUP,
        DUMMY
    }

    /**
     * Updates the overlay's image with the given image data.
     */
    void updateImageBuffer(byte[] imageData);

    /**
     * Updates the given area of the overlay's image with the given image data.
     */
    void updateImageBuffer(byte[] imageData, Rectangle bounds);

    SwingBridgeCanvas getCanvas();

    /**
     * Closes the overlay.
     */
    void close();

    /**
     * Closes the overlay because its window is no longer showing.
     * <p>
     * The default implementation simply delegates to {@link #close()}.
     */
    default void closeForHiddenWindow() {
        close();
    }

    OverlayType getOverlayType();

    Window getComponent();

    int getX();

    int getY();

    /**
     * By default the overlay size follows the Swing window's current size, so implementations need
     * not track it.
     */
    default int getOverlayWidth() {
        return getComponent().getWidth();
    }

    default int getOverlayHeight() {
        return getComponent().getHeight();
    }
}
