package com.vaadin.swingbridge.logging.log4j2;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * Resolves {@code %swingSession} in Log4j2 pattern layouts from the event's
 * context data, falling back to the thread-bound {@link TenantLogIds} run id.
 */
@Plugin(name = "SwingSessionConverter", category = "Converter")
@ConverterKeys("swingSession")
public final class SwingSessionConverter extends LogEventPatternConverter {
    static final String CONTEXT_KEY = "swingSession";
    static final String NO_SESSION = "-";

    private SwingSessionConverter() {
        super("SwingSession", CONTEXT_KEY);
    }

    /**
     * Creates the Log4j2 pattern converter.
     *
     * @param options
     *            converter options supplied by the pattern layout; currently
     *            unused
     * @return converter instance for the {@code swingSession} key
     */
    public static SwingSessionConverter newInstance(String[] options) {
        return new SwingSessionConverter();
    }

    /**
     * Appends the current swing run id, falling back to a no-session marker
     * when the log line was emitted outside a swing tenant run.
     *
     * @param event
     *            log event being rendered; its context data is used first
     * @param toAppendTo
     *            builder receiving the rendered value
     */
    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        // Context data is captured when the event is created, so it carries the emitting thread's
        // run id even when rendering happens later on another thread. The thread-local lookup only
        // covers events without that entry. The cast assumes the value under this key is a String.
        String value = event.getContextData() != null
                ? (String) event.getContextData().getValue(CONTEXT_KEY)
                : null;
        if (value == null) {
            value = TenantLogIds.currentRunId();
        }
        // Renders "-" when neither the context data nor the current thread has a run id.
        toAppendTo.append(value != null ? value : NO_SESSION);
    }
}
