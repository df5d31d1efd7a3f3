package com.vaadin.swingbridge.logging.log4j2;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * Resolves {@code %swingUser} in Log4j2 pattern layouts from the event's
 * context data, falling back to the thread-bound {@link TenantLogIds} user
 * principal. It renders {@code -} when user-in-log decoration is disabled.
 */
@Plugin(name = "SwingUserConverter", category = "Converter")
@ConverterKeys("swingUser")
public final class SwingUserConverter extends LogEventPatternConverter {
    static final String CONTEXT_KEY = "swingUser";
    static final String NO_USER = "-";

    private SwingUserConverter() {
        super("SwingUser", CONTEXT_KEY);
    }

    /**
     * Creates the Log4j2 pattern converter.
     *
     * @param options
     *            converter options supplied by the pattern layout; currently
     *            unused
     * @return converter instance for the {@code swingUser} key
     */
    public static SwingUserConverter newInstance(String[] options) {
        return new SwingUserConverter();
    }

    /**
     * Appends the current swing user principal, falling back to a no-user
     * marker when user-in-log decoration is disabled or no user is known.
     *
     * @param event
     *            log event being rendered; its context data is used first
     * @param toAppendTo
     *            builder receiving the rendered value
     */
    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        // The flag is read at render time and before the context data. A user captured while the
        // flag was on still renders as "-" once it is off.
        if (!TenantLogIds.userInLogsEnabled()) {
            toAppendTo.append(NO_USER);
            return;
        }
        // Context data is captured at event creation and takes precedence over the rendering
        // thread's principal. The cast assumes the stored value is a String.
        String value = event.getContextData() != null
                ? (String) event.getContextData().getValue(CONTEXT_KEY)
                : null;
        if (value == null) {
            value = TenantLogIds.currentUserPrincipal();
        }
        // Renders "-" when neither source has a principal.
        toAppendTo.append(value != null ? value : NO_USER);
    }
}
