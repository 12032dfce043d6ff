/*
 * Wraps a failed database operation and keeps the SQLite error as its cause.
 */
package com.linecorp.pion.promotion.exception;

public class DBException extends Exception {
    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
