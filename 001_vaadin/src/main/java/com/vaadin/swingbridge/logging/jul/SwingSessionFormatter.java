package com.vaadin.swingbridge.logging.jul;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * JUL formatter that wraps a delegate formatter. The delegate class is read
 * from the {@code LogManager} property
 * {@code com.vaadin.swingbridge.logging.jul.SwingSessionFormatter.delegate}.
 * The formatter consults {@link TenantLogIds#currentRunId()} per call and
 * prefixes {@code [swing:<runId>] } when present.
 */
public final class SwingSessionFormatter extends Formatter {

    /**
     * Resolves to "com.vaadin.swingbridge.logging.jul.SwingSessionFormatter.delegate", the key
     * looked up in the LogManager configuration.
     */
    private static final String DELEGATE_PROPERTY = SwingSessionFormatter.class
            .getName() + ".delegate";

    private final Formatter delegate;

    /**
     * Creates a formatter that delegates to the configured formatter class or
     * to {@link SimpleFormatter} when no valid delegate is configured.
     */
    public SwingSessionFormatter() {
        this.delegate = createDelegate();
    }

    /**
     * Uses the given formatter directly and skips the LogManager lookup.
     */
    SwingSessionFormatter(Formatter delegate) {
        this.delegate = delegate;
    }

    private static Formatter createDelegate() {
        String delegateClass = LogManager.getLogManager()
                .getProperty(DELEGATE_PROPERTY);
        // A missing or blank property goes straight to SimpleFormatter.
        if (delegateClass != null && !delegateClass.isBlank()) {
            try {
                // The class must be a Formatter with a no-argument constructor that the context
                // class loader can reach. A missing class, a failing constructor or a
                // non-Formatter type throws here, and the exception is swallowed, so
                // SimpleFormatter is used.
                return (Formatter) Class.forName(delegateClass.trim(), true,
                        Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (Exception ignored) {
                // Fall through to SimpleFormatter.
            }
        }
        return new SimpleFormatter();
    }

    /**
     * Formats the record with the delegate and prefixes the current run id
     * (and, when enabled, the user principal) when a swing run is bound to the
     * current thread.
     *
     * @param record
     *            log record to format
     * @return formatted log line, optionally prefixed with the swing run id
     */
    @Override
    public String format(LogRecord record) {
        String formatted = delegate.format(record);
        String runId = TenantLogIds.currentRunId();
        if (runId == null) {
            return formatted;
        }
        // Example: run "r1" with user "u1" gives "[swing:r1|u1] " followed by the delegate's text.
        // A null or blank user gives "[swing:r1] ".
        StringBuilder prefix = new StringBuilder("[swing:").append(runId);
        if (TenantLogIds.userInLogsEnabled()) {
            String user = TenantLogIds.currentUserPrincipal();
            if (user != null && !user.isBlank()) {
                prefix.append('|').append(user);
            }
        }
        prefix.append("] ");
        return prefix.append(formatted).toString();
    }

    /**
     * Delegates handler header text to the wrapped formatter.
     *
     * @param h
     *            handler whose header should be produced
     * @return formatter header text, or {@code null} when the delegate supplies
     *         none
     */
    @Override
    public String getHead(Handler h) {
        // Header and tail text is passed through without the run prefix.
        return delegate.getHead(h);
    }

    /**
     * Delegates handler footer text to the wrapped formatter.
     *
     * @param h
     *            handler whose footer should be produced
     * @return formatter footer text, or {@code null} when the delegate supplies
     *         none
     */
    @Override
    public String getTail(Handler h) {
        return delegate.getTail(h);
    }
}
