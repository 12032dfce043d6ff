/*
 * Stand-in for the push library's base service. The library's own delivery from the push server is
 * not rebuilt: each intent that starts the service is turned into one of the four callbacks, by its
 * action and the extras named below.
 */
package com.navercorp.npush;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class FcmBaseIntentService extends IntentService {
    public static final String ACTION_MESSAGE = "com.navercorp.npush.MESSAGE";
    public static final String ACTION_REGISTERED = "com.navercorp.npush.REGISTERED";
    public static final String ACTION_UNREGISTERED = "com.navercorp.npush.UNREGISTERED";
    public static final String ACTION_ERROR = "com.navercorp.npush.ERROR";
    /** Message extras: the payload string; the "fcm_bundle" bundle travels beside it. */
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_REGISTRATION_ID = "registrationId";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
    public static final String EXTRA_ERROR_TYPE = "errorType";

    public FcmBaseIntentService() {
        super("FcmBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_MESSAGE:
                onMessage(this, intent, intent.getStringExtra(EXTRA_PAYLOAD));
                break;
            case ACTION_REGISTERED:
                onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
                break;
            case ACTION_UNREGISTERED:
                onUnregistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
                break;
            case ACTION_ERROR:
                onError(this, intent.getStringExtra(EXTRA_ERROR_MESSAGE), intent.getIntExtra(EXTRA_ERROR_TYPE, 0));
                break;
        }
    }

    public abstract void onRegistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorMessage, int errorType);

    protected abstract void onMessage(Context context, Intent intent, String payload);

    protected abstract void onUnregistered(Context context, String registrationId);
}
