/*
 * Reads device facts from the platform on every call: the model name, the network's mobile country
 * code, the locale's country, the screen size in pixels and the display density. Nothing is
 * cached, so each value reflects the moment of the call.
 */
package com.linecorp.pion.promotion.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * What the promotion server is told about the device.
 */
public class DeviceUtil {
    private static final DeviceUtil INSTANCE = new DeviceUtil();

    public static DeviceUtil getInstance() {
        return INSTANCE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /** The mobile country code of the network the device is on, or empty without one. */
    public String getMc(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony == null ? null : telephony.getNetworkOperator();
        // The network operator string begins with the three-digit country code, so "310260" gives
        // "310". A missing or shorter string gives empty.
        return operator == null || operator.length() < 3 ? "" : operator.substring(0, 3);
    }

    public String getCountryCode(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public Point getScreenPixels() {
        // Resources.getSystem gives the whole display's metrics, not those of any activity window.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public Float getScale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
