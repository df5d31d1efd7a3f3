package com.vaadin.modernization.swing.bridge.component;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.modernization.swing.graphics.SwingBridgeToolkit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.Serializable;

/**
 * A non-modal Vaadin dialog that shows a Swing popup window's image through a SwingBridgeCanvas.
 * Closing it disposes that Swing window.
 */
public class SwingBridgePopup extends Dialog implements SwingBridgeOverlay {

    private static final long serialVersionUID = 1L;

    private final OverlayType overlayType;

    private final Window window;

    private final SwingBridgeCanvas canvas;

    /**
     * Creates new overlay with given peer/window, type and ui
     *
     * @param window to be shown
     * @param overlayType type of overlay
     * @param ui UI used by the canvas
     */
    public SwingBridgePopup(Window window, OverlayType overlayType, UI ui) {
        this.window = window;
        this.canvas = new SwingBridgeCanvas(window, ui, false);
        this.overlayType = overlayType;
        add(canvas);

        // Mark the overlay type on the dialog and its overlay element
        getElement().setAttribute("data-overlay-type", overlayType.name().toLowerCase());
        getElement().executeJs(
                "this.$.overlay.setAttribute('data-overlay-type', $0)",
                overlayType.name().toLowerCase());

        if(OverlayType.TOOLTIP == overlayType) {
            // for tooltips, disable the focus trap and focus restoring on close
            getElement().executeJs(
                    """
            const o = this.$.overlay;
            o.focusTrap = false;
            o.restoreFocusOnClose = false;
            """.stripIndent()
            );
        }

        setModal(false);
        setDraggable(false);
        // Esc or an outside click closes the popup, and the opened-change listener below then
        // disposes the Swing window.
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);

        // Remove default Vaadin dialog padding
        addThemeVariants(DialogVariant.LUMO_NO_PADDING);

        // Dispose the Swing window when the popup is closed
        this.addOpenedChangeListener((ComponentEventListener<OpenedChangeEvent> & Serializable)event -> {
            // Disposal runs on a thread in the window's thread group. Without one, the window is
            // not disposed.
            if(!event.isOpened()) {
                SwingBridgeToolkit.targetThreadGroup(window)
                                  .ifPresent(targetThreadGroup ->
                                          new Thread(targetThreadGroup, window::dispose) .start());
            }
        });

        // Menu should not be resizable
        setResizable(false);

        // Override Vaadin Dialog default min-width (300px) so the popup
        // can be sized to match the Swing menu content.
        getElement().executeJs("this.$.overlay.$.content.style.minWidth = '0'");
        // Remove default line-height from overlay content so the bridge
        // image fills the canvas without extra space below (descender gap).
        getElement().executeJs("this.$.overlay.$.overlay.style.lineHeight = '0'");
        // Remove the default border-radius so the popup overlay has sharp
        // corners matching the native Swing popup menu appearance.
        getElement().executeJs("this.$.overlay.$.overlay.style.borderRadius = '0'");
    }

    /**
     * A null listener is allowed and is simply not registered.
     */
    public SwingBridgePopup(Window window, OverlayType overlayType, SwingBridgeTooltipClosedListener tooltipClosedListener, UI ui) {
        this(window, overlayType, ui);

        if(tooltipClosedListener != null) {
            canvas.addTooltipClosedListener(tooltipClosedListener);
        }
    }

    /**
     * Opens overlay at given coordinates
     *
     * @param coordinate coordinates where the overlay is aligned
     */
    public void openAt(Point coordinate) {
        // Shifts the point 10 px up and left, so (100, 50) opens at (90, 40) and the given point
        // lies 10 px inside the top-left corner.
        openAt((int)coordinate.x-10, (int)coordinate.y-10);
    }

    /**
     * Opens overlay at given coordinates
     *
     * @param x top left coordinate x
     * @param y top left coordinate y
     */
    public void openAt(int x, int y) {
        // getX() and getY() parse these back with Integer.parseInt, so the values must stay plain
        // integers without units.
        setLeft("" + x);
        setTop("" + y);
        open();
    }

    @Override
    public void updateImageBuffer(byte[] imageData) {
        this.canvas.updateImage(imageData);
    }

    @Override
    public void updateImageBuffer(byte[] imageData, Rectangle bounds) {
        this.canvas.updateImage(imageData, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    @Override
    public Window getComponent() {
        return this.window;
    }

    @Override
    public SwingBridgeCanvas getCanvas() {
        return this.canvas;
    }

    /** Returns type of this overlay. */
    @Override
    public OverlayType getOverlayType() {
        return this.overlayType;
    }

    @Override
    public int getX() {
        // Returns -1 when no position has been set. A value with units makes parseInt throw
        // NumberFormatException.
        return (this.getLeft() != null && !this.getLeft().isBlank()) ? Integer.parseInt(this.getLeft()) : -1;
    }

    @Override
    public int getY() {
        return (this.getTop() != null && !this.getTop().isBlank()) ? Integer.parseInt(this.getTop()) : -1;
    }
}
