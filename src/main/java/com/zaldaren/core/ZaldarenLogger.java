package com.zaldaren.core;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Custom logger wrapper that prevents accidental logging of sensitive information.
 */
public class ZaldarenLogger {

    private final Logger logger;
    private final String prefix = "[Zaldaren] ";

    public ZaldarenLogger(JavaPlugin plugin) {
        this.logger = plugin.getLogger();
    }

    /**
     * Log an info message.
     *
     * @param message The message to log
     */
    public void info(String message) {
        logger.info(sanitize(message));
    }

    /**
     * Log a warning message.
     *
     * @param message The warning message
     */
    public void warn(String message) {
        logger.warning(sanitize(message));
    }

    /**
     * Log a severe error message.
     *
     * @param message The error message
     */
    public void severe(String message) {
        logger.severe(sanitize(message));
    }

    /**
     * Log a debug message at FINE level.
     *
     * @param message The debug message
     */
    public void debug(String message) {
        // FINE messages appear only if the logger level allows FINE. The java.util.logging default
        // of INFO hides them.
        logger.log(Level.FINE, sanitize(message));
    }

    /**
     * Log an exception.
     *
     * @param message Message to accompany the exception
     * @param throwable The exception
     */
    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, sanitize(message), throwable);
    }

    /**
     * Sanitize a message to remove sensitive information.
     * Masks API keys and tokens.
     *
     * @param message The message to sanitize
     * @return Sanitized message
     */
    private String sanitize(String message) {
        if (message == null) {
            // A null message is logged as an empty line rather than the text "null".
            return "";
        }

        // The patterns run in order. "sk-" keys need at least 32 letters or digits after the
        // prefix. For Bearer tokens, the word "Bearer" is kept and the token with any trailing '='
        // is replaced. Dot-separated tokens are masked only at lengths of exactly 24, 6 and 27.
        String sanitized = message;

        // Remove API keys (sk-...)
        sanitized = sanitized.replaceAll("sk-[a-zA-Z0-9]{32,}", "sk-***REDACTED***");

        // Remove Bearer tokens
        sanitized = sanitized.replaceAll("Bearer [a-zA-Z0-9-._~+/]+=*", "Bearer ***REDACTED***");

        // Remove Discord tokens (three dot-separated segments)
        sanitized = sanitized.replaceAll("[A-Za-z0-9_-]{24}\\.[A-Za-z0-9_-]{6}\\.[A-Za-z0-9_-]{27}", "***DISCORD_TOKEN***");

        return sanitized;
    }
}
