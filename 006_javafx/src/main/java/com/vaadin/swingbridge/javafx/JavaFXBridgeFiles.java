package com.vaadin.swingbridge.javafx;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.SessionDestroyListener;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloading what the JavaFX application wrote in answer to a save dialog, and removing it once it
 * has been downloaded.
 *
 * <p>The files are written to a temporary directory that belongs to the Vaadin session and is deleted
 * when the session is destroyed. Each request gets a subdirectory of its own, so a second download
 * cannot overwrite an earlier one.
 */
final class JavaFXBridgeFiles {

    private static final Logger LOG = LoggerFactory.getLogger(JavaFXBridgeFiles.class);

    /**
     * The key is scoped by class name so it cannot clash with other session attributes.
     */
    private static final String SESSION_DIR_ATTRIBUTE = JavaFXBridgeFiles.class.getName() + ".dir";

    /**
     * The flag is static, so one destroy listener serves every session. It is only set once a
     * VaadinService is present, so a call without one lets a later call try again.
     */
    private static final AtomicBoolean CLEANUP_INSTALLED =
            new AtomicBoolean();

    static final long WRITE_TIMEOUT_MS = 30_000;

    private static final long POLL_MS = 100;

    private static final int STABLE_POLLS = 3;

    private JavaFXBridgeFiles() {
    }

    /**
     * Creates a fresh directory for one requested file (or folder) inside the current Vaadin session's
     * directory, creating that one first when needed.
     */
    static Path newRequestDirectory() throws IOException {
        VaadinSession session = VaadinSession.getCurrent();
        Path sessionDirectory = (Path) session.getAttribute(SESSION_DIR_ATTRIBUTE);
        // If the directory was removed while the session was still alive, a new one is created and
        // recorded.
        if (sessionDirectory == null || !Files.isDirectory(sessionDirectory)) {
            sessionDirectory = Files.createTempDirectory("javafx-bridge-files-");
            session.setAttribute(SESSION_DIR_ATTRIBUTE, sessionDirectory);
            installCleanupOnce();
        }
        // Each request gets a uniquely named subdirectory, so concurrent requests in one session
        // never share files.
        return Files.createTempDirectory(sessionDirectory, "request-");
    }

    /**
     * Registers, once, a session destroy listener that deletes the destroyed session's directory.
     */
    private static void installCleanupOnce() {
        VaadinService service = VaadinService.getCurrent();
        if (service == null || !CLEANUP_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        service.addSessionDestroyListener((SessionDestroyListener & Serializable)
                event -> {
                    Object attribute =
                            event.getSession().getAttribute(SESSION_DIR_ATTRIBUTE);
                    if (attribute instanceof Path dir) {
                        deleteRecursively(dir);
                    }
                });
    }

    static void deleteRecursively(Path path) {
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order visits children before their parent directories, so directories are
            // empty when deleted. A file that fails to delete is logged and skipped.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    LOG.debug("Could not delete {}", p, e);
                }
            });
        } catch (IOException | UncheckedIOException e) {
            LOG.debug("Could not delete {}", path, e);
        }
    }

    /**
     * Waits until the application's file exists, is not empty and stops growing, for at most
     * {@link #WRITE_TIMEOUT_MS}.
     *
     * @return {@code true} if a stable, non-empty file was found
     */
    static boolean waitForFile(Path file) throws InterruptedException {
        return waitUntilStable(() -> Files.isRegularFile(file) ? List.of(file) : List.of());
    }

    /**
     * Waits until the files the application writes into a folder stop appearing and growing, for at
     * most {@link #WRITE_TIMEOUT_MS}.
     *
     * @return {@code true} if a stable, non-empty set of files was found
     */
    static boolean waitForDirectory(Path dir) throws InterruptedException {
        return waitUntilStable(() -> filesIn(dir));
    }

    private static boolean waitUntilStable(FileLister lister) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WRITE_TIMEOUT_MS;
        long lastSize = -1;
        int lastCount = -1;
        int stable = 0;
        while (System.currentTimeMillis() < deadline) {
            List<Path> files = lister.list();
            long size = files.stream().mapToLong(JavaFXBridgeFiles::sizeOf).sum();
            // A poll counts as stable only if there is at least one file, the total size is above
            // zero, and both size and count match the previous poll. Empty files therefore never
            // become ready.
            if (!files.isEmpty() && size > 0 && size == lastSize && files.size() == lastCount) {
                // Three matching polls in a row, 100 ms apart, mean about 300 ms without change.
                // The deadline of 30_000 ms allows roughly 300 polls.
                if (++stable >= STABLE_POLLS) {
                    return true;
                }
            } else {
                stable = 0;
            }
            lastSize = size;
            lastCount = files.size();
            Thread.sleep(POLL_MS);
        }
        return false;
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            // A file that vanishes or cannot be read between listing and sizing counts as 0 bytes.
            return 0;
        }
    }

    private interface FileLister {
        List<Path> list();
    }

    static List<Path> filesIn(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Walks subdirectories too, keeping regular files only.
            return new ArrayList<>(paths.filter(Files::isRegularFile)
                    .toList());
        } catch (IOException | UncheckedIOException e) {
            // Any I/O error yields an empty list, which waitUntilStable treats as not ready yet.
            return List.of();
        }
    }

    /**
     * Streams one file to the browser as a download, then removes the cleanup directory.
     */
    static void download(UI ui, String fileName, Path file, Path cleanup) {
        startDownload(ui, fileName, out -> Files.copy(file, out), cleanup);
    }

    /** Streams the whole directory the application wrote as one ZIP download, then removes it all. */
    static void downloadZip(UI ui, String fileName, Path dir, Path cleanup) {
        startDownload(
                ui,
                fileName,
                out -> {
                    try (ZipOutputStream zip = new ZipOutputStream(out)) {
                        for (Path file : filesIn(dir)) {
                            zip.putNextEntry(new ZipEntry(
                                    dir.relativize(file).toString().replace('\\', '/')));
                            Files.copy(file, zip);
                            zip.closeEntry();
                        }
                    }
                },
                cleanup);
    }

    private interface Content {
        void writeTo(OutputStream out) throws IOException;
    }

    private static void startDownload(UI ui, String fileName, Content content, Path cleanup) {
        // A hidden anchor that serves the download, then deletes the files and removes itself.
        Anchor anchor = new Anchor(
                (DownloadHandler & Serializable) event -> {
                    try {
                        event.setFileName(fileName);
                        event.setContentType(contentTypeOf(fileName));
                        try (OutputStream out = event.getOutputStream()) {
                            content.writeTo(out);
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    } finally {
                        deleteRecursively(cleanup);
                        ui.access(
                                (Command & Serializable)
                                        () -> event.getOwningComponent().getElement().removeFromParent());
                    }
                },
                "");
        anchor.getStyle().set("display", "none");
        ui.add(anchor);
        // Starts the download in the browser.
        anchor.getElement().executeJs("this.click()");
    }

    static String contentTypeOf(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".csv")) {
            return "text/csv";
        }
        if (lower.endsWith(".zip")) {
            return "application/zip";
        }
        // The csv and zip types are fixed explicitly. Other types are guessed from the name and
        // default to application/octet-stream.
        String guessed = URLConnection.guessContentTypeFromName(fileName);
        return guessed != null ? guessed : "application/octet-stream";
    }
}
