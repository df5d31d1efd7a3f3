package com.vaadin.swingbridge;

import java.awt.Component;

/**
 * The bridge state and operations the frame and adoption modules need from
 * the bridge.
 */
interface BridgeHost {

    /** The bridge's main guest window. */
    Component mainWindow();

    /** The bridge's main canvas. */
    SwingBridgeCanvas mainCanvas();

    /** {@code true} for new windows the bridge must ignore. */
    boolean isIgnoredNewWindow(Component component);

    /** Identity of the overlay that owns focus, or {@code null}. */
    String overlayFocusOwnerId();

    /** Resizes the main canvas' pixel buffer to the given size. */
    void resizeMainCanvasInPlace(int width, int height);

    /** Called once the main window's full frame has been applied. */
    void mainFullFrameShown();
}
