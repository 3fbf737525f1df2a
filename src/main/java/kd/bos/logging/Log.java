/*
 * Wraps an slf4j Logger and passes each call straight through: debug and info take {} formats,
 * warn a plain message.
 */
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * A logger over slf4j; formats take {} placeholders.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String message) {
        logger.warn(message);
    }
}
