package com.vaadin.swingbridge;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;

import java.awt.Window;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.ToolTipManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the {@link SwingBridgePopup} currently shown as a tooltip and closes
 * it, together with the guest Swing tooltip, when either side closes it.
 */
final class TooltipOverlays implements SwingBridgeTooltipClosedListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(TooltipOverlays.class);

    private final OverlayRegistry overlays;
    private final UiAccess uiAccess;
    private final BiConsumer<Window, Consumer<ToolTipManager>> hideGuestTip;
    /**
     * Holds at most one tooltip. Atomic swaps make sure a close from the browser and one from
     * Swing are handled only once.
     */
    private final AtomicReference<SwingBridgePopup> current = new AtomicReference<>();

    TooltipOverlays(OverlayRegistry overlays, UiAccess uiAccess) {
        this(overlays, uiAccess, TooltipOverlays::hideGuestToolTip);
    }

    TooltipOverlays(OverlayRegistry overlays, UiAccess uiAccess,
            BiConsumer<Window, Consumer<ToolTipManager>> hideGuestTip) {
        this.overlays = overlays;
        this.uiAccess = uiAccess;
        this.hideGuestTip = hideGuestTip;
    }

    /**
     * Registers a newly opened tooltip: hooks the browser-side dismissal
     * listener and installs it as current, unregistering and closing the
     * previous tooltip, if any.
     */
    void track(SwingBridgePopup tooltip) {
        // A browser-side close reaches overlayClosed through this listener.
        tooltip.addOpenedChangeListener(
                (ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) event -> {
                    if (!event.isOpened()) {
                        overlayClosed(tooltip);
                    }
                });
        // The replaced tooltip is unregistered and closed. Its own listener then finds it is no
        // longer current and does nothing.
        SwingBridgePopup previous = current.getAndSet(tooltip);
        if (previous != null) {
            overlays.remove(previous);
            uiAccess.access((Command & Serializable) previous::close);
        }
    }

    /**
     * Forgets {@code overlay} if it is the current tooltip, so a late
     * {@link #overlayClosed} from its dismissal does not also unregister it.
     */
    void bridgeClosing(SwingBridgeOverlay overlay) {
        if (overlay instanceof SwingBridgePopup popup) {
            // Clears only if still current, so a newer tooltip stays tracked.
            current.compareAndSet(popup, null);
        }
    }

    /**
     * Returns the tooltip currently on screen, or {@code null}.
     */
    SwingBridgePopup current() {
        return current.get();
    }

    @Override
    public void tooltipClosed(TooltipClosedEvent event) {
        // Only one concurrent close wins. Closing the popup later fires overlayClosed, which finds
        // current already null.
        SwingBridgePopup closing = current.getAndSet(null);
        if (closing != null) {
            LOG.debug("Attempting to close the Tooltip.");
            overlays.remove(closing);
            // reset the guest ToolTipManager by toggling it off and on
            hideGuestTip.accept(closing.getComponent(), tipManager -> {
                tipManager.setEnabled(false);
                tipManager.setEnabled(true);
            });
            uiAccess.access((Command & Serializable) closing::close);
        }
    }

    /**
     * Handles a tooltip overlay the user dismissed in the browser: unregister
     * the tracked tooltip and hide the guest {@code ToolTipManager}.
     */
    void overlayClosed(SwingBridgePopup closed) {
        // Fails for a tooltip already replaced or closed, so the current one is never removed by
        // mistake.
        if (current.compareAndSet(closed, null)) {
            overlays.remove(closed);
            // Passes null, not a real event.
            hideGuestTip.accept(closed.getComponent(),
                    tipManager -> tipManager.mousePressed(null));
        }
    }

    private static void hideGuestToolTip(Window tipWindow,
            Consumer<ToolTipManager> hideAction) {
        // only act while the tooltip window is still showing
        SwingBridgeToolkit.postToTargetEventQueue(tipWindow, () -> {
            ToolTipManager tipManager = ToolTipManager.sharedInstance();
            if (tipWindow.isShowing() && tipManager.isEnabled()) {
                hideAction.accept(tipManager);
            }
        });
    }
}
