/*
 * Wraps one java.util.logging Logger named after the caller's class and forwards each call to the
 * matching level. debugEnabled lets callers skip building FINE messages that the logger would drop
 * anyway.
 */
package com.fenvetro.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The project's logging facade over java.util.logging; debug maps to FINE, warn to WARNING and
 * error to SEVERE.
 */
public class Logging {

    private final Logger logger;

    private Logging(Logger logger) {
        this.logger = logger;
    }

    /**
     * Makes a new wrapper on each call, but Logger.getLogger hands back the same named logger for
     * the same class name, so every wrapper for one class shares its level and handlers.
     */
    public static Logging getLogging(Class<?> clazz) {
        return new Logging(Logger.getLogger(clazz.getName()));
    }

    public boolean debugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable error) {
        logger.log(Level.WARNING, message, error);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
