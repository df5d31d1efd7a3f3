package com.vaadin.swingbridge;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.frame.Reconcile;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.Serializable;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates guest {@link javax.swing.JFileChooser} dialogs into the bridge's
 * Vaadin upload/download dialogs as they open. Only one upload and one
 * download dialog is open at a time; each adopted dialog is handed to the
 * place callback under its surface id.
 */
final class FileChooserAdoption {

    private static final Logger LOG = LoggerFactory
            .getLogger(FileChooserAdoption.class);

    /**
     * Root-pane client property holding the adopted
     * {@link javax.swing.JFileChooser} of a dialog.
     */
    static final String ADOPTED_FILE_CHOOSER = "swingbridge.adoptedFileChooser";

    private final UiAccess uiAccess;

    /** Places an overlay under a surface id. */
    private final BiConsumer<String, SwingBridgeOverlay> place;

    /**
     * Volatile because the opened-change listener writes this field and adoptOpen reads it,
     * possibly on different threads.
     */
    private volatile SwingBridgeUploadDialog uploadDialog;

    private volatile SwingBridgeDownloadDialog downloadDialog;

    FileChooserAdoption(final UiAccess uiAccess,
            final BiConsumer<String, SwingBridgeOverlay> place) {
        this.uiAccess = uiAccess;
        this.place = place;
    }

    /**
     * The {@link JFileChooser} behind a guest dialog: the content pane's first
     * component if it is one, otherwise the chooser recorded by
     * {@link #mark}; {@code null} if neither.
     */
    static JFileChooser fileChooserOf(final JDialog dialog) {
        final Container contentPane = dialog.getContentPane();
        // getComponents()[0] is read only after the count check, so an empty content pane falls
        // through to the root-pane property.
        if (contentPane != null && contentPane.getComponentCount() > 0
                && contentPane.getComponents()[0] instanceof JFileChooser inPlace) {
            return inPlace;
        }
        // Returns null when the dialog has no root pane or when the property holds no
        // JFileChooser.
        return dialog.getRootPane() == null ? null
                : dialog.getRootPane()
                        .getClientProperty(ADOPTED_FILE_CHOOSER) instanceof JFileChooser adopted
                                ? adopted
                                : null;
    }

    /**
     * Records an adopted {@link JFileChooser} on the dialog's root pane.
     */
    static void mark(final JDialog dialog, final JFileChooser chooser) {
        // Without a root pane nothing is recorded. fileChooserOf then finds the chooser only while
        // it is still first in the content pane.
        if (dialog.getRootPane() != null) {
            dialog.getRootPane().putClientProperty(ADOPTED_FILE_CHOOSER,
                    chooser);
        }
    }

    /**
     * Adopts an open guest file-chooser dialog: open dialogs map to the
     * bridge's upload dialog, save dialogs to the download dialog. Other
     * dialog types resolve {@link Optional#empty()} without side effects.
     */
    Optional<Reconcile> adopt(final JDialog dialog, final JFileChooser chooser,
            final String surfaceId) {
        // Only OPEN_DIALOG and SAVE_DIALOG are adopted. Any other type, such as CUSTOM_DIALOG,
        // yields empty.
        final int type = chooser.getDialogType();
        if (type == JFileChooser.OPEN_DIALOG) {
            return Optional.of(adoptOpen(dialog, chooser, surfaceId));
        }
        if (type == JFileChooser.SAVE_DIALOG) {
            return Optional.of(adoptSave(dialog, chooser, surfaceId));
        }
        return Optional.empty();
    }

    private Reconcile adoptOpen(final JDialog dialog,
            final JFileChooser chooser, final String surfaceId) {
        // Defer while a previous upload dialog is still open.
        if (uploadDialog != null && uploadDialog.isOpened()) {
            // Returns DEFER rather than replacing the open dialog. The field is cleared by the
            // opened-change listener once that dialog closes.
            return Reconcile.DEFER;
        }
        final SwingBridgeUploadDialog upload = initUploadDialog(dialog, chooser);
        // The overlay is placed under the surface id before its opening is queued through
        // uiAccess.
        place.accept(surfaceId, upload);
        uiAccess.access(
                (Command & Serializable) () -> upload.open());
        return Reconcile.DONE;
    }

    private Reconcile adoptSave(final JDialog dialog,
            final JFileChooser chooser, final String surfaceId) {
        final int selectionMode = chooser.getFileSelectionMode();
        // A save with FILES_AND_DIRECTORIES gets no download dialog. The native dialog is hidden
        // and cancelled, the user is notified, and a dummy overlay is placed.
        if (selectionMode == JFileChooser.FILES_AND_DIRECTORIES) {
            SwingBridgeDownloadDialog.hideNativeChooserDialog(dialog, chooser);
            // cancelSelection runs on the chooser's event queue
            SwingBridgeToolkit.postToTargetEventQueue(dialog,
                    chooser::cancelSelection);
            uiAccess.access(
                    (Command & Serializable) () -> {
                        final Notification notification = new Notification(
                                "The application is try to open a \"File Chooser\" dialog that is not supported yet. Please ask for support from your system administrator regarding this.",
                                5000, Notification.Position.MIDDLE);
                        notification.addThemeVariants(
                                NotificationVariant.LUMO_ERROR);
                        notification.open();
                    });
            // a no-op overlay stands in for the cancelled native dialog
            place.accept(surfaceId, createDummyOverlay(dialog));
            // This branch returns DONE, so it never defers, even when a download dialog is open.
            return Reconcile.DONE;
        }
        // The open-dialog check comes after the unsupported-mode branch, so only supported saves
        // can be deferred.
        if (downloadDialog != null && downloadDialog.isOpened()) {
            return Reconcile.DEFER;
        }
        final SwingBridgeDownloadDialog download = initDownloadDialog(dialog,
                chooser);
        place.accept(surfaceId, download);
        // Directory-only saves call triggerAutoDownload instead of opening the dialog.
        if (selectionMode == JFileChooser.DIRECTORIES_ONLY) {
            uiAccess.access(
                    (Command & Serializable) () -> download
                            .triggerAutoDownload());
        } else {
            uiAccess.access(
                    (Command & Serializable) () -> download.open());
        }
        return Reconcile.DONE;
    }

    /** Creates the single upload dialog for {@code fileChooser}. */
    private SwingBridgeUploadDialog initUploadDialog(final Window dialog,
            final JFileChooser fileChooser) {
        LOG.debug("Initializing upload dialog for JFileChooser: {}",
                fileChooser);
        final SwingBridgeUploadDialog created = new SwingBridgeUploadDialog(
                dialog, fileChooser);
        // The field is set before the listener is added. The listener clears it only on a close
        // event.
        uploadDialog = created;
        created.addOpenedChangeListener(
                (ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) event -> {
                    if (!event.isOpened()) {
                        uploadDialog = null;
                    }
                });
        return created;
    }

    /** Creates the single download dialog for {@code fileChooser}. */
    private SwingBridgeDownloadDialog initDownloadDialog(
            final Window dialog, final JFileChooser fileChooser) {
        LOG.debug("Initializing download dialog for JFileChooser: {}",
                fileChooser);
        final SwingBridgeDownloadDialog created = new SwingBridgeDownloadDialog(
                dialog, fileChooser);
        downloadDialog = created;
        created.addOpenedChangeListener(
                (ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) event -> {
                    if (!event.isOpened()) {
                        downloadDialog = null;
                    }
                });
        return created;
    }

    /** A no-op overlay standing in for a consumed native dialog. */
    static SwingBridgeOverlay createDummyOverlay(final Window window) {
        // No canvas, ignored image updates and position 0,0. FrameProducer.send returns early for
        // DUMMY overlays, and takeOverlay adds no latch hook because the canvas is null.
        return new SwingBridgeOverlay() {
            @Override
            public void updateImageBuffer(final byte[] imageData) {
            }

            @Override
            public void updateImageBuffer(final byte[] imageData,
                    final java.awt.Rectangle bounds) {
            }

            @Override
            public SwingBridgeCanvas getCanvas() {
                return null;
            }

            @Override
            public void close() {
                // dispose on the window's own event queue
                SwingBridgeToolkit.disposeOnTargetEventQueue(window);
            }

            @Override
            public OverlayType getOverlayType() {
                return OverlayType.DUMMY;
            }

            @Override
            public Window getComponent() {
                return window;
            }

            @Override
            public int getX() {
                return 0;
            }

            @Override
            public int getY() {
                return 0;
            }
        };
    }
}
