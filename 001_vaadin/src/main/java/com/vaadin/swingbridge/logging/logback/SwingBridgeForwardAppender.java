package com.vaadin.swingbridge.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.vaadin.swingbridge.logging.LogForwarder;

/**
 * Logback appender that forwards every event it receives to SLF4J through
 * {@link LogForwarder}, mapping Logback levels onto the forwarder's int
 * levels.
 */
public final class SwingBridgeForwardAppender
        extends AppenderBase<ILoggingEvent> {
    /**
     * Example: levelInt 35000, between WARN and ERROR, maps to 300 (warn). Anything below 10000,
     * including TRACE 5000, maps to 600 (trace).
     */
    private static int toIntLevel(int logbackLevelInt) {
        // Logback primitive ints: OFF=Integer.MAX_VALUE, ERROR=40000, WARN=30000,
        // INFO=20000, DEBUG=10000, TRACE=5000.
        if (logbackLevelInt >= 40_000) {
            return 200;
        }
        if (logbackLevelInt >= 30_000) {
            return 300;
        }
        if (logbackLevelInt >= 20_000) {
            return 400;
        }
        if (logbackLevelInt >= 10_000) {
            return 500;
        }
        return 600;
    }

    /**
     * Forwards an accepted Logback event through the shared SLF4J forwarder.
     *
     * @param event
     *            event supplied by Logback
     */
    @Override
    protected void append(ILoggingEvent event) {
        IThrowableProxy proxy = event.getThrowableProxy();
        // Only a ThrowableProxy wraps the live Throwable. Other proxy types forward no throwable,
        // so their stack trace is not passed on.
        Throwable thrown = proxy instanceof ThrowableProxy tp
                ? tp.getThrowable()
                : null;
        LogForwarder.forward(event.getLoggerName(),
                toIntLevel(event.getLevel().levelInt),
                event.getFormattedMessage(), thrown);
    }
}
