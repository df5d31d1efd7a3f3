package com.vaadin.swingbridge.javafx;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXFileDialogs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Upload-style file chooser rendered as a Vaadin Dialog.
 *
 * <p>The browser's file picker is opened as soon as the dialog appears. The dialog shows a title
 * ("Open File" / "Open Files" unless the request gives one), an {@link Upload} drop zone, and a
 * Cancel / Open pair of buttons in the footer.
 * Uploaded files are moved to a per-request directory under their original names.
 */
class JavaFXBridgeUploadDialog extends Dialog {

    /**
     * Only one outcome is ever passed to done. Clicking Open answers first and then closes. The
     * close fires the opened-change listener, whose CANCELLED answer is then ignored.
     */
    private final Upload upload = new Upload();
    private final Map<String, File> uploaded = new LinkedHashMap<>();
    private final Consumer<JavaFXFileDialogs.Result> done;
    private final AtomicBoolean answered = new AtomicBoolean();
    private final Path directory;

    JavaFXBridgeUploadDialog(JavaFXFileDialogs.Request request,
            Consumer<JavaFXFileDialogs.Result> done) throws IOException {
        this.done = done;
        this.directory = JavaFXBridgeFiles.newRequestDirectory();

        upload.setUploadHandler(UploadHandler.toTempFile((metadata, file) -> {
            // Move the temp file into the per-request directory under its original name.
            Path named = directory.resolve(Path.of(metadata.fileName()).getFileName().toString());
            try {
                // With no copy options, the move fails if the target already exists. A second
                // upload with the same name therefore throws instead of replacing the first file.
                Files.move(file.toPath(), named);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            synchronized (uploaded) {
                // Keyed by the client name because the file-removed event carries that name.
                uploaded.put(metadata.fileName(), named.toFile());
            }
        }));
        upload.addFileRemovedListener(event -> {
            synchronized (uploaded) {
                File removed = uploaded.remove(event.getFileName());
                if (removed != null) {
                    removed.delete();
                }
            }
        });

        List<String> accepted = acceptedTypes(request.filters());
        if (!accepted.isEmpty()) {
            upload.setAcceptedFileTypes(accepted.toArray(new String[0]));
        }
        if (!request.multiple()) {
            upload.setMaxFiles(1);
        }
        upload.setAutoUpload(true);
        upload.setDropAllowed(true);

        add(upload);

        Button ok = new Button("Open", ce -> {
            List<File> files;
            synchronized (uploaded) {
                files = new ArrayList<>(uploaded.values());
            }
            answer(new JavaFXFileDialogs.Result(files, request.selectedFilter()));
            // answer runs before the close, so the listener's CANCELLED arrives after the guard is
            // set.
            super.close();
        });
        ok.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        Button cancel = new Button("Cancel", ce -> close());
        getFooter().add(cancel, ok);

        setHeaderTitle(request.title() != null && !request.title().isBlank()
                ? request.title()
                : (request.multiple() ? "Open Files" : "Open File"));
        // Mark the overlay and disable its focus trap and focus restore on close.
        getElement().setAttribute("data-overlay-type", "upload");
        getElement().executeJs("this.$.overlay.setAttribute('data-overlay-type', 'upload')");
        getElement().executeJs("""
                const o = this.$.overlay;
                o.focusTrap = false;
                o.restoreFocusOnClose = false;
                """.stripIndent());
        setModality(ModalityMode.STRICT);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(false);
        setDraggable(true);
        setResizable(true);
        setWidth("320px");
        // Closing by Esc or Cancel reports CANCELLED. After Open this does nothing.
        addOpenedChangeListener(event -> {
            if (!event.isOpened()) {
                answer(JavaFXFileDialogs.Result.CANCELLED);
            }
        });
    }

    /** Filter extensions translated to HTML {@code accept} types. */
    static List<String> acceptedTypes(List<JavaFXFileDialogs.Filter> filters) {
        List<String> types = new ArrayList<>();
        for (JavaFXFileDialogs.Filter filter : filters) {
            for (String pattern : filter.extensions()) {
                String p = pattern.trim();
                // An any-file pattern discards every type collected so far, including those from
                // earlier filters.
                if (p.equals("*") || p.equals("*.*")) {
                    return List.of(); // any-file filter: do not restrict accepted types
                }
                if (p.startsWith("*.")) {
                    // "*.PNG" becomes ".png"; patterns without a "*." prefix are skipped.
                    types.add(p.substring(1).toLowerCase(Locale.ROOT));
                }
            }
        }
        return types;
    }

    private void answer(JavaFXFileDialogs.Result result) {
        if (answered.compareAndSet(false, true)) {
            // The request directory is removed only when there are no files to return, because
            // returned files live in it.
            if (result.files().isEmpty()) {
                JavaFXBridgeFiles.deleteRecursively(directory);
            }
            done.accept(result);
        }
    }

    @Override
    public void open() {
        super.open();
        // Open the browser's file picker right away.
        upload.getUploadButton().getElement().executeJs("this.click()");
    }
}
