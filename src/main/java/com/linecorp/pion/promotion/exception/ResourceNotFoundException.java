/*
 * Signals that a server answered a request with HTTP 404.
 */
package com.linecorp.pion.promotion.exception;

public class ResourceNotFoundException extends Exception {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
