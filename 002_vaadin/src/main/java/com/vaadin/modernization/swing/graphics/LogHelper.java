package com.vaadin.modernization.swing.graphics;

import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Helper class to encapsulate the logging mechanism to be used.
 */
public class LogHelper {

    private final Logger logger;

    public LogHelper(Class<?> clazz) {
        logger = Logger.getLogger(clazz.getName());
    }

    /**
     * The supplier is evaluated only when FINE is enabled for this logger.
     */
    public void debug(Supplier<String> msgSupplier) {
        logger.fine(msgSupplier);
    }
}
