/*
 * Signals a server answer that has an error status or cannot be parsed; the form with a cause
 * wraps the parse failure.
 */
package com.linecorp.pion.promotion.exception;

public class ServerResponseErrorException extends Exception {
    public ServerResponseErrorException(String message) {
        super(message);
    }

    public ServerResponseErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
