package com.linecorp.pion.promotion.callback;

/**
 * What the caller of initialize or triggerChannel hears back.
 */
public interface PromotionCallback {
    enum Event {
        ON_INITIALIZE_SUCCESS,
        ON_INITIALIZE_ERROR,
        ON_WEBVIEW_SHOWN,
        ON_WEBVIEW_DISMISSED,
        ON_WEBVIEW_ERROR,
        ON_TRIGGER_SUCCESS,
        ON_TRIGGER_ERROR
    }
}
