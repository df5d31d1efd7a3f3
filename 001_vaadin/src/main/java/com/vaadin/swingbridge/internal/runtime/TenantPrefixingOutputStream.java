package com.vaadin.swingbridge.internal.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Per-line tenant prefix writer. For threads with a tenant anchor
 * ({@link IsolatedRootThreadGroup#currentAnchor()}), bytes are buffered per
 * thread and each complete line is written with a {@code [swing:<runId>] }
 * prefix. For threads without an anchor the stream is a passthrough.
 *
 * <p>When {@code includeUser} is set, the prefix also carries the tenant's
 * user identity, resolved at the time each line is emitted.</p>
 *
 * <p>When a {@code mirror} stream is provided, every emitted line is also
 * written to it on a best-effort basis: mirror {@link IOException}s are
 * swallowed so they never affect the primary stream.</p>
 */
final class TenantPrefixingOutputStream extends OutputStream {

    /** Partial-line buffer size above which the buffer is emitted without waiting for a newline. */
    private static final int MAX_BUFFERED_LINE_BYTES = 8 * 1024;

    private final OutputStream delegate;
    /** The mirror stream, or null (no mirroring). */
    private final OutputStream mirror;
    private final Charset charset;
    private final boolean includeUser;
    /**
     * Each writing thread gets its own buffer, so partial lines from different threads never mix.
     */
    private final ThreadLocal<ByteArrayOutputStream> lineBuffer =
            ThreadLocal.withInitial(ByteArrayOutputStream::new);

    TenantPrefixingOutputStream(OutputStream delegate, OutputStream mirror, Charset charset) {
        this(delegate, mirror, charset, false);
    }

    TenantPrefixingOutputStream(OutputStream delegate, OutputStream mirror, Charset charset,
                                boolean includeUser) {
        this.delegate = delegate;
        this.mirror = mirror;
        this.charset = charset;
        this.includeUser = includeUser;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The anchor is looked up on every call. A thread without one bypasses buffering, and any
        // partial line it buffered while it had an anchor stays buffered.
        ThreadGroup anchor = IsolatedRootThreadGroup.currentAnchor();
        if (anchor == null) {
            // Host thread / worker without isolated anchor: passthrough.
            synchronized (delegate) {
                delegate.write(b, off, len);
            }
            return;
        }
        ByteArrayOutputStream buf = lineBuffer.get();
        int start = off;
        int end = off + len;
        // Each '\n' completes a line and stays in the body. Writing "a\nbc" emits "[swing:id] a\n"
        // and keeps "bc" buffered. With "\r\n", the '\r' stays in the body.
        for (int i = off; i < end; i++) {
            if (b[i] == '\n') {
                buf.write(b, start, i - start + 1);
                emit(anchor, buf);
                start = i + 1;
            }
        }
        if (start < end) {
            buf.write(b, start, end - start);
            // Only checked on the trailing partial. A line over 8 KiB is emitted in chunks, each
            // with its own prefix and no trailing newline.
            if (buf.size() > MAX_BUFFERED_LINE_BYTES) {
                // Oversized partial line: emit it now so the buffer stays bounded.
                emit(anchor, buf);
            }
        }
    }

    private void emit(ThreadGroup anchor, ByteArrayOutputStream buf) throws IOException {
        // "?" marks an anchor that was never registered.
        String runId = TenantLogIds.runIdOf(anchor);
        StringBuilder prefix = new StringBuilder("[swing:")
                .append(runId != null ? runId : "?");
        if (includeUser) {
            String user = TenantLogIds.userPrincipalOf(anchor);
            if (user != null && !user.isBlank()) {
                prefix.append('|').append(user);
            }
        }
        prefix.append("] ");
        // Only the prefix is encoded with the charset. Body bytes are written exactly as received.
        byte[] prefixBytes = prefix.toString().getBytes(charset);
        byte[] body = buf.toByteArray();
        // The buffer is cleared before writing, so if the delegate throws, that line is dropped
        // rather than emitted again.
        buf.reset();
        // Locking the delegate keeps prefix and body contiguous against other emitters and
        // passthrough writes that lock the same object.
        synchronized (delegate) {
            delegate.write(prefixBytes);
            delegate.write(body);
            delegate.flush();
        }
        // Mirror the same prefixed line; a mirror failure must not propagate.
        if (mirror != null) {
            try {
                // The mirror is written after the delegate lock is released, under its own
                // monitor.
                synchronized (mirror) {
                    mirror.write(prefixBytes);
                    mirror.write(body);
                    mirror.flush();
                }
            } catch (IOException ignored) {
                // best-effort mirror
            }
        }
    }

    @Override
    public void flush() throws IOException {
        // Only the delegate is flushed; any partial line stays buffered until its newline.
        synchronized (delegate) {
            delegate.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // Closes neither the delegate nor the mirror. Buffered partial lines are not emitted.
        flush();
    }
}
