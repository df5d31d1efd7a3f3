/*
 * Wraps a java.util.logging Logger named after the given class, mapping debug to FINE and warn to
 * WARNING; suppliers build messages only when that level is enabled.
 */
package com.vaadin.swingbridge.internal.graphics;

import java.util.function.Supplier;
import java.util.logging.Logger;

public class LogHelper {

    private final Logger logger;

    public LogHelper(Class<?> clazz) {
        logger = Logger.getLogger(clazz.getName());
    }

    public void debug(Supplier<String> msgSupplier) {
        logger.fine(msgSupplier);
    }

    public void warn(Supplier<String> msgSupplier) {
        logger.warning(msgSupplier);
    }
}
