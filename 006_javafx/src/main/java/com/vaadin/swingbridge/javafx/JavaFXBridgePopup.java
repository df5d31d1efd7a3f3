package com.vaadin.swingbridge.javafx;

import com.sun.glass.ui.vaadin.VaadinView;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.swingbridge.javafx.internal.runtime.JavaFXBridgeRobot;

import java.awt.Rectangle;

/**
 * Modeless {@link Dialog} displaying a JavaFX popup window.
 *
 * <p>Coordinates are window-local, and the {@link #OVERLAY_VIEWPORT_INSET_PX} inset is subtracted when
 * positioning the overlay.
 */
class JavaFXBridgePopup extends Dialog implements JavaFXBridgeOverlay {

    private static final long serialVersionUID = 1L;

    private final String windowId;
    private final OverlayType overlayType;
    private final JavaFXBridgeCanvas canvas;

    /**
     * Inset between the dialog overlay's position and its content origin; subtracted from window-local
     * coordinates to give the overlay's {@code left}/{@code top}.
     */
    static final int OVERLAY_VIEWPORT_INSET_PX = 16;

    JavaFXBridgePopup(
            String windowId,
            String sessionId,
            int width,
            int height,
            double renderScale,
            Object popupWindow,
            UI ui) {
        this.windowId = windowId;
        this.overlayType = OverlayType.POPUP;
        this.canvas = new JavaFXBridgeCanvas(windowId, sessionId, width, height, renderScale, ui, true);

        canvas.getElement().getStyle().set("display", "block");
        // Mark this overlay as a popup.
        add(canvas);
        getElement().setAttribute("data-overlay-type", "popup");
        getElement().executeJs("this.$.overlay.setAttribute('data-overlay-type', 'popup')");

        // Popups are modeless.
        setModality(ModalityMode.MODELESS);
        setDraggable(false);
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);
        // Keep the popup inside the viewport when the anchor is near the bottom-right (e.g. a combo box
        // dropdown opening downward) instead of clipping it off-screen.
        setKeepInViewport(true);
        setResizable(false);
        addThemeVariants(DialogVariant.LUMO_NO_PADDING);

        // Collapse the dialog overlay around the canvas: no minimum width and line-height 0.
        getElement().executeJs("this.$.overlay.$.content.style.minWidth = '0'");
        getElement().executeJs("this.$.overlay.$.overlay.style.lineHeight = '0'");
        // Square corners, edge to edge.
        getElement().executeJs("this.$.overlay.$.overlay.style.borderRadius = '0'");

        // A popup must not take focus on open: no autofocus, no focus trap and no focus restore on close.
        getElement().setProperty("noAutofocus", true);
        getElement().executeJs(
                """
                const o = this.$.overlay;
                o.focusTrap = false;
                o.restoreFocusOnClose = false;
                """
                        .stripIndent());

        // When the dialog closes, the JavaFX popup window is closed too.
        addOpenedChangeListener(e -> {
            if (!e.isOpened()) {
                // Closing the Vaadin dialog also closes the JavaFX popup window in that session.
                JavaFXBridgeRobot.closeWindow(popupWindow, sessionId);
            }
        });
    }

    void wireView(VaadinView view) {
        canvas.setView(view);
    }

    /**
     * Opens the popup at the given window-local position.
     */
    void openAt(int x, int y) {
        setPosition(x, y);
        open();
    }

    /**
     * Repositions the popup when its anchor moves (e.g. a combo dropdown scrolling). Only sets the
     * position when it actually changed.
     */
    void updatePosition(int x, int y) {
        // getX and getY re-add the inset, so the comparison happens in window-local coordinates.
        // An unset position reads as -1, so the first call sets it.
        if (x != getX() || y != getY()) {
            setPosition(x, y);
        }
    }

    /**
     * Set the overlay's viewport position so its content origin lands at window-local (x, y): offset by
     * {@link #OVERLAY_VIEWPORT_INSET_PX} (see {@link #getX()}).
     */
    private void setPosition(int x, int y) {
        // Left and top are set as bare numbers without a unit, a form that parseCoordinate
        // accepts.
        setLeft((x - OVERLAY_VIEWPORT_INSET_PX) + "");
        setTop((y - OVERLAY_VIEWPORT_INSET_PX) + "");
    }

    @Override
    public void updateImageBuffer(byte[] imageData) {
        canvas.updateImage(imageData);
    }

    @Override
    public void updateImageBuffer(byte[] imageData, Rectangle bounds) {
        canvas.updateImage(imageData, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    @Override
    public JavaFXBridgeCanvas getCanvas() {
        return canvas;
    }

    @Override
    public OverlayType getOverlayType() {
        return overlayType;
    }

    @Override
    public String getWindowId() {
        return windowId;
    }

    /** Returns the popup's window-local x (inverse of the position subtract in {@link #setPosition}). */
    int getX() {
        int left = parseCoordinate(getLeft());
        // A negative left reads as unset. A popup placed at x below 16 therefore reports -1 here.
        return left < 0 ? -1 : left + OVERLAY_VIEWPORT_INSET_PX;
    }

    /** Returns the popup's window-local y (inverse of the position subtract in {@link #setPosition}). */
    int getY() {
        int top = parseCoordinate(getTop());
        return top < 0 ? -1 : top + OVERLAY_VIEWPORT_INSET_PX;
    }

    /** Parses a CSS length ({@code "123px"}, {@code "123"}, {@code "123.4px"}, or null) to a rounded int; -1 if unset/unparseable. */
    static int parseCoordinate(String value) {
        if (value == null || value.isBlank()) {
            return -1;
        }
        // Only one trailing "px" is removed, ignoring case. "123.4px" gives 123 and "12.5" gives
        // 13. Other units such as "em" fail to parse and give -1.
        String number = value.strip().replaceFirst("(?i)px$", "").strip();
        try {
            return (int) Math.round(Double.parseDouble(number));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
