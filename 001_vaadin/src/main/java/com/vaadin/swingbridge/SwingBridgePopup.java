package com.vaadin.swingbridge;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;

import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modeless dialog that shows a Swing window used as a "popup" (tooltip, combo box popup,
 * popup menu) as a Vaadin overlay.
 */
class SwingBridgePopup extends Dialog implements SwingBridgeOverlay {
    private static final Logger LOG = LoggerFactory.getLogger(SwingBridgePopup.class);
    private static final long serialVersionUID = 1L;

    /**
     * Delay after a pointer-down outside the overlay before the popup is dismissed through
     * {@link #dismissViaInvokerFocusLoss}.
     */
    private static final long OUTSIDE_DISMISS_GRACE_MS = 150;

    private final OverlayType overlayType;
    private final SwingBridgeCanvas canvas;
    private final Window window;

    SwingBridgePopup(Window window, OverlayType overlayType, UI ui) {
        this.window = window;
        canvas = new SwingBridgeCanvas(window, ui, true);
        this.overlayType = overlayType;
        add(canvas);

        // Tag the client-side overlay with the overlay type so that it can be
        // targeted via CSS (e.g. [data-overlay-type="combo_popup"]).
        getElement().setAttribute("data-overlay-type", overlayType.name().toLowerCase());
        // The attribute on the dialog host does not reach the overlay element, so it is set there
        // too for CSS selectors to match.
        getElement().executeJs("this.$.overlay.setAttribute('data-overlay-type', $0)",
                overlayType.name().toLowerCase());

        if (OverlayType.TOOLTIP == overlayType || OverlayType.POPUP == overlayType) {
            // Disable the overlay's focus trap and focus restoring on close
            // for tooltip + popup overlays
            getElement().executeJs("""
                    const o = this.$.overlay;
                    o.focusTrap = false;
                    o.restoreFocusOnClose = false;
                    """.stripIndent());
        }
        // The capture phase sees the press before page handlers can stop its propagation. The
        // listener is removed once the dialog reports it has closed.
        if (OverlayType.POPUP == overlayType) {
            // Listen on `pointerdown` in capture phase; a press outside the overlay
            // asks the server to dismiss the popup.
            getElement().executeJs("""
                    const dlg = this;
                    const o = this.$.overlay;
                    const onDown = (ev) => {
                        if (!dlg.opened) {
                            return;
                        }
                        if (!ev.composedPath().includes(o)) {
                            dlg.$server.dismissAfterOutsidePointerDown();
                        }
                    };
                    document.addEventListener('pointerdown', onDown, true);
                    dlg.addEventListener('opened-changed', (e) => {
                        if (!e.detail.value) {
                            document.removeEventListener(
                                    'pointerdown', onDown, true);
                        }
                    });
                    """.stripIndent());
        }

        // Modeless, so the Vaadin UI behind the popup stays interactive.
        setModality(ModalityMode.MODELESS);
        setDraggable(false);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);
        setKeepInViewport(true);
        addThemeVariants(DialogVariant.LUMO_NO_PADDING);
        // If targetThreadGroup is empty, no thread is started and the window is never disposed
        // here.
        addOpenedChangeListener((e) -> {
            if (!e.isOpened()) {
                // Dispose the popup window once its overlay has closed. Going back to the AWT EDT
                // first; if the window is showing again by then, it is being reused and is kept.
                SwingBridgeToolkit.targetThreadGroup(window).ifPresent(targetThreadGroup -> new Thread(targetThreadGroup, () -> {
                    SwingUtilities.invokeLater(() -> {
                        if (!window.isShowing()) {
                            LOG.debug("Disposing popup window {} after its overlay closed", window.getName());
                            window.dispose();
                        } else {
                            LOG.debug("Popup window {} is showing again; not disposing", window.getName());
                        }
                    });
                }).start());
            }
        });

        setResizable(false);
        // reset the minimum width of the popup container
        getElement().executeJs("this.$.overlay.$.content.style.minWidth = '0'");
        // Set the overlay line-height to 0 so the inline <canvas> carries no
        // descender/baseline gap.
        getElement().executeJs("this.$.overlay.$.overlay.style.lineHeight = '0'");

        // Swing popups are rectangular, so the overlay gets no border radius.
        getElement().executeJs("this.$.overlay.$.overlay.style.borderRadius = '0'");
    }

    /**
     * Called from the client when the pointer is pressed outside the popup overlay. Dismisses
     * the popup after a grace period.
     */
    @ClientCallable
    private void dismissAfterOutsidePointerDown() {
        // Without an owner window there is no invoker to notify, so the outside press is ignored.
        Window owner = window.getOwner();
        if (owner == null) {
            return;
        }
        // The grace-period sleep runs on a new thread in the window's target thread group, never
        // on the Vaadin request thread.
        SwingBridgeToolkit.targetThreadGroup(window).ifPresent(targetThreadGroup -> new Thread(targetThreadGroup, () -> {
            try {
                Thread.sleep(OUTSIDE_DISMISS_GRACE_MS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            SwingUtilities.invokeLater(() -> dismissViaInvokerFocusLoss(owner));
        }).start());
    }

    /**
     * Runs on the event dispatch thread. Rather than closing the overlay itself, it fakes a focus
     * loss on the invoker, so the Swing component's own focus-lost handling decides how to dismiss
     * the popup.
     */
    private void dismissViaInvokerFocusLoss(Window owner) {
        if (!window.isShowing()) {
            // Something else already dismissed us during the grace period.
            return;
        }
        // Find the invoker: the current focus owner in the owner window, or
        // whatever the owner window thinks was last focused.
        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        java.awt.Component invoker = focusManager.getFocusOwner();
        if (invoker == null || SwingUtilities.getWindowAncestor(invoker) != owner) {
            invoker = owner.getMostRecentFocusOwner();
        }
        if (invoker == null || SwingUtilities.getWindowAncestor(invoker) != owner) {
            // No invoker in the owner window; nothing to notify.
            return;
        }
        // The listeners are called directly, not posted to the event queue, so focus does not
        // actually move. The event is permanent (temporary=false) and has no opposite component.
        FocusEvent focusLost = new FocusEvent(invoker, FocusEvent.FOCUS_LOST, false, null);
        for (FocusListener listener : invoker.getFocusListeners()) {
            listener.focusLost(focusLost);
        }
    }

    SwingBridgePopup(Window window, OverlayType overlayType, SwingBridgeTooltipClosedListener tooltipClosedListener,
            UI ui) {
        this(window, overlayType, ui);
        if (tooltipClosedListener != null) {
            canvas.addTooltipClosedListener(tooltipClosedListener);
        }
    }

    /**
     * Opens the popup at the given coordinate, moved 10 pixels up and to the left.
     */
    public void openAt(Point coordinate) {
        // For example, (100, 50) opens with left 90 and top 40.
        openAt(coordinate.x - 10, coordinate.y - 10);
    }

    /**
     * Opens the popup at the given position.
     */
    public void openAt(int x, int y) {
        setLeft("" + x);
        setTop("" + y);
        open();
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

    /**
     * Reads back the absolute x-coordinate the overlay was last positioned at (via
     * {@link #setLeft}).
     */
    @Override
    public int getX() {
        return parseCoordinate(getLeft());
    }

    /**
     * Reads back the absolute y-coordinate the overlay was last positioned at (via
     * {@link #setTop}).
     */
    @Override
    public int getY() {
        return parseCoordinate(getTop());
    }

    /**
     * "90", "90px" and " 12.6PX " parse to 90, 90 and 13. Null, blank, or other units such as
     * "5em" give -1.
     */
    private static int parseCoordinate(String coordinate) {
        if (coordinate == null || coordinate.isBlank()) {
            return -1;
        }
        String number = coordinate.strip().replaceFirst("(?i)px$", "").strip();
        try {
            return (int) Math.round(Double.parseDouble(number));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
