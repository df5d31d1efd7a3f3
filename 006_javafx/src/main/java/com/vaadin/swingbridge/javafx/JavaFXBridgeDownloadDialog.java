/*
 * Asks for a download name, gives the JavaFX dialog request a path inside a new request directory,
 * and later streams what the application writes there to the browser. The constructor fills the
 * name field with a default built from the request's initial name and filters, or with a zip name
 * for folders. Save or Enter runs save(), which reports the chosen path through answer() before
 * closing. A virtual thread then waits for the writes and hands the download to the UI thread. The
 * done callback runs at most once, guarded by the answered flag.
 */
package com.vaadin.swingbridge.javafx;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXFileDialogs;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vaadin prompt for a JavaFX save or directory dialog.
 *
 * <p>The dialog asks for a file name, hands the application a file (or folder) in a temporary request
 * directory, and downloads what the application writes there to the browser under the chosen name. A
 * folder is downloaded as a zip file.
 */
class JavaFXBridgeDownloadDialog extends Dialog {

    private static final Logger LOG = LoggerFactory.getLogger(JavaFXBridgeDownloadDialog.class);

    private final JavaFXFileDialogs.Request request;
    private final Consumer<JavaFXFileDialogs.Result> done;
    /**
     * Set by the first answer() call, so later results are ignored, such as the CANCELLED sent
     * when the dialog closes after a save.
     */
    private final AtomicBoolean answered = new AtomicBoolean();
    private final TextField fileName = new TextField("File name");
    private final boolean directory;

    JavaFXBridgeDownloadDialog(JavaFXFileDialogs.Request request, Consumer<JavaFXFileDialogs.Result> done) {
        this.request = request;
        this.done = done;
        directory = request.kind() == JavaFXFileDialogs.Kind.DIRECTORY;

        if (directory) {
            add(new Paragraph(
                    "The files the application saves to this folder are downloaded as a zip file."));
            // A folder is downloaded as a zip, so the field starts with a zip name instead of one
            // derived from the filters.
            fileName.setValue("files.zip");
        } else {
            fileName.setValue(defaultFileName(request));
        }
        fileName.setWidthFull();
        add(fileName);

        Button save = new Button(directory ? "Choose" : "Save", (ComponentEventListener<ClickEvent<Button>>)
                o -> save());
        save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        save.addClickShortcut(Key.ENTER);
        Button cancel = new Button("Cancel", (ComponentEventListener<ClickEvent<Button>>) o -> close());
        getFooter().add(cancel, save);

        // A missing or blank request title falls back to a title for the dialog kind.
        setHeaderTitle(
                request.title() != null && !request.title().isBlank()
                        ? request.title()
                        : directory ? "Choose Folder" : "Save File");
        // Marks the overlay as a download dialog.
        getElement().setAttribute("data-overlay-type", "download");
        getElement().executeJs(
                "this.$.overlay.setAttribute('data-overlay-type', 'download')");
        setModality(ModalityMode.STRICT);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(false);
        setDraggable(true);
        setWidth("360px");
        // Every close, whether by Cancel, Escape or after a save, reports CANCELLED; once save()
        // has answered, this call does nothing.
        addOpenedChangeListener(e -> {
            if (!e.isOpened()) {
                answer(JavaFXFileDialogs.Result.CANCELLED);
            }
        });
    }

    /**
     * The suggested file name: the request's, or "download", gaining the extension of the first
     * "*.ext" pattern among the filters when it has none. "*.*" and every non-wildcard pattern are
     * skipped.
     */
    static String defaultFileName(JavaFXFileDialogs.Request request) {
        // For example, initial name "report" with patterns "*.*" and "*.csv" gives "report.csv",
        // while a name that already contains a dot is kept unchanged.
        String name = request.initialFileName();
        if (name == null || name.isBlank()) {
            name = "download";
        }
        String extension = firstExtension(request.filters());
        if (!name.contains(".") && !extension.isEmpty()) {
            name = name + "." + extension;
        }
        return name;
    }

    private static String firstExtension(List<JavaFXFileDialogs.Filter> filters) {
        for (JavaFXFileDialogs.Filter filter : filters) {
            for (String pattern : filter.extensions()) {
                // Returns the text after "*.", so "*.tar.gz" gives "tar.gz"; with no usable
                // pattern the result is an empty string.
                if (pattern.startsWith("*.") && !pattern.equals("*.*")) {
                    return pattern.substring(2);
                }
            }
        }
        return "";
    }

    private void save() {
        // An empty or whitespace-only name marks the field invalid and leaves the dialog open.
        String name = fileName.getValue().trim();
        if (name.isEmpty()) {
            fileName.setInvalid(true);
            fileName.setErrorMessage("Enter a file name");
            return;
        }
        Path requestDirectory;
        try {
            requestDirectory = JavaFXBridgeFiles.newRequestDirectory();
        } catch (java.io.IOException e) {
            LOG.error("Could not create a directory for the download", e);
            Notification.show("The file could not be saved.");
            return;
        }
        // The application writes into the request directory; only the file name part of the input is used.
        Path target = directory ? requestDirectory : requestDirectory.resolve(Path.of(name).getFileName().toString());
        // Captured here because UI.getCurrent() is bound to the request thread and returns nothing
        // inside the background thread.
        UI ui = UI.getCurrent();
        // Must come before close(): closing fires the opened-change listener, which would
        // otherwise report CANCELLED first.
        answer(new JavaFXFileDialogs.Result(List.of(target.toFile()), request.selectedFilter()));
        super.close();
        // Waits in the background until the application has finished writing, then downloads the result.
        Thread.ofVirtual().name("javafx-bridge-download").start(() -> {
            try {
                // Polling gives up after WRITE_TIMEOUT_MS; when nothing usable appears, the unused
                // request directory is deleted.
                boolean ready = directory ? JavaFXBridgeFiles.waitForDirectory(target) : JavaFXBridgeFiles.waitForFile(target);
                if (!ready) {
                    LOG.warn(
                            "The application wrote nothing to {} within {} ms",
                            target,
                            JavaFXBridgeFiles.WRITE_TIMEOUT_MS);
                    JavaFXBridgeFiles.deleteRecursively(requestDirectory);
                } else {
                    // Starting the download adds a component, so it runs under the session lock
                    // through access().
                    ui.access((Command & Serializable) () -> {
                        if (directory) {
                            JavaFXBridgeFiles.downloadZip(ui, zipName(name), target, requestDirectory);
                        } else {
                            JavaFXBridgeFiles.download(ui, name, target, requestDirectory);
                        }
                    });
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and removes the request directory, since no download
                // will follow.
                Thread.currentThread().interrupt();
                JavaFXBridgeFiles.deleteRecursively(requestDirectory);
            }
        });
    }

    private static String zipName(String name) {
        // "Files.ZIP" is kept as it is, while "files" becomes "files.zip".
        return name.toLowerCase().endsWith(".zip") ? name : name + ".zip";
    }

    private void answer(JavaFXFileDialogs.Result result) {
        // compareAndSet lets only the first caller forward its result, even when two threads race.
        if (answered.compareAndSet(false, true)) {
            done.accept(result);
        }
    }

    @Override
    public void open() {
        // Focus moves to the name field so the user can type at once and confirm with Enter.
        super.open();
        fileName.focus();
    }
}
