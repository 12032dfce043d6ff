package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Asks the ad service for the advertising id off the main thread and hands it over on the main
 * thread: an empty id when the service can't give one.
 */
public class PromotionAdvertisingId {
    public interface OnAdInfoListener<T> {
        void onResult(T result);
    }

    public static void getASIdentifierAsyc(final Context context, final OnAdInfoListener<String> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Log.w("PION_AdId", "advertising id unavailable: " + e);
                }
                final String adid = id;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(adid);
                    }
                });
            }
        }).start();
    }
}
