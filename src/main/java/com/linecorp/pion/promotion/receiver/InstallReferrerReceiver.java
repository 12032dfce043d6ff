/*
 * Handles the install referrer broadcast once per install. While PromotionCache still reports a
 * first launch, it turns the intent's "referrer" extra into a tracking deeplink and adds the
 * current time as an installReferrer query parameter. It then stores that link in PromotionCache
 * with a flag asking for an install log. Clearing the first-launch flag last makes every later
 * broadcast return at the top.
 */
package com.linecorp.pion.promotion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.linecorp.pion.promotion.marketing.MarketingManager;
import com.linecorp.pion.promotion.util.PromotionCache;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "PION_INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PromotionCache.getInstance().isFirstLaunch(context)) {
            Log.d(TAG, "InstallReferrerReceiver already used");
            return;
        }

        Log.d(TAG, "Start install referrer receiver");

        String referrerString = intent.getStringExtra("referrer");

        Uri deeplink;

        // A missing or empty extra gets the organic link built from an empty string. Any other
        // value is parsed as a URI and passed to MarketingManager, whose result becomes the link.
        if (referrerString == null || referrerString.isEmpty()) {
            // No tracking token exist
            deeplink = MarketingManager.getInstance().makeOrganicTrackingLink("");
        } else {
            Uri referrerUri = Uri.parse(referrerString);
            deeplink = MarketingManager.getInstance().validateTrackingDeeplink(referrerUri);
        }

        // Timezone offset is written with a colon, e.g. +09:00
        String installDate =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ") {
                    @Override
                    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
                        StringBuffer formatted = super.format(date, toAppendTo, pos);
                        // The Z pattern ends in an offset such as +0900, so inserting before the
                        // last two characters gives the colon form; the time uses the default time
                        // zone.
                        return formatted.insert(formatted.length() - 2, ':');
                    }
                }.format(new Date());

        Uri installReferrerDeeplink = deeplink.buildUpon()
                .appendQueryParameter("installReferrer", installDate)
                .build();

        Log.d(TAG, "install referrer deeplink : " + installReferrerDeeplink);

        PromotionCache.getInstance().setShouldSendInstallLog(context, true);
        PromotionCache.getInstance().setDeferredDeeplink(context, installReferrerDeeplink.toString());
        // The first-launch flag is cleared only after the link and log flag are stored.
        PromotionCache.getInstance().setFirstLaunch(context, false);
    }
}
