/*
 * Declares what a browser-side overlay for a Swing window offers: whole-image or region image
 * updates, its canvas, type, backing window, position and closing.
 */
package com.vaadin.modernization.swing.bridge.component;

import java.awt.Rectangle;
import java.awt.Window;

public interface SwingBridgeOverlay {

    public enum OverlayType {
        DIALOG,
        POPUP_MENU, COMBO_POPUP, TOOLTIP,
        DUMMY;
    }

    public void updateImageBuffer(byte[] imageData);

    public void updateImageBuffer(byte[] imageData, Rectangle rectangle);

    public SwingBridgeCanvas getCanvas();

    public void close();

    public SwingBridgeOverlay.OverlayType getOverlayType();

    public Window getComponent();

    public int getX();

    public int getY();

    /**
     * Size defaults to the backing Swing window's current size, read on each call.
     */
    default public int getOverlayWidth() { return getComponent().getWidth(); }

    default public int getOverlayHeight() { return getComponent().getHeight(); }
}
