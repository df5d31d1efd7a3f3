package com.vaadin.swingbridge.internal.runtime;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optionally makes guest console output attributable per session: when enabled,
 * {@link System#out} and {@link System#err} are wrapped in a per-line prefixing
 * decorator ({@link TenantPrefixingOutputStream}) that prepends
 * {@code [swing:<runId>{|<user>}]} to every line.
 *
 * <p>Disabled by default; enable with {@code -Dswingbridge.consoleLogPrefix=true}.
 * A program that calls {@link System#setOut} after this installs escapes the
 * prefixing.
 *
 * <p>When {@code -Dswingbridge.consoleLogMirrorFile} is set, every prefixed line
 * is also appended to that file.
 */
public final class TenantConsolePrefixer {

    /**
     * JVM property that turns the System.out/err per-session prefixing on
     * ({@code -Dswingbridge.consoleLogPrefix=true}).
     */
    static final String ENABLED_PROPERTY = "swingbridge.consoleLogPrefix";

    /** JVM property naming the mirror file, if any. */
    static final String MIRROR_FILE_PROPERTY = "swingbridge.consoleLogMirrorFile";

    private static final Logger LOG = LoggerFactory.getLogger(TenantConsolePrefixer.class);

    /** Guards against installing twice (a second wrap would prefix twice). */
    private static boolean installed;

    private TenantConsolePrefixer() {
    }

    /**
     * Wraps {@link System#out} and {@link System#err} with the prefixing decorator, once,
     * when {@link #ENABLED_PROPERTY} is {@code true}. A no-op otherwise and on any repeat call.
     */
    public static synchronized void installIfEnabled() {
        // Boolean.getBoolean is true only for "true", ignoring case; any other value or an unset
        // property leaves output untouched.
        if (installed || !Boolean.getBoolean(ENABLED_PROPERTY)) {
            return;
        }

        // One mirror stream shared by both decorators.
        OutputStream mirror = openMirror();

        // Each decorator keeps the underlying stream's charset. The user segment is
        // included only when enabled; the setting is read once here.
        boolean includeUser = TenantLogIds.userInLogsEnabled();
        // Both streams share one mirror; a null mirror means no file copy.
        System.setOut(wrap(System.out, mirror, includeUser));
        System.setErr(wrap(System.err, mirror, includeUser));

        TenantLogIds.bindIdentityProperty();

        // Set only after both wraps succeed. The method is synchronized, so concurrent first calls
        // cannot wrap twice.
        installed = true;
        LOG.info("Installed per-session console log prefixing (guest output lines are prefixed "
                + "with [swing:<runId>{}])", includeUser ? "|<user>" : "");
    }

    private static PrintStream wrap(PrintStream original, OutputStream mirror, boolean includeUser) {
        // The wrapper encodes in the original stream's charset, so bytes pass through to it
        // unchanged.
        Charset charset = original.charset();
        // Autoflush pushes each println through the prefixer promptly.
        return new PrintStream(
                new TenantPrefixingOutputStream(original, mirror, charset, includeUser),
                true, charset);
    }

    /** Opens the mirror file in append mode, or returns {@code null} if unset or not openable. */
    private static OutputStream openMirror() {
        String path = System.getProperty(MIRROR_FILE_PROPERTY);
        // A blank value counts as unset.
        if (path == null || path.isBlank()) {
            return null;
        }
        try {
            Path mirrorPath = Path.of(path).toAbsolutePath();
            // toAbsolutePath gives a plain file name like "out.log" a parent directory. Missing
            // directories are created.
            Files.createDirectories(mirrorPath.getParent());
            // Opened in append mode, so earlier content is kept.
            return new FileOutputStream(mirrorPath.toFile(), true);
        } catch (IOException e) {
            // Continue without the mirror rather than failing the install.
            LOG.warn("Could not open console mirror file '{}'; continuing without it.", path, e);
            return null;
        }
    }
}
