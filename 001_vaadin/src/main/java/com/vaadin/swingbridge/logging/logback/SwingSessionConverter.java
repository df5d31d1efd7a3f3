package com.vaadin.swingbridge.logging.logback;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;

/**
 * Logback converter that renders the swing run id from the event's MDC,
 * falling back to the run id bound to the current thread in
 * {@link TenantLogIds}.
 */
public final class SwingSessionConverter extends ClassicConverter {
    static final String MDC_KEY = "swingSession";
    static final String NO_SESSION = "-";

    /**
     * Formats the swing-session value for a Logback event. The event's MDC is
     * consulted first, then the current tenant run id.
     *
     * @param event
     *            event being converted
     * @return current swing run id, or {@code -} outside a swing session
     */
    @Override
    public String convert(ILoggingEvent event) {
        // The MDC map is the copy taken when the event was created, so it holds what
        // SwingSessionTurboFilter put for the emitting thread. The TenantLogIds fallback reads the
        // rendering thread instead.
        String value = event.getMDCPropertyMap() != null
                ? event.getMDCPropertyMap().get(MDC_KEY)
                : null;
        if (value == null) {
            value = TenantLogIds.currentRunId();
        }
        return value != null ? value : NO_SESSION;
    }
}
