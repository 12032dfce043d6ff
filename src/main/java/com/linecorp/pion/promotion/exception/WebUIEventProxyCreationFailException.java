/*
 * Signals that a web UI event handler could not be built by reflection.
 */
package com.linecorp.pion.promotion.exception;

public class WebUIEventProxyCreationFailException extends Exception {
    public WebUIEventProxyCreationFailException(String message, Throwable cause) {
        super(message, cause);
    }
}
