package com.vaadin.swingbridge.logging.log4j2;

import com.vaadin.swingbridge.logging.LogForwarder;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Log4j2 appender that forwards every event it receives to SLF4J through
 * {@link LogForwarder}.
 */
@Plugin(name = "SwingBridgeForward", category = "Core", elementType = "appender", printObject = true)
public final class SwingBridgeForwardAppender extends AbstractAppender {

    private SwingBridgeForwardAppender(String name, Filter filter) {
        // ignoreExceptions=true: a forwarder failure must not tear down the
        // host backend pipeline.
        super(name, filter, null, true, Property.EMPTY_ARRAY);
    }

    /**
     * Creates the plugin from Log4j2 configuration.
     *
     * @param name
     *            configured appender name; defaults to
     *            {@code SwingBridgeForward}
     * @param filter
     *            optional filter configured on the appender
     * @return appender instance
     */
    @PluginFactory
    public static SwingBridgeForwardAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginElement("Filter") Filter filter) {
        // A null name attribute falls back to the plugin name.
        return new SwingBridgeForwardAppender(name != null ? name : "SwingBridgeForward", filter);
    }

    /**
     * Forwards an already-filtered Log4j2 event through the shared SLF4J
     * forwarder.
     *
     * @param event
     *            event supplied by Log4j2
     */
    @Override
    public void append(LogEvent event) {
        // getStandardLevel() maps a custom level onto the nearest standard one, so LogForwarder
        // gets a standard intLevel such as 400 for INFO. The message is formatted with its
        // parameters before forwarding. A null message becomes an empty string.
        LogForwarder.forward(event.getLoggerName(),
                event.getLevel().getStandardLevel().intLevel(),
                event.getMessage() != null ? event.getMessage().getFormattedMessage() : "",
                event.getThrown());
    }
}
