package com.prirera.framework.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replacement of the maker's library class com.prirera.framework.log.LogHelper: only the members this service calls.
 */
public class LogHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

    public static void info(String msg) {
        LOGGER.info(msg);
    }

    /**
     * The message is a {@link String#format} pattern filled with the arguments.
     */
    public static void info(String format, Object... args) {
        LOGGER.info(String.format(format, args));
    }

    public static void error(String msg) {
        LOGGER.error(msg);
    }

    public static void error(String msg, String detail) {
        LOGGER.error("{}\n{}", msg, detail);
    }
}
