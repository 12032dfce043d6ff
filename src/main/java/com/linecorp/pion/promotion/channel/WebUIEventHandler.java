package com.linecorp.pion.promotion.channel;

import android.app.Dialog;
import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Shows the promotion page's dialogs in the app's own look. A handler that gives no dialog leaves
 * it to the built-in one.
 */
public interface WebUIEventHandler {
    Dialog dialogAlert(Context context, String message, String code, JsResult result);

    Dialog dialogConfirm(Context context, String message, String code, JsResult result);

    Dialog dialogPrompt(Context context, String message, String code, JsPromptResult result);
}
