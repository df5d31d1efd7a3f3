package com.vaadin.swingbridge;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.frame.Reconcile;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinDragSourceContextPeer;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adopts Swing windows into the Vaadin session's overlay lifecycle, one
 * surface at a time ({@link #reconcile}), and closes overlays whose window
 * is gone or hidden.
 */
final class SurfaceAdopter {

    private static final Logger LOG = LoggerFactory.getLogger(SurfaceAdopter.class);

    private final Supplier<SwingBridgeWindowManager> windowManager;
    private final OverlayRegistry overlays;
    private final TooltipOverlays tooltips;
    private final PopupAnchoring anchoring;
    private final FileChooserAdoption choosers;
    private final BridgeHost host;
    private final UI ui;
    private final UiAccess uiAccess;
    /** Called for every adopted overlay right after it is registered. */
    private final Consumer<SwingBridgeOverlay> takeIntoFramePath;

    /**
     * Windows that surfaced while a drag was in progress (drag feedback
     * windows); they are never opened as overlays. Backed by a synchronized
     * {@link WeakHashMap}, so an entry drops once its window is garbage
     * collected and adds are safe across threads.
     */
    private final Set<Component> dragFeedbackWindows =
        Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    SurfaceAdopter(Supplier<SwingBridgeWindowManager> windowManager,
                   OverlayRegistry overlays,
                   TooltipOverlays tooltips,
                   BridgeHost host,
                   UI ui,
                   UiAccess uiAccess,
                   Consumer<SwingBridgeOverlay> takeIntoFramePath) {
        this.windowManager = windowManager;
        this.overlays = overlays;
        this.tooltips = tooltips;
        this.host = host;
        this.ui = ui;
        this.uiAccess = uiAccess;
        this.takeIntoFramePath = takeIntoFramePath;
        this.anchoring = new PopupAnchoring(overlays, host);
        // Overlays created by the file chooser adoption are registered
        // through place(), like every other overlay.
        this.choosers = new FileChooserAdoption(uiAccess, this::place);
    }

    // -- reconcile ------------------------------------------------------------

    /**
     * One reconcile step for one surface: closes an overlay whose window is
     * gone or hidden, otherwise adopts the window if it is new and visible.
     */
    Reconcile reconcile(String surfaceId) {
        Component swingWindow = windowManager.get().getComponent(surfaceId);
        SwingBridgeOverlay overlay = overlays.get(surfaceId);

        // A registered surface whose window is gone or hidden has its
        // overlay closed.
        if (overlay != null) {
            // An existing overlay is never adopted again here. It is closed when its window is
            // gone or hidden, and otherwise left as it is. Both cases return DONE.
            if (swingWindow == null || !swingWindow.isVisible()) {
                closeOverlayOf(surfaceId, overlay);
            }
            return Reconcile.DONE;
        }
        if (swingWindow == null) {
            return Reconcile.DONE;
        }
        if (!swingWindow.isVisible()) {
            return Reconcile.DONE; // stays hidden until the guest shows it
        }
        return handleNewlyOpenedWindows(swingWindow, surfaceId);
    }

    /**
     * The surfaces a surface depends on, read from the live Swing tree: its
     * window owner and, for a popup menu, the window of its invoker.
     */
    Set<String> ownersOf(String surfaceId) {
        Component comp = windowManager.get().getComponent(surfaceId);
        // A null component or one that is not a Window has no owners.
        if (!(comp instanceof Window owned)) {
            return Set.of();
        }
        Set<String> owners = new LinkedHashSet<>();
        addOwner(owners, owned.getOwner(), surfaceId);
        JPopupMenu popupMenu = PopupAnchoring.findPopupRec(owned);
        if (popupMenu != null) {
            addOwner(owners, PopupAnchoring.windowOf(popupMenu.getInvoker()), surfaceId);
        }
        return owners;
    }

    private void addOwner(Set<String> owners, Window owner, String ofSurfaceId) {
        if (owner == null) {
            return;
        }
        String ownerId = windowManager.get().surfaceIdOf(owner);
        // A null id means the owner is not a tracked surface. A surface never lists itself as its
        // own owner.
        if (ownerId != null && !ownerId.equals(ofSurfaceId)) {
            owners.add(ownerId);
        }
    }

    private void closeOverlayOf(String surfaceId, SwingBridgeOverlay overlay) {
        // Removed from the registry first, so a repeat reconcile of this surface finds no overlay
        // and does not close it a second time.
        overlays.remove(surfaceId);
        LOG.debug("Closing overlay {} for surface {}: window gone or hidden",
            overlay.getClass().getSimpleName(), surfaceId);
        // The tooltips are told synchronously. The close itself is handed to the UI through
        // uiAccess.
        tooltips.bridgeClosing(overlay);
        uiAccess.access((Command & Serializable) overlay::closeForHiddenWindow);
    }

    /**
     * Handles a newly visible window, adopting it if eligible. Returns
     * whether the surface is handled now or must be reconciled again later.
     */
    private Reconcile handleNewlyOpenedWindows(Component newWindow, String surfaceId) {
        if (overlays.contains(surfaceId)) {
            return Reconcile.DONE; // already adopted (by an earlier reconcile)
        }
        // Checked before shouldIgnoreNewWindow, which would treat a missing main window as
        // "ignore". Because of this order, such a window is retried later and not dropped.
        if (host.mainWindow() == null) {
            return Reconcile.DEFER; // wait for the main window
        }
        if (shouldIgnoreNewWindow(newWindow)) {
            return Reconcile.DONE;
        }

        // Dialogs are tested before the Popup-nested window check, so a JDialog always takes the
        // dialog path.
        if (newWindow instanceof JDialog dialog) {
            return handleNewlyOpenedJDialog(dialog, surfaceId);
        }
        else if (newWindow != null && newWindow.getClass().getEnclosingClass() == Popup.class) {
            return handleNewlyOpenedPopup(newWindow, surfaceId);
        }
        // Reached only when the main window is a JFrame, since shouldIgnoreNewWindow drops JFrame
        // and JWindow windows otherwise.
        if (newWindow instanceof JFrame frame) {
            LOG.debug("Opening JFrame in dialog: {}", frame);
            LOG.debug("main window is: {}", host.mainWindow());
            openWindowInDialog(frame, frame.isUndecorated(), frame.getTitle(), frame.isResizable(), surfaceId);
            return Reconcile.DONE;
        } else if (newWindow instanceof JWindow window) {
            if (isTransientPopupWindow(window)) { // uncategorized popup windows
                return handleNewlyOpenedPopup(window, surfaceId);
            }
            // A window that surfaced during a drag, or any window while a
            // drag is in progress, is drag feedback and is not opened.
            if (!dragFeedbackWindows.contains(window) && !isDragInProgress()) {
                openWindowInDialog(window, false, null, false, surfaceId);
                return Reconcile.DONE;
            }
            LOG.debug("Not surfacing drag feedback window {}", window);
        }
        // Any other window kind, and drag feedback, is left unadopted but still reported as DONE,
        // so it is not retried.
        return Reconcile.DONE;
    }

    private boolean isTransientPopupWindow(Window window) {
        // True for windows typed POPUP and also for any window whose owner is already rendered.
        return window.getType() == Window.Type.POPUP
            || anchoring.hasRenderedOwner(window);
    }

    /**
     * Remembers a visible, non-popup {@link JWindow} as a drag-feedback
     * window when it appears while a drag is in progress.
     */
    void rememberDragFeedbackWindow(Component window) {
        // Called from the surface lifecycle listener. A null or non-JWindow component fails the
        // instanceof check and is skipped. The set is synchronized, so concurrent adds are
        // allowed.
        if (window instanceof JWindow jWindow
            && jWindow.isVisible()
            && !isTransientPopupWindow(jWindow)
            && isDragInProgress()) {
            dragFeedbackWindows.add(jWindow);
        }
    }

    /** A drag is in progress while a {@link VaadinDragSourceContextPeer} is active. */
    private static boolean isDragInProgress() {
        return VaadinDragSourceContextPeer.getActive() != null;
    }

    /**
     * A newly-appeared window that is not turned into a Vaadin overlay:
     *
     * <ul>
     *   <li>there is no main window yet, or the window is the main window;</li>
     *   <li>the host ignores it;</li>
     *   <li>it is a {@link JFrame} or {@link JWindow} while the main window
     *       is not a {@link JFrame}.</li>
     * </ul>
     */
    private boolean shouldIgnoreNewWindow(Component newWindow) {
        Component main = host.mainWindow();
        if (main == null || newWindow == main) {
            return true;
        }
        if (host.isIgnoredNewWindow(newWindow)) {
            return true;
        }
        // A JDialog is never ignored by this rule, whatever the type of the main window.
        return isTopLevelNonDialogWindow(newWindow)
            && !(main instanceof JFrame);
    }

    /** Top-level windows that are not dialogs. */
    private static boolean isTopLevelNonDialogWindow(Component c) {
        return c instanceof JFrame || c instanceof JWindow;
    }

    /**
     * Handles a Swing dialog: a file chooser dialog is offered to the file
     * chooser adoption first; anything else, or a chooser it does not take,
     * opens as a plain in-dialog overlay.
     */
    private Reconcile handleNewlyOpenedJDialog(JDialog dialog, String surfaceId) {
        JFileChooser fileChooser = FileChooserAdoption.fileChooserOf(dialog);
        if (fileChooser != null) {
            // The dialog is marked before adoption is tried, so it stays marked even when adoption
            // declines and it opens as a plain dialog.
            FileChooserAdoption.mark(dialog, fileChooser);

            // An empty result means the chooser adoption did not take the dialog.
            Optional<Reconcile> replaced = choosers.adopt(dialog, fileChooser, surfaceId);
            if (replaced.isPresent()) {
                return replaced.get();
            }
        }
        openWindowInDialog(dialog, dialog.isUndecorated(), dialog.getTitle(), dialog.isResizable(), surfaceId);
        return Reconcile.DONE;
    }

    /**
     * Creates a {@link SwingBridgeDialog} for {@code window}, opens it, and
     * registers it as the overlay of the surface.
     */
    private void openWindowInDialog(Window window, boolean isUndecorated, String title, boolean isResizable,
                                    String surfaceId) {
        SwingBridgeDialog swingBridgeDialog;
        // Undecorated windows get no title and no theme variant. Decorated ones get the title, no
        // padding, and the Swing window's resizability.
        if (isUndecorated) {
            swingBridgeDialog = new SwingBridgeDialog(window, isResizable, tooltips, ui, host.overlayFocusOwnerId());
        } else {
            swingBridgeDialog = new SwingBridgeDialog(window, title, tooltips, ui, host.overlayFocusOwnerId());
            swingBridgeDialog.addThemeVariants(DialogVariant.LUMO_NO_PADDING);
            swingBridgeDialog.setResizable(isResizable);
        }
        uiAccess.access((Command & Serializable) swingBridgeDialog::open);

        // Registration does not wait for the queued open; the overlay is placed on the calling
        // thread.
        place(surfaceId, swingBridgeDialog);
    }

    // -- transient-popup adoption ---------------------------------------------

    /**
     * Builds the right overlay for a newly appeared transient popup window:
     * a combo popup, a popup menu, a tooltip, or a generic popup window.
     */
    private Reconcile handleNewlyOpenedPopup(Component currComp, String surfaceId) {
        LOG.debug("Newly opened HeavyWeight Window for a popup: {}", currComp);
        Window popupWindow = (Window) currComp;
        JPopupMenu popupMenu = PopupAnchoring.findPopupRec(popupWindow);
        // A non-menu popup window that is hidden or still empty is not ready
        // yet; reconcile it again later.
        if (popupMenu == null && popupWindow instanceof JWindow jw
            && (!popupWindow.isVisible() || jw.getContentPane().getComponentCount() == 0)) {
            LOG.debug("Popup window not ready yet (visible={}, contentCount={}), deferring: {}",
                popupWindow.isVisible(), jw.getContentPane().getComponentCount(), popupWindow);
            return Reconcile.DEFER;
        }
        SwingBridgePopup swingBridgePopup;
        if (popupMenu != null) {
            // The menu disposes its own window once it hides or is canceled.
            popupMenu.addPopupMenuListener(new DisposingPopupMenuListener(popupWindow));
            Window invokerWindow = PopupAnchoring.windowOf(popupMenu.getInvoker());
            Optional<SwingBridgeOverlay> invokerOverlay = overlays
                .overlayOf(invokerWindow);
            SwingBridgeCanvas anchorCanvas = anchoring
                .resolveAnchorCanvas(invokerWindow);
            // The click point is read now, not inside the queued open. A later click therefore
            // does not move this popup.
            Point latestClickPoint = anchorCanvas.getLatestClickPoint();
            if (popupMenu instanceof ComboPopup comboPopup) {
                LOG.debug("Newly opened HeavyWeight Window is a combo popup: {}", comboPopup);
                swingBridgePopup = new SwingBridgePopup(popupWindow, SwingBridgeOverlay.OverlayType.COMBO_POPUP, tooltips, ui);

                uiAccess.access((Command & Serializable) () ->
                    swingBridgePopup.openAt(PopupAnchoring.locationRelativeTo(anchorCanvas,
                    (JComponent) popupMenu.getInvoker())));
            } else {
                LOG.debug("Newly opened HeavyWeight Window is a menu popup: {}", popupWindow);

                swingBridgePopup = new SwingBridgePopup(popupWindow, SwingBridgeOverlay.OverlayType.POPUP_MENU, tooltips, ui);
                if (invokerOverlay.isPresent() &&
                    SwingBridgeOverlay.OverlayType.POPUP_MENU == invokerOverlay.get().getOverlayType()) {
                    // Cascading menus: invoker is the parent menu overlay —
                    // anchor at its right edge.
                    SwingBridgeOverlay parent = invokerOverlay.get();
                    // The parent's position is also read now. For example, a parent at x 100 with
                    // width 180 places the submenu at x 280, and a click at y 300 opens it at y
                    // 280.
                    int x = parent.getX() + parent.getOverlayWidth();
                    uiAccess.access((Command & Serializable) () ->
                        swingBridgePopup.openAt(x, latestClickPoint.y - 20));
                } else if (popupMenu.getInvoker() instanceof JMenu parentMenu) {
                    // Submenu invoked by a JMenu: anchor relative to that menu.
                    uiAccess.access((Command & Serializable) () ->
                        swingBridgePopup.openAt(PopupAnchoring
                        .locationRelativeTo(anchorCanvas, parentMenu)));
                } else {
                    // Other popup menus: anchor at the click position.
                    uiAccess.access((Command & Serializable) () ->
                        swingBridgePopup.openAt(latestClickPoint));
                }
            }
        } else if (PopupAnchoring.findToolTipRec(popupWindow) != null) {
            LOG.debug("Newly opened HeavyWeight Window is a tooltip: {}", popupWindow);
            swingBridgePopup = new SwingBridgePopup(popupWindow, SwingBridgeOverlay.OverlayType.TOOLTIP, tooltips, ui);
            SwingBridgePopup tooltipPopup = swingBridgePopup;
            tooltips.track(tooltipPopup);
            // Anchor on the canvas of the window holding the tooltip's component.
            JToolTip toolTip = PopupAnchoring.findToolTipRec(popupWindow);
            Window tipTargetWindow = toolTip == null ? null : PopupAnchoring.windowOf(toolTip.getComponent());
            SwingBridgeCanvas anchorCanvas = anchoring.resolveAnchorCanvas(tipTargetWindow);
            Point latestClickPoint = anchorCanvas.getLatestClickPoint();
            // Position the tooltip below the latest click point.
            uiAccess.access((Command & Serializable) () ->
                tooltipPopup.openAt(latestClickPoint.x, latestClickPoint.y + 20));
        } else {
            LOG.debug("Newly opened HeavyWeight Window is a generic popup: {}", popupWindow);
            // Unidentified popup: open it at the window's own client location.
            swingBridgePopup = new SwingBridgePopup(popupWindow, SwingBridgeOverlay.OverlayType.POPUP, ui);
            Point clientLocation = anchoring.popupWindowClientLocation(popupWindow);
            uiAccess.access((Command & Serializable) () ->
                swingBridgePopup.openAt(clientLocation.x, clientLocation.y));
        }

        LOG.debug("SwingBridgePopup instance created for {}", popupWindow);

        place(surfaceId, swingBridgePopup);
        return Reconcile.DONE;
    }

    /**
     * Single adoption sink: registers the overlay for the surface and hands
     * it to the frame path.
     */
    void place(String surfaceId, SwingBridgeOverlay overlay) {
        // Registered before the frame path sees the overlay, so lookups made by the frame path
        // already find it.
        overlays.put(surfaceId, overlay);
        takeIntoFramePath.accept(overlay);
    }

    /** Releases every overlay: disposes the transient popup windows, then
     * closes the overlays through the UI. */
    void releaseAll() {
        // Draining empties the registry first, so a reconcile that runs meanwhile finds no overlay
        // to close.
        List<SwingBridgeOverlay> released = overlays.drain();
        for (SwingBridgeOverlay overlay : released) {
            // Every transient window is disposed before any close is queued.
            disposeTransientPopupWindow(overlay);
        }
        // A detached UI cannot close its overlays; that is only logged.
        for (SwingBridgeOverlay overlay : released) {
            try {
                // Only UIDetachedException is caught. Any other exception stops the loop, and the
                // remaining overlays are not closed.
                uiAccess.access((Command & Serializable) overlay::close);
            } catch (UIDetachedException e) {
                LOG.debug("Overlay {} not closed on detach: its UI is gone",
                    overlay.getClass().getSimpleName());
            }
        }
    }

    /**
     * Disposes the Swing window behind a popup, tooltip, combo popup or popup
     * menu overlay on its target event queue.
     */
    private void disposeTransientPopupWindow(SwingBridgeOverlay overlay) {
        SwingBridgeOverlay.OverlayType type = overlay.getOverlayType();
        // Overlays of other types, such as dialogs, are only closed and not disposed here.
        boolean transientPopup =
            type == SwingBridgeOverlay.OverlayType.POPUP
                || type == SwingBridgeOverlay.OverlayType.TOOLTIP
                || type == SwingBridgeOverlay.OverlayType.COMBO_POPUP
                || type == SwingBridgeOverlay.OverlayType.POPUP_MENU;
        if (transientPopup) {
            SwingBridgeToolkit.disposeOnTargetEventQueue(overlay.getComponent());
        }
    }

    // -- discard listener -----------------------------------------------------

    /**
     * Disposes the popup's underlying window when the popup menu becomes
     * invisible or is canceled, and removes itself from the menu.
     */
    static class DisposingPopupMenuListener implements PopupMenuListener {

        private final Window window;

        public DisposingPopupMenuListener(Window window) {
            this.window = window;
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Nothing to do here
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            disposeAndDetach(e);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            disposeAndDetach(e);
        }

        private void disposeAndDetach(PopupMenuEvent e) {
            JPopupMenu popupMenu = (JPopupMenu) e.getSource();
            // Removed before disposing, so when a cancel is followed by a willBecomeInvisible
            // callback, the window is disposed only once.
            popupMenu.removePopupMenuListener(this);
            window.dispose();
        }
    }
}
