package com.vaadin.swingbridge;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.SessionDestroyListener;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Vaadin Dialog that serves as a replacement for a {@link JFileChooser} dialog.
 * <p>
 *     The {@link #SwingBridgeDownloadDialog(Window, JFileChooser) constructor}
 *     acts as a <strong>visual</strong> replacement for
 *     {@link JFileChooser#showSaveDialog(java.awt.Component)} and
 *     {@link JFileChooser#showOpenDialog(java.awt.Component)} for compatibility with
 *     existing Swing applications.
 * </p>
 * <p>
 * In {@link JFileChooser#FILES_ONLY} mode the native chooser dialog is hidden and
 * only a filename field and Save/Cancel buttons are shown. On save, the chooser is
 * approved with a server-side temp file, which is streamed to the browser once the
 * Swing application has written it.
 * </p>
 * <p>
 *     In {@link JFileChooser#DIRECTORIES_ONLY} selection mode the native chooser
 *     is not hidden on construction. {@link #triggerAutoDownload()} approves a
 *     server-side temp directory and delivers its contents to the client as a
 *     zipped archive.
 * </p>
 * <p>
 * Server-side temp files are stored under a per-session base directory
 * ({@code java.io.tmpdir/swing-bridge-dl-<sessionId>/}). Each download
 * creates a fresh temp subdirectory for the JFileChooser path, which is
 * deleted recursively after streaming. The session base directory is
 * deleted when the VaadinSession is destroyed.
 * </p>
 */
@SuppressWarnings("serial")
public class SwingBridgeDownloadDialog extends Dialog
        implements SwingBridgeOverlay {

    private static final Logger LOG = LoggerFactory.getLogger(
            SwingBridgeDownloadDialog.class);

    /**
     * With 100 ms polls and 3 stable checks, a file counts as finished after four equal nonzero
     * size readings, spanning about 300 ms. The first nonzero reading only records the size.
     */
    private static final long POLL_INTERVAL_MS = 100L;
    private static final int STABLE_CHECKS_REQUIRED = 3;

    /**
     * Maximum time in milliseconds to wait for the Swing app to write the file.
     */
    private static final long POLL_TIMEOUT_MS = 30000L;

    /**
     * Key of the VaadinSession attribute that holds the per-session base directory. The destroy
     * listener reads the same key to find what to delete.
     */
    private static final String SESSION_TEMP_DIR_ATTR =
            "swing-bridge-dl-session-dir";

    /** Services that already carry the temp dir destroy listener. */
    private static final Set<VaadinService> LISTENER_SERVICES =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** The native dialog window taken over from the JFileChooser. */
    private final Window chooserDialog;
    /** The JFileChooser whose UI is hosted inside {@link #chooserDialog}. */
    private final JFileChooser chooser;

    /**
     * Read once here, so the UI built by the constructor follows the mode at construction time.
     */
    private final int fileSelectionMode;

    /**
     * Written on a worker thread in the chooser's thread group and read by close() on the Vaadin
     * side, hence volatile. Once true, close() no longer disposes the chooser dialog.
     */
    private volatile boolean approved;

    /**
     * Every mode except DIRECTORIES_ONLY hides the native dialog at once. Only FILES_ONLY builds
     * the filename field and buttons, so FILES_AND_DIRECTORIES ends with the native dialog hidden
     * and no UI built.
     */
    public SwingBridgeDownloadDialog(Window chooserDialog,
            JFileChooser chooser) {
        this.chooserDialog = chooserDialog;
        this.chooser = chooser;
        this.fileSelectionMode = chooser.getFileSelectionMode();

        // In DIRECTORIES_ONLY mode the native dialog stays until triggerAutoDownload() hides it on
        // its worker thread.
        if(fileSelectionMode != JFileChooser.DIRECTORIES_ONLY) {
            hideNativeChooserDialog(chooserDialog, chooser);
        }

        if(fileSelectionMode == JFileChooser.FILES_ONLY) {
            buildDialogUI();
        }
    }

    /**
     * Hides the native chooser dialog on a thread in its target thread group,
     * replacing the dialog contents with an empty panel.
     */
    static void hideNativeChooserDialog(Window chooserDialog, JFileChooser chooser) {
        // Runs asynchronously, so the caller returns before the panel swap happens. If no target
        // thread group is found, nothing is hidden.
        SwingBridgeToolkit.targetThreadGroup(chooserDialog)
                          .ifPresent(targetThreadGroup -> new Thread(targetThreadGroup, () -> {
                              chooser.setVisible(false);

                              // chooserDialog must be a JDialog; otherwise the cast throws
                              // ClassCastException on this worker thread.
                              Container cp = ((JDialog)chooserDialog).getContentPane();

                              // detach whatever is present
                              cp.removeAll();

                              // leave an empty panel in place
                              cp.add(new JPanel(), BorderLayout.CENTER);
                              // pack() after swapping in the empty panel sizes the native window
                              // to that panel.
                              chooserDialog.pack();
                              chooserDialog.repaint();

                          }).start());
    }

    /**
     * Synchronous variant, run on the calling thread.
     */
    private static void hideNativeChooserDialogSync(Window chooserDialog, JFileChooser chooser) {
        // Must be called from a thread in the chooser dialog's thread group. triggerAutoDownload
        // relies on it finishing before setSelectedFile and approveSelection run.
        chooser.setVisible(false);

        Container cp = ((JDialog)chooserDialog).getContentPane();

        // detach whatever is present
        cp.removeAll();

        // leave an empty panel in place
        cp.add(new JPanel(), BorderLayout.CENTER);
        chooserDialog.pack();
        chooserDialog.repaint();
    }

    /**
     * The default name and extension are computed once here. The Save handler uses these captured
     * values, not the chooser's later state.
     */
    private void buildDialogUI() {
        String defaultFileName = determineDefaultFileName(chooser);
        String extension = determineExtension(chooser);

        // --- Body: filename field only ---
        TextField filenameField = new TextField("File name");
        filenameField.setValue(defaultFileName);
        filenameField.setWidthFull();
        add(filenameField);

        // The intersection cast with Serializable makes the lambda serializable along with the
        // component. The cross goes through close(), which disposes the chooser dialog unless a
        // selection was approved.
        Button closeButton = new Button(new Icon("lumo", "cross"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable)evt -> {
                    this.close();
                });
        closeButton.setMaxWidth(25, Unit.PIXELS);
        closeButton.setMaxHeight(25, Unit.PIXELS);
        closeButton.getStyle().set("margin-left", "auto");
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
        // tabindex -1 takes the cross out of the Tab sequence.
        closeButton.getElement().setAttribute("tabindex", "-1");
        getHeader().add(closeButton);

        // --- Footer: Save + Cancel buttons ---
        Button saveButton = new Button("Save");

        // A blank input falls back to the default name. A name without any dot gets the extension
        // appended: "report" with "csv" becomes "report.csv", while "report.v2" is kept as is.
        saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)evt -> {
            String userFileName = filenameField.getValue().trim();
            if (userFileName.isEmpty()) {
                userFileName = defaultFileName;
            }
            if (!userFileName.contains(".") && !extension.isEmpty()) {
                userFileName = userFileName + "." + extension;
            }

            String finalFileName = userFileName;
            triggerDownload(finalFileName, extension, saveButton);
        });

        Button cancelButton = new Button("Cancel", (ComponentEventListener<ClickEvent<Button>> & Serializable)evt -> {
            // Tell the Swing side that the user cancelled. close() then
            // disposes the chooser dialog on its target thread group.
            SwingBridgeToolkit.targetThreadGroup(chooserDialog)
                              .ifPresent(targetThreadGroup -> new Thread(targetThreadGroup, chooser::cancelSelection).start());
            this.close();
        });

        getFooter().add(saveButton, cancelButton);

        // Mark the overlay type on the dialog and its overlay element
        getElement().setAttribute("data-overlay-type", "download");
        // The overlay part is a separate element, so the attribute is set on it as well, letting
        // selectors on either element match.
        getElement().executeJs(
                "this.$.overlay.setAttribute('data-overlay-type', 'download')");

        // Esc and outside clicks are off, so the dialog closes only through Cancel or the cross,
        // and both go through close().
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);
        setModal(true);
        setDraggable(true);
        setMinWidth("300px");
        setWidth("350px");
        setResizable(true);
        setHeaderTitle(Optional.ofNullable(chooser.getDialogTitle()).orElse("Save File"));

        // These scripts compact the header around the small cross: zero line height, padding only
        // on the right, and smaller title text.
        getElement().executeJs("this.$.overlay.$.overlay.style.lineHeight = '0'");
        getElement().executeJs("this.$.overlay.$.overlay.querySelector('header').style.padding = '0 4px 0 0'");
        getElement().executeJs("this.$.overlay.$.overlay.querySelector('div[part~=\"title\"]').style.fontSize = 'smaller'");
    }

    /**
     * Auto-triggers the download flow without user interaction.
     * Hides the native dialog, sets a fresh temp directory as the
     * chooser's selected file, approves the Swing chooser, waits for
     * the Swing app to write into the directory, then zips it and
     * delivers it as <code>.zip</code> to the user.
     */
    public void triggerAutoDownload() {
        // Every early return before the worker thread starts leaves the chooser unapproved. Once
        // the request directory exists, it is removed on each such return.
        Path sessionTempDir = getSessionTempDir();
        if (sessionTempDir == null) {
            LOG.error("Cannot resolve session temp dir; auto-download aborted");
            return;
        }

        Path requestTempDir;
        try {
            requestTempDir = createRequestTempDir(sessionTempDir);
        } catch (IOException e) {
            LOG.error("Failed to create request temp dir", e);
            return;
        }

        Optional<ThreadGroup> threadGroup = SwingBridgeToolkit.targetThreadGroup(chooserDialog);
        if (threadGroup.isEmpty()) {
            LOG.error("Cannot resolve thread group for chooser dialog; auto-download aborted");
            deleteRecursively(requestTempDir);
            return;
        }

        // Captured on the calling thread, where UI.getCurrent() is set, for use from the worker
        // thread below.
        UI currentUI = UI.getCurrent();

        // Approve on a thread in the chooser dialog's thread group.
        new Thread(threadGroup.get(), () -> {
            // Hide the native dialog.
            hideNativeChooserDialogSync(chooserDialog, chooser);

            try {
                chooser.setSelectedFile(requestTempDir.toFile());
            }
            catch (Exception e) {
                // Not fatal; the selection is approved regardless.
                LOG.debug("Non-fatal exception from JFileChooser UI during setSelectedFile", e);
            }
            chooser.approveSelection();
            // From here on, close() no longer disposes the chooser dialog.
            approved = true;

            // Wait for the Swing app to write actual content into the directory
            try {
                // Blocks this worker thread, not the request thread, for up to POLL_TIMEOUT_MS.
                waitForDirectoryReady(requestTempDir.toFile());
            } catch (InterruptedException e) {
                LOG.error("Timeout waiting for Swing app to write into directory: {}",
                        requestTempDir, e);
                // waitForDirectoryReady reports both a timeout and a real interrupt as
                // InterruptedException. Either way the directory is removed and no download is
                // offered.
                Thread.currentThread().interrupt();
                deleteRecursively(requestTempDir);
                return;
            }

            // If the Swing app wrote a single folder "report", the download is report.zip. Any
            // other layout gives files.zip.
            String zipName = determineDirDownloadName(requestTempDir) + ".zip";

            // UI changes from this worker thread must go through access(), which takes the session
            // lock.
            currentUI.access((Command & Serializable)() -> {
                // The handler runs when the browser requests the anchor's URL. Its finally block
                // removes the directory and the anchor whether streaming succeeded or not, so the
                // temp files last only until the first request.
                Anchor downloadAnchor = new Anchor(
                        (DownloadHandler & Serializable)event -> {
                            try {
                                event.setFileName(zipName);
                                // No content length is set, because the zip size is only known
                                // once it has been written.
                                event.setContentType("application/zip");
                                // zipDirectory closes the response stream when it finishes.
                                zipDirectory(requestTempDir,
                                        event.getOutputStream());
                            } catch (Exception ex) {
                                LOG.error("Download streaming failed", ex);
                            } finally {
                                deleteRecursively(requestTempDir);
                                // Removing the anchor changes the UI, so it goes through access()
                                // again.
                                currentUI.access((Command & Serializable)() -> {
                                    event.getOwningComponent()
                                            .getElement()
                                            .removeFromParent();
                                });
                            }
                        }, "");
                // The anchor is hidden and clicked from JavaScript once attached, which starts the
                // browser download without user action. The "" argument is its link text.
                downloadAnchor.getStyle().set("display", "none");
                currentUI.add(downloadAnchor);
                downloadAnchor.getElement().executeJs("this.click()");
            });

        }).start();
    }

    /**
     * Triggers the server-to-client download flow:
     * <ol>
     *   <li>Creates a per-request temp dir inside the session temp dir</li>
     *   <li>Creates a temp file within it</li>
     *   <li>Sets it as the JFileChooser's selected file and calls approveSelection()
     *       on a thread in the chooser dialog's thread group</li>
     *   <li>Waits for the Swing app to finish writing the file</li>
     *   <li>Uses an Anchor with DownloadHandler to stream the file to the browser</li>
     *   <li>Deletes the request temp dir after the transfer</li>
     * </ol>
     */
    private void triggerDownload(String userFileName, String extension, Button saveButton) {
        // Disable the save button to prevent double-clicks but do NOT close the
        // dialog. If the download fails early (e.g., dir creation), the dialog stays open
        // and the user can retry without losing their filename input.
        saveButton.setEnabled(false);

        // Each early return below re-enables Save, leaves the chooser unapproved and removes the
        // request directory once it exists, so the user can retry.
        Path sessionTempDir = getSessionTempDir();
        if (sessionTempDir == null) {
            LOG.error("Cannot resolve session temp dir; download aborted");
            saveButton.setEnabled(true);
            return;
        }
        Path requestTempDir;
        try {
            requestTempDir = createRequestTempDir(sessionTempDir);
        } catch (IOException e) {
            LOG.error("Failed to create request temp dir", e);
            saveButton.setEnabled(true);
            return;
        }
        // The extension "csv" gives a temp name like swing-bridge-dl-<digits>.csv, and no
        // extension gives ".tmp". The user's name is used only as the download filename.
        String suffix = extension.isEmpty() ? ".tmp" : "." + extension;
        File tempFile;
        try {
            // The file already exists, empty, before approval. That is why waitForFileReady treats
            // length 0 as not yet written.
            Path tempFilePath = Files.createTempFile(requestTempDir, "swing-bridge-dl-", suffix);
            tempFile = tempFilePath.toFile();
        } catch (IOException e) {
            LOG.error("Failed to create temp file for download", e);
            deleteRecursively(requestTempDir);
            saveButton.setEnabled(true);
            return;
        }


        Optional<ThreadGroup> threadGroup = SwingBridgeToolkit.targetThreadGroup(chooserDialog);
        if (threadGroup.isEmpty()) {
            LOG.error("Cannot resolve thread group for chooser dialog; download aborted");
            deleteRecursively(requestTempDir);
            saveButton.setEnabled(true);
            return;
        }

        // Captured on the calling thread, where UI.getCurrent() is set, for use from the worker
        // thread below.
        UI currentUI = UI.getCurrent();
        String finalFileName = userFileName;

        // Run setSelectedFile and approveSelection on a thread in the
        // chooser dialog's thread group.
        new Thread(threadGroup.get(), () -> {
            // The temp file is selected before approveSelection, so the approved selection is the
            // file the Swing app writes to.
            chooser.setSelectedFile(tempFile);
            chooser.approveSelection();
            // From here on, close() no longer disposes the chooser dialog.
            approved = true;

            // Wait for Swing side to actually write to the file
            try {
                waitForFileReady(tempFile);
            } catch (InterruptedException e) {
                LOG.error("Timeout waiting for Swing app to write the file: {}",
                        tempFile, e);
                // A timeout arrives here as InterruptedException too. The directory is removed and
                // no download is offered.
                Thread.currentThread().interrupt();
                deleteRecursively(requestTempDir);
                return;
            }

            currentUI.access((Command & Serializable)() -> {
                Anchor downloadAnchor = new Anchor(
                        (DownloadHandler & Serializable)event -> {
                            try {
                                event.setFileName(finalFileName);
                                // Read after the wait, once the size has settled, and sent as the
                                // Content-Length.
                                event.setContentLength(tempFile.length());
                                event.setContentType(
                                        guessContentType(finalFileName));

                                // Closing both streams ends the response once the file has been
                                // copied.
                                try (OutputStream out = event.getOutputStream()) {
                                    try (FileInputStream in = new FileInputStream(
                                            tempFile)) {
                                        in.transferTo(out);
                                    }
                                }
                            } catch (Exception ex) {
                                LOG.error("Download streaming failed", ex);
                            } finally {
                                deleteRecursively(requestTempDir);
                                currentUI.access((Command & Serializable)() -> {
                                    event.getOwningComponent().getElement().removeFromParent();
                                });
                            }
                        }, "");
                downloadAnchor.getStyle().set("display", "none");
                currentUI.add(downloadAnchor);

                downloadAnchor.getElement().executeJs("this.click()");
            });
        }).start();
    }

    // ---- Per-session temp directory management ----

    /**
     * Returns (and lazily creates) the per-session temp directory under
     * {@code java.io.tmpdir/swing-bridge-dl-<sessionId>/}. A session destroy
     * listener is registered to clean up the directory when the
     * {@link VaadinSession} is destroyed.
     */
    private static Path getSessionTempDir() {
        // Returns null outside a Vaadin request or when the directory cannot be created. Callers
        // treat null as an abort.
        VaadinSession session = VaadinSession.getCurrent();
        if (session == null) {
            LOG.error("No VaadinSession available");
            return null;
        }
        Path existingDir = (Path) session.getAttribute(SESSION_TEMP_DIR_ATTR);
        // The stored path is reused only while the directory still exists. Otherwise it is created
        // again.
        if (existingDir != null && Files.isDirectory(existingDir)) {
            return existingDir;
        }
        // With tmpdir /tmp and session id ABC123, this is /tmp/swing-bridge-dl-ABC123.
        String sessionId = session.getSession().getId();
        Path sessionDir = Path.of(
                System.getProperty("java.io.tmpdir"),
                "swing-bridge-dl-" + sessionId);
        try {
            Files.createDirectories(sessionDir);
        } catch (IOException e) {
            LOG.error("Failed to create session temp dir: {}", sessionDir, e);
            return null;
        }
        session.setAttribute(SESSION_TEMP_DIR_ATTR, sessionDir);

        // Register a destroy listener so the directory is cleaned up when the session ends.
        VaadinService service = VaadinService.getCurrent();
        if (service != null && LISTENER_SERVICES.add(service)) {
            // The listener is added on the service, so it fires for every destroyed session. It
            // deletes only the directory stored in that session's own attribute and does nothing
            // when there is none.
            service.addSessionDestroyListener(
                    (SessionDestroyListener & Serializable)evt -> {
                        Path dir = (Path) evt.getSession().getAttribute(
                                SESSION_TEMP_DIR_ATTR);
                        if (dir != null) {
                            deleteRecursively(dir);
                        }
                    });
        }
        return sessionDir;
    }

    private static Path createRequestTempDir(Path sessionDir) throws IOException {
        // Each request gets a unique temp-<digits> subdirectory, so concurrent downloads in one
        // session never share files.
        return Files.createTempDirectory(sessionDir, "temp-");
    }

    /**
     * Waits until files appear inside {@code dir}, then waits for their
     * total size (> 0) and count to stay unchanged for
     * {@link #STABLE_CHECKS_REQUIRED} consecutive checks. Returns the
     * list of known, stable files. Throws {@link InterruptedException}
     * if the timeout expires.
     */
    private static List<File> waitForDirectoryReady(File dir)
            throws InterruptedException {
        // Stability needs both the file count and the total size unchanged. For example, readings
        // (1 file, 10 B) then (2 files, 10 B) reset the count. Empty listings neither count nor
        // reset.
        long startTime = System.currentTimeMillis();
        int stableCount = 0;
        long lastTotalSize = -1;
        int lastFileCount = -1;
        while (System.currentTimeMillis() - startTime < POLL_TIMEOUT_MS) {
            List<File> files = findFilesRecursively(dir);
            if (!files.isEmpty()) {
                long totalSize = files.stream()
                        .mapToLong(File::length).sum();
                // A zero total never counts as stable: it takes the else branch and only records
                // the reading.
                if (totalSize > 0 && totalSize == lastTotalSize
                        && files.size() == lastFileCount) {
                    stableCount++;
                    if (stableCount >= STABLE_CHECKS_REQUIRED) {
                        return files;
                    }
                } else {
                    stableCount = 0;
                    lastTotalSize = totalSize;
                    lastFileCount = files.size();
                }
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
        // Even without stability, accept if files exist with content
        List<File> files = findFilesRecursively(dir);
        if (!files.isEmpty()
                && files.stream().mapToLong(File::length).sum() > 0) {
            return files;
        }
        throw new InterruptedException(
                "Timeout waiting for file in directory: " + dir);
    }

    /**
     * Returns regular files only, collected depth-first; directories themselves are not listed. A
     * missing or unreadable dir yields an empty list.
     */
    private static List<File> findFilesRecursively(File dir) {
        var result = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children == null) return result;
        for (File child : children) {
            if (child.isFile()) {
                result.add(child);
            } else if (child.isDirectory()) {
                result.addAll(findFilesRecursively(child));
            }
        }
        return result;
    }

    /**
     * Derives a sensible zip download base name. If the selected directory
     * contains exactly one entry and it is a directory, its name is reused;
     * otherwise {@code "files"} is returned as the fallback.
     */
    private static String determineDirDownloadName(Path requestTempDir) {
        // An IOException while listing also falls back to "files".
        try (Stream<Path> stream = Files.list(requestTempDir)) {
            List<Path> children = stream.toList();
            if (children.size() == 1 && Files.isDirectory(children.get(0))) {
                return children.get(0).getFileName().toString();
            }
        } catch (IOException e) {
            // fall through to default
        }
        return "files";
    }

    /**
     * Zips the entire contents of {@code sourceDir} into {@code out}.
     * Entry paths are relative to {@code sourceDir}.
     */
    private static void zipDirectory(Path sourceDir, OutputStream out)
            throws IOException {
        // Only files become entries, so empty directories are absent from the archive. Entry names
        // come from Path.toString() and use the platform separator. Closing zos also closes out.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            Files.walkFileTree(sourceDir,
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file,
                                BasicFileAttributes attrs)
                                throws IOException {
                            String entryName =
                                    sourceDir.relativize(file).toString();
                            zos.putNextEntry(new ZipEntry(entryName));
                            Files.copy(file, zos);
                            zos.closeEntry();
                            return FileVisitResult.CONTINUE;
                        }
                    });
        }
    }

    /**
     * Recursively deletes a directory and all its contents.
     */
    static void deleteRecursively(Path path) {
        // Files are deleted as they are visited, and each directory after its contents, so every
        // directory is empty when deleted. The first failure stops the walk and is only logged,
        // leaving the rest in place.
        if (!Files.exists(path)) {
            return;
        }
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file,
                        BasicFileAttributes attrs)
                        throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir,
                        IOException exc)
                        throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.warn("Failed to clean up temp directory: {}", path, e);
        }
    }

    /**
     * Polls the temp file until it has content and its size is stable
     * (unchanged for several consecutive checks), indicating that the
     * Swing application has finished writing. If the timeout expires
     * without the file having content, an {@link InterruptedException}
     * is thrown.
     *
     * @param file the temp file to wait for
     * @throws InterruptedException
     *         if the timeout expires or the thread is interrupted
     */
    private static void waitForFileReady(File file)
            throws InterruptedException {
        long startTime = System.currentTimeMillis();
        int stableCount = 0;
        long lastSize = -1;
        while (System.currentTimeMillis() - startTime < POLL_TIMEOUT_MS) {
            if (!file.exists() || file.length() == 0) {
                // File doesn't exist yet or is empty — poll again
                // without resetting stableCount, since the file
                // may not have been created yet.
            } else {
                long currentSize = file.length();
                // Any growth or shrink restarts the count. Missing or empty readings leave it
                // untouched.
                if (currentSize == lastSize) {
                    stableCount++;
                    if (stableCount >= STABLE_CHECKS_REQUIRED) {
                        return;
                    }
                } else {
                    stableCount = 0;
                    lastSize = currentSize;
                }
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
        // If we timed out but the file has content, accept it
        if (file.exists() && file.length() > 0) {
            return;
        }
        throw new InterruptedException(
                "Timeout waiting for file to be ready: " + file);
    }

    // ---- Helpers ----

    private static String determineDefaultFileName(JFileChooser chooser) {
        // 1. Try the selected file's name (set by JFileChooser when pre-selecting)
        File selected = chooser.getSelectedFile();
        if (selected != null && !selected.getName().isEmpty()) {
            return selected.getName();
        }

        // 2. Try the dialog title (e.g. "Save As")
        String title = chooser.getDialogTitle();
        // A title such as "Save As" becomes the default name unchanged. Save then appends the
        // extension because the name has no dot, giving "Save As.csv".
        if (title != null && !title.isEmpty()) {
            return title;
        }

        // 3. Fallback
        String ext = determineExtension(chooser);
        return ext.isEmpty() ? "download" : "download." + ext;
    }

    /**
     * Returns the extension without its dot, or "" when none is found. The active filter's first
     * extension wins over the selected file's: filter {"csv","txt"} gives "csv".
     */
    private static String determineExtension(JFileChooser chooser) {
        // Try to get extension from the current file filter (active filter)
        if (chooser.getFileFilter() instanceof FileNameExtensionFilter filter) {
            String[] extensions = filter.getExtensions();
            if (extensions.length > 0) {
                return extensions[0];
            }
        }

        // Try to get extension from the selected file
        File selected = chooser.getSelectedFile();
        if (selected != null) {
            String name = selected.getName();
            // lastIndexOf takes the final suffix: "data.tar.gz" gives "gz", "name." gives "", and
            // ".profile" gives "profile".
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                return name.substring(dot + 1);
            }
        }

        return "";
    }

    /**
     * CSV is matched explicitly and case-insensitively. Other names use URLConnection's name-based
     * table, and unknown ones get application/octet-stream.
     */
    private static String guessContentType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".csv")) return "text/csv";
        String guess = URLConnection.guessContentTypeFromName(fileName);
        return guess != null ? guess : "application/octet-stream";
    }

    // ---- SwingBridgeOverlay interface ----

    @Override
    public void updateImageBuffer(byte[] imageData) {
        // This dialog is a Vaadin component — no image updates needed.
    }

    @Override
    public void updateImageBuffer(byte[] imageData, Rectangle bounds) {
        // This dialog is a Vaadin component — no image updates needed.
    }

    /**
     * Callers must handle a null canvas for this overlay.
     */
    @Override
    public SwingBridgeCanvas getCanvas() {
        return null; // No canvas — pure Vaadin component
    }

    /**
     * The native chooser dialog is disposed only when no selection was approved, on a thread in
     * its thread group. After approval it is not disposed here.
     */
    @Override
    public void close() {
        if(!approved) {
            SwingBridgeToolkit.targetThreadGroup(chooserDialog)
                              .ifPresent(targetThreadGroup ->
                                      new Thread(targetThreadGroup, chooserDialog::dispose).start());
        }
        super.close();
    }

    @Override
    public SwingBridgeOverlay.OverlayType getOverlayType() {
        // DUMMY, together with a null canvas and a fixed 0/0 position, marks an overlay with no
        // Swing-rendered image.
        return SwingBridgeOverlay.OverlayType.DUMMY;
    }

    @Override
    public Window getComponent() {
        return this.chooserDialog;
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }
}
