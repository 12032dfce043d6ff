/*
 * Stand-in for the analytics SDK's install receiver, which is not rebuilt: it logs the install
 * broadcast that it is handed.
 */
package com.linecorp.trident.interop.growthy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TridentGrowthyInstallListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TridentGrowthy", "install broadcast " + intent + " referrer=" + intent.getStringExtra("referrer"));
    }
}
