package com.vaadin.swingbridge;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.runtime.SwingBridgeRobot;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vaadin dialog showing a Swing {@link Window} on a
 * {@link SwingBridgeCanvas}. Undecorated windows get no header but a drag
 * handle; decorated ones get a title and a close button.
 */
@SuppressWarnings("serial")
class SwingBridgeDialog extends Dialog implements SwingBridgeOverlay {
    private static final Logger LOG = LoggerFactory
            .getLogger(SwingBridgeDialog.class);

    private static final long serialVersionUID = 1L;

    /** Height of the dialog header (in CSS pixels). */
    private static final int HEADER_HEIGHT_PX = 33;

    /** Height of the drag handle added to undecorated dialogs. */
    private static final int DRAG_HANDLE_HEIGHT_PX = 23 + 5;

    private final OverlayType overlayType = OverlayType.DIALOG;
    private final Window window;
    /**
     * Focus owner id used for the canvas focus adoption; {@code null} disables
     * it: see {@link SwingBridgeCanvas.FocusAdoption}.
     */
    private final String focusOwnerId;
    private SwingBridgeCanvas canvas;

    SwingBridgeDialog(Window window, boolean isResizable,
            SwingBridgeTooltipClosedListener tooltipClosedListener,
            UI ui, String focusOwnerId) {
        this.window = window;
        this.focusOwnerId = focusOwnerId;
        commonInit(tooltipClosedListener, ui);
        addThemeVariants(DialogVariant.LUMO_NO_PADDING);
        setResizable(isResizable);
        // The header is hidden, and a 28px strip with class "draggable", inset 30px left and 40px
        // right, sits over the top of the content as the drag handle. The content is made relative
        // so the strip is positioned against it.
        getElement().executeJs(
                "const overlay = this.$.overlay.$.overlay;"
                        + "overlay.style.lineHeight = '0';"
                        + "const header = overlay.querySelector('header');"
                        + "header.style.display = 'none';"
                        + "const content = overlay.querySelector('[part=\"content\"]');"
                        + "content.style.position = 'relative';"
                        + "const dh = document.createElement('div');"
                        + "dh.classList.add('draggable');"
                        + "dh.style.position = 'absolute';"
                        + "dh.style.top = '0';"
                        + "dh.style.left = '" + (30) + "px';"
                        + "dh.style.right = '" + (40) + "px';"
                        + "dh.style.height = '" + DRAG_HANDLE_HEIGHT_PX
                        + "px';"
                        + "dh.style.zIndex = '1';"
                        + "dh.style.cursor = 'move';"
                        + "content.appendChild(dh);");
        // An undecorated dialog has no header, so the full reported height goes to the window.
        addResizeListener(
                (ComponentEventListener<DialogResizeEvent> & Serializable) e -> {
                    // Send window resize event to the Window application context
                    // so layouts react to size changes.
                    runInWindowAppContext(() -> SwingBridgeRobot.dispatchWindowResized(
                            window, parseSize(e.getWidth()),
                            parseSize(e.getHeight())), window)
                            .thenAccept(newDimension -> {
                                ui.access((Command & Serializable)(() -> {
                                    // The canvas is rebuilt on the UI thread after each resize,
                                    // which makes its focus adoption RESTORE instead of CLAIM.
                                    initCanvas(tooltipClosedListener, ui);
                                }));
                            });
                });
    }

    SwingBridgeDialog(Window window, String title,
            SwingBridgeTooltipClosedListener tooltipClosedListener,
            UI ui, String focusOwnerId) {
        this.window = window;
        this.focusOwnerId = focusOwnerId;

        commonInit(tooltipClosedListener, ui);
        setHeaderTitle(title);
        // An empty attribute value is written when the title is null.
        getElement().setAttribute("data-dialog-title", title != null ? title : "");

        var closeButton = new Button(VaadinIcon.CLOSE_SMALL.create(),
                (ComponentEventListener<ClickEvent<Button>>
                & Serializable)e -> SwingBridgeDialog.this.close());
        closeButton.setMaxWidth(25, Unit.PIXELS);
        closeButton.setMaxHeight(25, Unit.PIXELS);
        closeButton.getStyle().set("margin-left", "auto");
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY,
                ButtonVariant.LUMO_ERROR);
        // Keep the close button out of the keyboard focus traversal.
        closeButton.getElement().setAttribute("tabindex", "-1");
        getHeader().add(closeButton);

        getElement()
                .executeJs("this.$.overlay.$.overlay.style.lineHeight = '0'");
        getElement().executeJs(
                "this.$.overlay.$.overlay.querySelector('header').style.padding = '0 4px 0 0'");
        getElement().executeJs(
                "this.$.overlay.$.overlay.querySelector('div[part~=\"title\"]').style.fontSize = 'smaller'");
        addResizeListener(
                (ComponentEventListener<DialogResizeEvent> & Serializable) e -> {
                    // Send window resize event to the Window application context
                    // so layouts react to size changes.
                    runInWindowAppContext(() -> SwingBridgeRobot.dispatchWindowResized(
                            window, parseSize(e.getWidth()),
                            parseSize(e.getHeight()) - HEADER_HEIGHT_PX),
                            window).thenAccept(newDimension -> {
                                ui.access((Command & Serializable)(() -> {
                                    initCanvas(tooltipClosedListener, ui);
                                }));
                            });
                });
    }

    private void commonInit(
            SwingBridgeTooltipClosedListener tooltipClosedListener,
            UI ui) {
        initCanvas(tooltipClosedListener, ui);
        getElement().setAttribute("data-overlay-type", "dialog");
        // Also set it on the overlay element inside the shadow DOM.
        getElement().executeJs(
                "this.$.overlay.setAttribute('data-overlay-type', 'dialog')");
        setDraggable(true);
        // With Esc and outside clicks disabled, the dialog closes only through the close button or
        // a call to close().
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);
        // The dialog's modality follows the Swing window's modality.
        setModality(WindowModality.resolve(window));
    }

    private void initCanvas(
            SwingBridgeTooltipClosedListener tooltipClosedListener,
            UI ui) {
        // Read before the canvas is replaced, so only the first build claims focus.
        boolean isRebuild = canvas != null;
        // The old canvas is removed before its replacement is added, so the dialog holds one
        // canvas at a time.
        removeAll();
        canvas = new SwingBridgeCanvas(window, ui, true);
        if (tooltipClosedListener != null) {
            canvas.addTooltipClosedListener(tooltipClosedListener);
        }
        add(canvas);
        // No focus adoption without a focus owner id; the first canvas claims
        // focus, a rebuilt one restores it.
        canvas.setFocusAdoption(getElement(),
                focusOwnerId == null ? SwingBridgeCanvas.FocusAdoption.NEVER
                        : isRebuild ? SwingBridgeCanvas.FocusAdoption.RESTORE
                                : SwingBridgeCanvas.FocusAdoption.CLAIM,
                focusOwnerId);
    }

    @Override
    public void updateImageBuffer(byte[] imageData) {
        canvas.updateImage(imageData);
    }

    @Override
    public void updateImageBuffer(byte[] imageData, Rectangle bounds) {
        canvas.updateImage(imageData, bounds.x, bounds.y, bounds.width,
                bounds.height);
    }

    @Override
    public Window getComponent() {
        return window;
    }

    @Override
    public SwingBridgeCanvas getCanvas() {
        return canvas;
    }

    @Override
    public OverlayType getOverlayType() {
        return overlayType;
    }

    @Override
    public int getX() {
        // Returns -1 when no left position is set; a dragged dialog reports it in pixels, e.g.
        // "412.6px".
        if (getLeft() != null && !getLeft().isBlank()) {
            return parseSize(getLeft());
        }
        return -1;
    }

    @Override
    public int getY() {
        if (getTop() != null && !getTop().isBlank()) {
            return parseSize(getTop());
        }
        return -1;
    }

    @Override
    public void close() {
        super.close();
        // Dispose the Swing window on a thread of its target thread group.
        SwingBridgeToolkit.targetThreadGroup(window)
                .ifPresent(targetThreadGroup -> {
                    new Thread(targetThreadGroup, window::dispose).start();
                });
    }

    @Override
    public void closeForHiddenWindow() {
        // Close only the client overlay; the window is disposed on its event
        // queue unless it is showing again by then.
        super.close();
        SwingBridgeToolkit.postToTargetEventQueue(window, () -> {
            if (window.isShowing()) {
                LOG.debug("Window {} is showing again; leaving it alone",
                        window.getName());
                return;
            }
            window.dispose();
        });
    }

    /**
     * A blank size gives -1, "400px" gives 400 and "412.6px" rounds to 413; any other text throws
     * NumberFormatException.
     */
    private int parseSize(String size) {
        // Sizes may be reported as floating point values.
        String sizeOnly = size.replace("px", "").trim();
        if (sizeOnly.isBlank()) {
            return -1;
        }
        if (sizeOnly.contains(".")) {
            return (int) Math.round(Double.parseDouble(sizeOnly));
        }
        return Integer.parseInt(sizeOnly);
    }

    private static CompletableFuture<Dimension> runInWindowAppContext(
                                                                      Runnable runnable, Window win) {
        // If the window has no target thread group, no thread starts and the future never
        // completes, so the canvas is not rebuilt.
        CompletableFuture<Dimension> future = new CompletableFuture<>();
        SwingBridgeToolkit.targetThreadGroup(win).ifPresent(threadGroup -> {
            // A fresh thread in the window's group makes invokeAndWait run the task on that
            // group's event dispatch thread, and it is never called from that dispatch thread
            // itself.
            new Thread(threadGroup, () -> {
                try {
                    SwingUtilities.invokeAndWait(runnable);
                    // The future completes only after the task has finished, with the window size
                    // at that moment.
                    future.complete(win.getSize());
                } catch (Exception e) {
                    LOG.error("Window app context run error", e);
                    // On failure the dependent thenAccept stage is skipped, so the canvas is not
                    // rebuilt.
                    future.completeExceptionally(e);
                }
            }).start();
        });
        return future;
    }
}
