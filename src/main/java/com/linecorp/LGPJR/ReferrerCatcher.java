/*
 * Forwards one broadcast to two library receivers, then reports any data URI on the intent as a
 * tracking deep link. Both receivers are created fresh for each broadcast and run synchronously in
 * order on the same context and intent, before the deep-link report.
 */
package com.linecorp.LGPJR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.receiver.InstallReferrerReceiver;
import com.linecorp.trident.interop.growthy.TridentGrowthyInstallListener;

public class ReferrerCatcher extends BroadcastReceiver {

  static public final String TAG = ReferrerCatcher.class.getCanonicalName();

  @Override
  public void onReceive(Context context, Intent intent) {

    new TridentGrowthyInstallListener().onReceive(context, intent);
    new InstallReferrerReceiver().onReceive(context, intent);

    Uri uri = intent.getData();
    // Only intents that carry a data URI lead to the deep-link report; others stop after the two
    // delegates.
    if (uri != null) {
      Log.d(TAG, "sendTrackingDeeplink " + uri);
      PromotionManager.sharedInstance().sendTrackingDeeplink(context, uri);
    }
  }
}
