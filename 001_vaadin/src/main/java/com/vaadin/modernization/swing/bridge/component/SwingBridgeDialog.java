package com.vaadin.modernization.swing.bridge.component;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.server.Command;
import com.vaadin.modernization.swing.bridge.utility.SwingBridgeRobot;
import com.vaadin.modernization.swing.graphics.SwingBridgeToolkit;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.Serializable;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog implementation of {@link SwingBridgeOverlay}.
 */
public class SwingBridgeDialog extends Dialog implements SwingBridgeOverlay {
    private static final Logger LOG = LoggerFactory.getLogger(SwingBridgeDialog.class);

    private static final long serialVersionUID = 1L;
    private static final int HEADER_HEIGHT_PX = 33;
    private static final int DRAG_HANDLE_HEIGHT_PX = 28;

    private final SwingBridgeOverlay.OverlayType overlayType = SwingBridgeOverlay.OverlayType.DIALOG;

    private final Window window;
    private SwingBridgeCanvas canvas;

    /**
     * Constructs a new instance for given {@link Window} and {@link UI}.
     *
     * @param window the {@link Window} used to initialize content of the dialog
     * @param isResizable whether the dialog should be resizable
     * @param tooltipClosedListener listener to be notified on tooltip component closed
     * @param ui the UI
     */
    public SwingBridgeDialog(final Window window,
                             final boolean isResizable,
                             final SwingBridgeTooltipClosedListener tooltipClosedListener,
                             final UI ui) {
        this.window = window;
        // The window must be assigned before commonInit, because initCanvas builds the canvas from
        // it.
        commonInit(tooltipClosedListener, ui);

        addThemeVariants(DialogVariant.LUMO_NO_PADDING);

        setResizable(isResizable);
        // Hides the built-in header and overlays a strip with the "draggable" class as the only
        // drag handle. It is 28px high and leaves 30px on the left and 40px on the right
        // uncovered.
        getElement().executeJs("const overlay = this.$.overlay.$.overlay;"
                 + "overlay.style.lineHeight = '0';"
                 + "const header = overlay.querySelector('header');"
                 + "header.style.display = 'none';"
                 + "const content = overlay.querySelector('[part=\"content\"]');"
                 + "content.style.position = 'relative';"
                 + "const dh = document.createElement('div');"
                 + "dh.classList.add('draggable');"
                 + "dh.style.position = 'absolute';"
                 + "dh.style.top = '0';"
                 + "dh.style.left = '30px';"
                 + "dh.style.right = '40px';"
                 + "dh.style.height = '" + DRAG_HANDLE_HEIGHT_PX + "px';"
                 + "dh.style.zIndex = '1';"
                 + "dh.style.cursor = 'move';"
                 + "content.appendChild(dh);");
        addResizeListener((ComponentEventListener<DialogResizeEvent> & Serializable) evt ->
                runInWindowAppContext(() -> SwingBridgeRobot.dispatchWindowResized(window,
                                parseSize(evt.getWidth()),
                                parseSize(evt.getHeight())),
                        window).thenAccept(
                                nd -> ui.access((Command & Serializable) () -> this.initCanvas(tooltipClosedListener, ui))));
    }

    /**
     * Constructs a new instance for given {@link Window} and {@link UI}, with a header showing the given title
     * and a close button.
     *
     * @param window     the {@link Window} used to initialize content of the dialog
     * @param title      the title of the dialog
     * @param tooltipClosedListener listener to be notified on tooltip component closed
     * @param ui         the UI
     */
    public SwingBridgeDialog(final Window window, final String title,
                             final SwingBridgeTooltipClosedListener tooltipClosedListener,
                             final UI ui) {
        this.window = window;
        // The window is assigned first because commonInit builds the canvas from it.
        commonInit(tooltipClosedListener, ui);
        setHeaderTitle(title);
        getElement().setAttribute("data-dialog-title", Optional.ofNullable(title).orElse(""));
        Button closeButton = new Button(new Icon("lumo", "cross"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> this.close());
        closeButton.setMaxWidth(25, Unit.PIXELS);
        closeButton.setMaxHeight(25, Unit.PIXELS);
        closeButton.getStyle().set("margin-left", "auto");
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
        // Keeps the close button out of the keyboard tab order.
        closeButton.getElement().setAttribute("tabindex", "-1");
        getHeader().add(closeButton);

        getElement().executeJs("this.$.overlay.$.overlay.style.lineHeight = '0'");
        getElement().executeJs("this.$.overlay.$.overlay.querySelector('header').style.padding = '0 4px 0 0'");
        getElement().executeJs("this.$.overlay.$.overlay.querySelector('div[part~=\"title\"]').style.fontSize = 'smaller'");

        addResizeListener((ComponentEventListener<DialogResizeEvent> & Serializable) evt ->
                runInWindowAppContext(() -> SwingBridgeRobot.dispatchWindowResized(window,
                                parseSize(evt.getWidth()),
                                parseSize(evt.getHeight()) - HEADER_HEIGHT_PX),
                        window).thenAccept(
                                nd -> ui.access((Command & Serializable) () -> this.initCanvas(tooltipClosedListener, ui))));
    }

    private void commonInit(final SwingBridgeTooltipClosedListener tooltipClosedListener, final UI ui) {
        initCanvas(tooltipClosedListener, ui);
        getElement().setAttribute("data-overlay-type", "dialog");
        // Sets the same marker on the overlay element as well as on the host element.
        getElement().executeJs("this.$.overlay.setAttribute('data-overlay-type', 'dialog')");
        setDraggable(true);
        // Escape and outside clicks do not close the dialog. Closing goes through close(), which
        // also disposes the Swing window.
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);
        if (window instanceof JDialog dialog) {
            // Mirror the modality of the Swing dialog
            setModal(dialog.isModal());
        }
    }

    private void initCanvas(final SwingBridgeTooltipClosedListener tooltipClosedListener, final UI ui) {
        // Clears the previous canvas so that each rebuild leaves exactly one canvas. Later image
        // updates go to the new instance.
        removeAll();
        canvas = new SwingBridgeCanvas(window, ui, true);
        if (tooltipClosedListener != null) {
            canvas.addTooltipClosedListener(tooltipClosedListener);
        }
        add(canvas);
    }

    @Override
    public void updateImageBuffer(final byte[] imageData) {
        canvas.updateImage(imageData);
    }

    @Override
    public void updateImageBuffer(final byte[] imageData, final Rectangle bounds) {
        // Repaints only the region given by bounds.
        canvas.updateImage(imageData, bounds.x, bounds.y, bounds.width, bounds.height);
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
    public SwingBridgeOverlay.OverlayType getOverlayType() {
        return overlayType;
    }

    @Override
    public int getX() {
        // Returns -1 when the dialog has no explicit left position.
        if (getLeft() != null && !getLeft().isBlank()) {
            return parseSize(getLeft());
        }
        return -1;
    }

    @Override
    public int getY() {
        // Returns -1 when the dialog has no explicit top position.
        if (getTop() != null && !getTop().isBlank()) {
            return parseSize(getTop());
        }
        return -1;
    }

    @Override
    public void close() {
        super.close();
        // Disposal runs on a new thread in the window's own thread group. When no group is found,
        // the Swing window is not disposed.
        SwingBridgeToolkit.targetThreadGroup(this.window)
                .ifPresent(targetThreadGroup ->
                    new Thread(targetThreadGroup, () -> this.window.dispose()).start()
                );
    }

    /**
     * Strips "px" and parses size (JDialog supports only integer sizes, Vaadin properties return double sizes sometimes)
     *
     * @param size the size to be parsed
     * @return the parsed size or {@code -1} if given size is blank
     */
    private int parseSize(String size) {
        // For example, "412.6px" becomes 413 and "500px" becomes 500. An empty or blank value
        // gives -1. Only pixel values are expected.
        String sizeOnly = size.replace("px", "").trim();
        if (sizeOnly.isBlank()) {
            return -1;
        }
        if (sizeOnly.contains(".")) {
            return (int) Math.round(Double.parseDouble(sizeOnly));
        }
        return Integer.parseInt(sizeOnly);
    }

    /**
     * Runs given runnable on the Swing event thread, invoked from a new thread in the thread group associated
     * with the target window.
     *
     * @param r runnable to be run
     * @param w the target window
     * @return the completable future with resulting dimension of the window
     */
    private static CompletableFuture<Dimension> runInWindowAppContext(final Runnable r, final Window w) {
        CompletableFuture<Dimension> future = new CompletableFuture<>();
        // If no thread group is found for the window, the returned future never completes, so
        // nothing chained to it runs.
        SwingBridgeToolkit.targetThreadGroup(w)
                .ifPresent(threadGroup -> new Thread(threadGroup, () -> {
                    try {
                        // Blocks the worker thread until the Swing event thread has run r. Only
                        // then is the window size read.
                        SwingUtilities.invokeAndWait(r);
                        future.complete(w.getSize());
                    } catch (Exception e) {
                        LOG.error("Window app context run error", e);
                        // Failures and interruptions are logged, and the future completes
                        // exceptionally. Callers using thenAccept then skip their action.
                        future.completeExceptionally(e);
                    }
                }).start());
        return future;
    }
}
