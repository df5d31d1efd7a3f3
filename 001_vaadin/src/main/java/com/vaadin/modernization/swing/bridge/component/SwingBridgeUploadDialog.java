/*
 * Stands in for a Swing file chooser in the browser: the chooser window is kept but hidden and
 * emptied, and a Vaadin dialog with an upload field collects the files instead. Each upload lands
 * in a temp file, is renamed to its uploaded name and is recorded in a map shared by the upload,
 * removal and OK handlers. OK hands the recorded files to the chooser and approves; Cancel and the
 * close button end the chooser. Each change to the Swing side runs on a new thread in the thread
 * group SwingBridgeToolkit reports for the chooser window, and is skipped when none is reported.
 * As an overlay it draws nothing and leaves positioning to Vaadin.
 */
package com.vaadin.modernization.swing.bridge.component;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.upload.FileRemovedEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.FileUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.modernization.swing.graphics.SwingBridgeToolkit;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SwingBridgeUploadDialog extends Dialog implements SwingBridgeOverlay {

    /**
     * The hidden chooser window; close and Cancel dispose it, and it is returned as the overlay's
     * component.
     */
    private final Window chooserDialog;
    private final Upload upload = new Upload();

    public SwingBridgeUploadDialog(Window chooserDialog, JFileChooser chooser) {
        this.chooserDialog = chooserDialog;

        // keep the fileChooser dialog but hide it and replace its content with an empty panel.
        SwingBridgeToolkit.targetThreadGroup(chooserDialog).ifPresent(targetThreadGroup ->
                new Thread(targetThreadGroup, () -> {
                    chooser.setVisible(false);

                    // The cast requires chooserDialog to be a JDialog; otherwise a
                    // ClassCastException ends this thread after the chooser was hidden but before
                    // its content is replaced.
                    Container cp = ((JDialog) chooserDialog).getContentPane();

                    cp.removeAll();
                    cp.add(new JPanel(), BorderLayout.CENTER);

                    // Re-packing sizes the window to the lone empty panel before it is repainted.
                    chooserDialog.pack();
                    chooserDialog.repaint();
                }).start());

        // setup the map so it holds selected files
        Map<String, File> selectedFiles = new HashMap<>();
        // Keys in the map are uploaded file names, so a second upload with the same name replaces
        // the first entry; only the handlers below read or change it.
        upload.setUploadHandler(UploadHandler.toTempFile((FileUploadCallback & Serializable) (m, f) -> {
            // rename the temp file to the uploaded file name, keeping it in the temp directory
            final Path tempDir = f.getParentFile().toPath().toAbsolutePath().normalize();
            // Resolving the client-supplied name and requiring its parent to be the temp directory
            // rejects names that would land elsewhere, e.g. "../a.txt" or "sub/a.txt" both throw
            // here.
            final Path target = tempDir.resolve(m.fileName()).normalize();
            if (!tempDir.equals(target.getParent())) {
                throw new RuntimeException("Could not rename file");
            }
            final File displayableName = target.toFile();
            // renameTo reports failure by returning false rather than throwing, so the exception
            // below is the only sign of it; nothing is recorded in that case.
            if (f.renameTo(displayableName)) {
                selectedFiles.put(m.fileName(), displayableName);
            } else {
                // throw a detectable exception
                throw new RuntimeException("Could not rename file");
            }
        }));
        // Removing a file from the upload list drops it from the map by name, so OK no longer
        // passes it on; the renamed file on disk is not touched here.
        upload.addFileRemovedListener((ComponentEventListener<FileRemovedEvent> & Serializable) e -> {
            selectedFiles.remove(e.getFileName());
        });

        // initialize filters
        List<String> allowedExtensions = Arrays.stream(chooser.getChoosableFileFilters())
                .filter(FileNameExtensionFilter.class::isInstance)
                .map(FileNameExtensionFilter.class::cast)
                .flatMap(fileFilter -> Arrays.stream(fileFilter.getExtensions()))
                .map(extension -> "." + extension.toLowerCase()).toList();

        // Only FileNameExtensionFilter entries count, and each extension becomes a lower-case
        // dotted type, e.g. extensions "PNG" and "jpg" give ".png" and ".jpg"; other filters, such
        // as accept-all, add nothing.
        upload.setAcceptedFileTypes(allowedExtensions.toArray(new String[0]));

        // Files upload as soon as they are picked, so the map is filled before OK is pressed; with
        // drop turned off the upload button is the only way to add files.
        upload.setAutoUpload(true);
        upload.setDropAllowed(false);

        // add upload button to the overlay
        add(upload);

        // add a "X" button to the header
        Button close = new Button(new Icon("lumo", "cross"),
                (ComponentEventListener & Serializable) click -> close());
        close.setMaxWidth(25, Unit.PIXELS);
        close.setMaxHeight(25, Unit.PIXELS);
        close.getStyle().set("margin-left", "auto");
        close.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
        // tabindex -1 keeps the close button out of the keyboard tab order.
        close.getElement().setAttribute("tabindex", "-1");
        getHeader().add(close);

        // add buttons to the footer
        Button ok = new Button(
                Optional.ofNullable(chooser.getApproveButtonText()).orElse("OK"),
                ((ComponentEventListener & Serializable) click ->
                        SwingBridgeToolkit.targetThreadGroup(chooserDialog).ifPresent(targetThreadGroup ->
                                new Thread(targetThreadGroup, () -> {
                                    // Multi-selection hands over every recorded file; single
                                    // selection hands over any one of them, or null when nothing
                                    // was uploaded.
                                    if (chooser.isMultiSelectionEnabled()) {
                                        chooser.setSelectedFiles(selectedFiles.values().toArray(new File[0]));
                                    } else {
                                        chooser.setSelectedFile(selectedFiles.values().stream().findFirst().orElse(null));
                                    }
                                    // approveSelection runs even when no file was recorded.
                                    chooser.approveSelection();
                                }).start())));
        // The handler calls super.close() rather than the override below, because this thread
        // already disposes the chooser window and the override would start a second dispose
        // thread.
        Button cancel = new Button("Cancel",
                ((ComponentEventListener & Serializable) click -> {
                    SwingBridgeToolkit.targetThreadGroup(chooserDialog).ifPresent(targetThreadGroup ->
                            new Thread(targetThreadGroup, () -> {
                                chooser.cancelSelection();
                                chooserDialog.dispose();
                            }).start());
                    // Cancel is sent to the chooser on the same thread before the chooser
                    // window is disposed.
                    super.close();
                }));
        getFooter().add(ok, cancel);

        // mark as upload overlay type
        getElement().setAttribute("data-overlay-type", "upload");
        // The attribute is set on the host element in Java and on its inner overlay element
        // through JavaScript.
        getElement().executeJs("this.$.overlay.setAttribute('data-overlay-type', 'upload')");

        // disable the overlay's focus trap and focus restoring
        getElement().executeJs("""
                const o = this.$.overlay;
                o.focusTrap = false;
                o.restoreFocusOnClose = false;
                """.stripIndent()
        );

        // With Esc and outside clicks off, the dialog closes only through its buttons or code.
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);

        setModal(true);
        setDraggable(true);
        setMinWidth("250px");
        setWidth("250px");
        setResizable(true);

        setHeaderTitle(chooser.getDialogTitle());

        // These inline styles compact the header: zero line height, a small right padding and a
        // smaller title font.
        getElement().executeJs("this.$.overlay.$.overlay.style.lineHeight = '0'");
        getElement().executeJs("this.$.overlay.$.overlay.querySelector('header').style.padding = '0 4px 0 0'");
        getElement().executeJs("this.$.overlay.$.overlay.querySelector('div[part~=\"title\"]').style.fontSize = 'smaller'");
    }

    /**
     * Also reached from the header close button; it disposes the chooser window without calling
     * cancelSelection, unlike Cancel.
     */
    @Override
    public void close() {
        SwingBridgeToolkit.targetThreadGroup(chooserDialog).ifPresent(targetThreadGroup ->
                new Thread(targetThreadGroup, chooserDialog::dispose).start());
        super.close();
    }

    @Override
    public void open() {
        super.open();
        // Clicking the upload button in the browser right after opening brings up the file picker
        // without an extra user click.
        upload.getUploadButton().getElement().executeJs("this.click()");
    }



    /**
     * Image updates are ignored because this overlay has no canvas to draw into.
     */
    @Override
    public void updateImageBuffer(byte[] newBuffer) {
        // nothing to update
    }

    @Override
    public void updateImageBuffer(byte[] newBuffer, Rectangle drawBounds) {
        // nothing to update
    }

    @Override
    public SwingBridgeCanvas getCanvas() {
        // no canvas
        return null;
    }

    @Override
    public OverlayType getOverlayType() {
        return OverlayType.DUMMY; // not rendered anywhere
    }

    /**
     * Returns the hidden chooser window, not this Vaadin dialog.
     */
    @Override
    public Window getComponent() {
        return chooserDialog;
    }

    @Override
    public int getX() {
        return 0; // vaadin handles the position
    }

    @Override
    public int getY() {
        return 0; // vaadin handles the position
    }
}
