/*
 * Tells a trigger's caller its result message or its error code and message.
 */
package com.linecorp.pion.promotion.callback;

public interface TriggerCallback extends PromotionCallback {
    void onTriggerMessage(int code, String message);

    void onTriggerError(int code, String message);
}
