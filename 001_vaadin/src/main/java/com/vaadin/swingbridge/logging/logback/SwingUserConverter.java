package com.vaadin.swingbridge.logging.logback;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;

/**
 * Logback converter that renders the swing user principal from the event's
 * MDC, falling back to the thread-bound {@link TenantLogIds} user principal.
 * It stays {@code -} when the user-in-log flag is off.
 */
public final class SwingUserConverter extends ClassicConverter {
    static final String MDC_KEY = "swingUser";
    static final String NO_USER = "-";

    /**
     * Formats the swing-user value for a Logback event. The event's MDC is
     * consulted first, then the current user principal.
     *
     * @param event
     *            event being converted
     * @return current swing user principal, or {@code -} when disabled or
     *         outside a swing user context
     */
    @Override
    public String convert(ILoggingEvent event) {
        // The flag is checked first, so a user already in the event's MDC renders as "-" once user
        // logging is off.
        if (!TenantLogIds.userInLogsEnabled()) {
            return NO_USER;
        }
        // The event's MDC copy comes first. The thread-bound principal only fills in when the MDC
        // has no user.
        String value = event.getMDCPropertyMap() != null
                ? event.getMDCPropertyMap().get(MDC_KEY)
                : null;
        if (value == null) {
            value = TenantLogIds.currentUserPrincipal();
        }
        return value != null ? value : NO_USER;
    }
}
