package com.vaadin.swingbridge.logging;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared forwarding helper used by the Log4j2 and Logback appenders. It tags
 * the slf4j message with the calling tenant's run id, resolves the slf4j
 * logger under the same name as the source record, and maps the incoming int
 * log-level onto slf4j's error, warn, info, debug and trace methods.
 * <p>
 * Reentrancy guard: a handler bound to slf4j may call back into
 * {@link #forward}; the thread-local guard breaks that loop.
 */
public final class LogForwarder {
    /**
     * Log4j2 standard intLevel values, where a lower number is more severe. Log4j2 FATAL (100)
     * therefore also goes to error.
     */
    private static final int ERROR = 200;
    private static final int WARN = 300;
    private static final int INFO = 400;
    private static final int DEBUG = 500;

    private static final ThreadLocal<Boolean> FORWARDING = ThreadLocal
            .withInitial(() -> Boolean.FALSE);

    private LogForwarder() {
    }

    /**
     * Forwards one backend log record to the SLF4J logger of the same name.
     *
     * @param loggerName
     *            logger name carried by the source record
     * @param intLevel
     *            severity level; values up to {@code 200} indicate error, up
     *            to {@code 300} warning, up to {@code 400} info, up to
     *            {@code 500} debug, and all higher values trace
     * @param message
     *            message body before the swing session marker is prepended
     * @param thrown
     *            optional throwable attached to the record
     */
    public static void forward(String loggerName, int intLevel, String message,
            Throwable thrown) {
        // Reentrancy guard: SLF4J may forward a record back into the backend
        // handler/appender.
        if (Boolean.TRUE.equals(FORWARDING.get())) {
            // A nested call on the same thread drops the record instead of forwarding it again.
            return;
        }
        FORWARDING.set(Boolean.TRUE);
        try {
            String runId = TenantLogIds.currentRunId();
            // Example: run id "r1" and message "started" give "[swing:r1] started".
            String attributed = runId != null
                    ? "[swing:" + runId + "] " + message
                    : message;
            // A null name falls back to this class's logger so the record is still emitted.
            Logger target = LoggerFactory.getLogger(
                    loggerName != null ? loggerName : LogForwarder.class.getName());
            if (intLevel <= ERROR) {
                target.error(attributed, thrown);
            } else if (intLevel <= WARN) {
                target.warn(attributed, thrown);
            } else if (intLevel <= INFO) {
                target.info(attributed, thrown);
            } else if (intLevel <= DEBUG) {
                target.debug(attributed, thrown);
            } else {
                // Anything above 500, such as TRACE (600), goes to trace.
                target.trace(attributed, thrown);
            }
        } finally {
            // Setting FALSE restores the entry state, because this point is only reached when the
            // flag was FALSE on entry.
            FORWARDING.set(Boolean.FALSE);
        }
    }
}
