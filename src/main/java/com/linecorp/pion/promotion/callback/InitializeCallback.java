/*
 * Tells the caller whether initialize succeeded, or gives its error code and message.
 */
package com.linecorp.pion.promotion.callback;

public interface InitializeCallback extends PromotionCallback {
    void onInitializeSuccess();

    void onInitializeError(int code, String message);
}
