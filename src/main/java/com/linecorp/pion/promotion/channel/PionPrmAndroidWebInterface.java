package com.linecorp.pion.promotion.channel;

import android.app.Activity;

import org.json.JSONException;

/**
 * The object that the promotion page reaches as PIONPRM_ANDROID: it posts its messages as JSON.
 */
public abstract class PionPrmAndroidWebInterface {
    protected final Activity activity;

    public PionPrmAndroidWebInterface(Activity activity) {
        this.activity = activity;
    }

    public abstract void postMessage(String message) throws JSONException;
}
