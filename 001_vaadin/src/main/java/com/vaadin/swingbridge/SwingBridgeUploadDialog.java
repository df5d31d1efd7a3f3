/*
 * Stands in for a Swing file chooser with a browser dialog holding an upload field. On
 * construction it blanks and hides the Swing dialog, then collects each uploaded temp file in a
 * map keyed by the client's file name; removing a file in the browser drops its entry. OK copies
 * the map into the chooser and approves, Cancel cancels, and the header button disposes the Swing
 * window. All Swing calls run on new threads in the chooser window's target thread group, and
 * nothing runs when that group is absent. As an overlay it is a dummy with no canvas that ignores
 * image updates.
 */
package com.vaadin.swingbridge;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.upload.FileRemovedEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.FileUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialog showing an {@link Upload upload} component in place of a Swing file
 * chooser.
 */
class SwingBridgeUploadDialog extends Dialog implements SwingBridgeOverlay {
    /**
     * The Swing window being replaced; the hiding thread casts it to JDialog, so any other window
     * type fails there.
     */
    private final Window chooserDialog;
    private final Upload upload = new Upload();

    SwingBridgeUploadDialog(Window chooserDialog, JFileChooser chooser) {
        this.chooserDialog = chooserDialog;

        // set empty content to effectively hide the real dialog
        SwingBridgeToolkit.targetThreadGroup(chooserDialog).ifPresent(
                targetThreadGroup -> new Thread(targetThreadGroup, () -> {
                    chooser.setVisible(false);
                    var cp = ((JDialog) chooserDialog).getContentPane();
                    cp.removeAll();
                    cp.add(new JPanel(), BorderLayout.CENTER);
                    chooserDialog.pack();
                    chooserDialog.repaint();
                }).start());

        // Keyed by the client-supplied name, so uploading "a.txt" twice keeps only the later file;
        // being a HashMap, the order of files handed to the chooser is unspecified.
        Map<String, File> selectedFiles = new HashMap<>();
        upload.setUploadHandler(UploadHandler.toTempFile(
                (FileUploadCallback & Serializable) (metadata, file) -> {
                    // keep only the last path segment of the client-supplied name
                    File displayableName = new File(file.getParentFile()
                            + File.separator
                            + new File(metadata.fileName()).getName());
                    if (file.renameTo(displayableName)) {
                        selectedFiles.put(metadata.fileName(), displayableName);
                    } else {
                        // A failed rename leaves the upload out of the map, so it is never handed
                        // to the chooser.
                        throw new RuntimeException("Could not rename file");
                    }
                }));
        upload.addFileRemovedListener(
                (ComponentEventListener & Serializable) event -> selectedFiles
                        .remove(((FileRemovedEvent) event).getFileName()));

        // Only FileNameExtensionFilter filters add types; extensions "PNG" and "jpg" become ".png"
        // and ".jpg", and other filter kinds are ignored.
        var allowedExtensions = Arrays.stream(chooser.getChoosableFileFilters())
                .filter(FileNameExtensionFilter.class::isInstance)
                .map(FileNameExtensionFilter.class::cast)
                .flatMap(fileFilter -> Arrays.stream(fileFilter.getExtensions()))
                .map(extension -> "." + extension.toLowerCase()).toList();
        // With no extension filters the upload keeps accepting any file type.
        if (!allowedExtensions.isEmpty()) {
            upload.setAcceptedFileTypes(
                    allowedExtensions.toArray(new String[0]));
        }
        // Files upload as soon as picked, so the map is filled before OK is pressed; drag and drop
        // is turned off.
        upload.setAutoUpload(true);
        upload.setDropAllowed(false);
        add(upload);

        var closeButton = new Button(VaadinIcon.CLOSE_SMALL.create(),
                (ComponentEventListener & Serializable) event -> close());
        closeButton.setMaxWidth(25, Unit.PIXELS);
        closeButton.setMaxHeight(25, Unit.PIXELS);
        closeButton.getStyle().set("margin-left", "auto");
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY,
                ButtonVariant.LUMO_ERROR);
        // A tabindex of -1 keeps the close button out of the keyboard tab order.
        closeButton.getElement().setAttribute("tabindex", "-1");
        getHeader().add(closeButton);

        var okButton = new Button(
                Optional.ofNullable(chooser.getApproveButtonText()).orElse("OK"),
                (ComponentEventListener & Serializable) event -> SwingBridgeToolkit
                        .targetThreadGroup(chooserDialog).ifPresent(
                                targetThreadGroup -> new Thread(
                                        targetThreadGroup, () -> {
                                            // Removing the chooser listeners that are Components
                                            // happens before the new selection is set, so their
                                            // response cannot replace it.
                                            if (chooser.isMultiSelectionEnabled()) {
                                                // The chooser's file list, not shown but still
                                                // listening, would answer with a selection of its own.
                                                Arrays.stream(chooser.getPropertyChangeListeners())
                                                        .filter(Component.class::isInstance)
                                                        .forEach(chooser::removePropertyChangeListener);
                                                chooser.setSelectedFiles(
                                                        selectedFiles.values()
                                                                .toArray(new File[0]));
                                            } else {
                                                // With nothing uploaded this sets a null selection
                                                // and still approves; otherwise it takes whichever
                                                // map entry iteration yields first.
                                                chooser.setSelectedFile(
                                                        selectedFiles.values()
                                                                .stream()
                                                                .findFirst()
                                                                .orElse(null));
                                            }
                                            // Approval follows the selection on the same thread,
                                            // so the chooser returns with the files just set.
                                            chooser.approveSelection();
                                        }).start()));
        var cancelButton = new Button("Cancel",
                (ComponentEventListener & Serializable) event -> {
                    SwingBridgeToolkit.targetThreadGroup(chooserDialog)
                            .ifPresent(targetThreadGroup -> new Thread(
                                    targetThreadGroup, () -> {
                                        chooser.cancelSelection();
                                        chooserDialog.dispose();
                                    }).start());
                    // The Swing dialog is disposed on the same thread after the cancel, so the
                    // chooser answers CANCEL_OPTION.
                    super.close();
                });
        getFooter().add(okButton, cancelButton);

        // The marker goes on both the host element and its overlay part, so each carries the
        // upload overlay type.
        getElement().setAttribute("data-overlay-type", "upload");
        getElement().executeJs(
                "this.$.overlay.setAttribute('data-overlay-type', 'upload')");
        // The overlay neither traps focus inside itself nor moves focus back when it closes.
        getElement().executeJs("""
                const o = this.$.overlay;
                o.focusTrap = false;
                o.restoreFocusOnClose = false;
                """.stripIndent());

        // Escape and outside clicks are off, so the dialog closes only through its buttons, each
        // of which also acts on the Swing side.
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);
        setModality(ModalityMode.STRICT);
        setDraggable(true);
        setMinWidth("250px");
        setWidth("250px");
        setResizable(true);
        setHeaderTitle(chooser.getDialogTitle());

        // styling of the dialog header to make it more compact
        getElement().executeJs(
                "this.$.overlay.$.overlay.style.lineHeight = '0'");
        getElement().executeJs(
                "this.$.overlay.$.overlay.querySelector('header').style.padding = '0 4px 0 0'");
        getElement().executeJs(
                "this.$.overlay.$.overlay.querySelector('div[part~=\"title\"]').style.fontSize = 'smaller'");
    }

    /**
     * Used by the header close button: disposes the Swing window on its own thread, then closes
     * the browser dialog without setting a selection.
     */
    @Override
    public void close() {
        SwingBridgeToolkit.targetThreadGroup(chooserDialog).ifPresent(
                targetThreadGroup -> new Thread(targetThreadGroup,
                        chooserDialog::dispose).start());
        super.close();
    }

    @Override
    public void open() {
        super.open();
        // Clicking the upload button from script opens the browser's file picker as soon as the
        // dialog shows.
        upload.getUploadButton().getElement().executeJs("this.click()");
    }

    /**
     * This overlay draws nothing, so both image updates are ignored.
     */
    @Override
    public void updateImageBuffer(byte[] imageData) {
    }

    @Override
    public void updateImageBuffer(byte[] imageData, Rectangle bounds) {
    }

    /**
     * There is no canvas; callers receive null.
     */
    @Override
    public SwingBridgeCanvas getCanvas() {
        return null;
    }

    @Override
    public OverlayType getOverlayType() {
        // Marks this overlay as a dummy, the kind the position getters below say they are not used
        // for.
        return OverlayType.DUMMY;
    }

    @Override
    public Window getComponent() {
        return chooserDialog;
    }

    @Override
    public int getX() {
        // not used for dummy overlays
        return 0;
    }

    @Override
    public int getY() {
        // not used for dummy overlays
        return 0;
    }
}
