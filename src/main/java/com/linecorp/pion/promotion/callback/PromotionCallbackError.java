/*
 * Pairs each failure kind with a numeric code and a fixed message. The codes group by area: the
 * 1000s cover parameters, network, server and VIP selector, the 2000s cover trigger lookup and
 * storage, and the 3000s cover the promotion webview and its UI.
 */
package com.linecorp.pion.promotion.callback;

/**
 * The error codes and messages that callbacks and error reports carry.
 */
public enum PromotionCallbackError {
    STATUS_ERROR_INVALID_PARAMETERS(1001, "Invalid parameters."),
    STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION(1002, "Network connection is unavailable."),
    STATUS_ERROR_SERVER_FAILED(1003, "Server request failed."),
    STATUS_ERROR_VIP_LOAD_FAILED(1004, "VIP selector load failed."),
    STATUS_ERROR_TRIGGER_NOT_FOUND(2001, "Trigger not found."),
    STATUS_ERROR_DB_ACCESS_FAILED(2002, "Database access failed."),
    STATUS_ERROR_START_WEBVIEW_FAILED(3001, "Unable to start the promotion webview."),
    STATUS_ERROR_WEBVIEW_LOAD_FAILED(3002, "Promotion webview load failed."),
    STATUS_ERROR_UI_CONFIGURATION_FAILED(3003, "UI configuration failed.");

    /**
     * Read directly as public final fields, e.g. STATUS_ERROR_SERVER_FAILED.CODE is 1003, and
     * MESSAGE is its fixed text.
     */
    public final int CODE;
    public final String MESSAGE;

    PromotionCallbackError(int code, String message) {
        CODE = code;
        MESSAGE = message;
    }
}
