/*
 * Signals a configuration failure and keeps the underlying cause.
 */
package com.linecorp.pion.promotion.exception;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
