/*
 * Operations the bridge needs from a component showing one JavaFX window: image updates, canvas
 * access, id, kind and closing.
 */
package com.vaadin.swingbridge.javafx;

import java.awt.Rectangle;

/**
 * JavaFX-specific overlay operations.
 */
interface JavaFXBridgeOverlay {
    void updateImageBuffer(byte[] imageData);

    void updateImageBuffer(byte[] imageData, Rectangle bounds);

    JavaFXBridgeCanvas getCanvas();

    void close();

    OverlayType getOverlayType();

    String getWindowId();

    enum OverlayType {
        DIALOG,
        POPUP
    }
}
