/*
 * Stores values in a private SharedPreferences file through small get and put helpers, and keeps
 * session values such as phase, user key, orientation, tracking ids and error-report identity in
 * fields of the one instance. Per-phase keys append the phase, so each phase keeps its own
 * country, geo country, VIP region, promotion server and that server's time. Writes use apply,
 * which updates the in-memory preferences at once and saves to disk in the background.
 */
package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.data.DeviceUtil;
import com.linecorp.pion.promotion.network.model.NeloLog;

import java.util.Locale;

/**
 * What the module remembers. Values read and written with a Context are kept in preferences and
 * outlive the process; the others last as long as it does. Per-phase values are keyed by phase.
 */
public class PromotionCache {
    /**
     * The preferences file name; changing it would leave values stored under the old name unread.
     */
    private static final String PREFERENCES = "pion_promotion";
    private static final String OS_TYPE = "2";
    private static final String MARKET = "google";
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final PromotionCache INSTANCE = new PromotionCache();

    /**
     * This and the fields below are null until set.
     */
    private Promotion.Phase phase;
    private NeloLog neloLog;
    /**
     * Kept only in memory, unlike the user key hash, which is stored in preferences.
     */
    private String userKey;
    private Promotion.Orientation orientation;
    private String trackingId;
    private String trackingLinkId;

    public static PromotionCache getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key, String defaultValue) {
        // The default is returned only when the key is absent; a stored value wins even when it is
        // empty.
        return preferences(context).getString(key, defaultValue);
    }

    private static void put(Context context, String key, String value) {
        // apply returns before the disk write, but a following get already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    private static String perPhase(String key, Promotion.Phase phase) {
        // The phase's toString is appended: "vipRegion" with a null phase becomes
        // "vipRegion_null".
        return key + "_" + phase;
    }

    public String getAppId(Context context) {
        return get(context, "appId", "");
    }

    public void setAppId(Context context, String appId) {
        put(context, "appId", appId);
    }

    public void setAppVersion(Context context, String appVersion) {
        put(context, "appVersion", appVersion);
    }

    public String getUserKeyHash(Context context) {
        return get(context, "userKeyHash", "");
    }

    public void setUserKeyHash(Context context, String userKeyHash) {
        put(context, "userKeyHash", userKeyHash);
    }

    public String getAdId(Context context) {
        return get(context, "adId", "");
    }

    public void setAdid(Context context, String adId) {
        put(context, "adId", adId);
    }

    public String getLangCode(Context context) {
        // Without a stored code, the device locale's language, such as "en", is read afresh on
        // each call.
        return get(context, "langCode", Locale.getDefault().getLanguage());
    }

    public void setLangCode(Context context, String langCode) {
        put(context, "langCode", langCode);
    }

    public String getCountryCode(Context context, Promotion.Phase phase) {
        // The DeviceUtil fallback is computed on every call, before the lookup, even when a code
        // is stored.
        return get(context, perPhase("countryCode", phase), DeviceUtil.getInstance().getCountryCode(context));
    }

    public void setCountryCode(Context context, String countryCode, Promotion.Phase phase) {
        put(context, perPhase("countryCode", phase), countryCode);
    }

    public void setGeoCountryCode(Context context, String geoCountryCode, Promotion.Phase phase) {
        put(context, perPhase("geoCountryCode", phase), geoCountryCode);
    }

    public String getGeoCountryCode(Context context, Promotion.Phase phase) {
        return get(context, perPhase("geoCountryCode", phase), "");
    }

    public String getVipRegion(Context context, Promotion.Phase phase) {
        return get(context, perPhase("vipRegion", phase), "");
    }

    public void setVipRegion(Context context, String vipRegion, Promotion.Phase phase) {
        put(context, perPhase("vipRegion", phase), vipRegion);
    }

    public String getPromotionDomain(Context context, Promotion.Phase phase) {
        // The null default lets a caller tell a never-stored domain from a stored one.
        return get(context, perPhase("promotionDomain", phase), null);
    }

    public void setPromotionDomain(Context context, String promotionDomain, Promotion.Phase phase) {
        put(context, perPhase("promotionDomain", phase), promotionDomain);
    }

    /** The time of the VIP selector's last real answer of the phase, from which the cached answer expires. */
    public void setPromotionDomainTime(Context context, long time, Promotion.Phase phase) {
        preferences(context).edit().putLong(perPhase("promotionDomainTime", phase), time).apply();
    }

    public long getPromotionDomainTime(Context context, Promotion.Phase phase) {
        // 0 when nothing was stored for the phase.
        return preferences(context).getLong(perPhase("promotionDomainTime", phase), 0);
    }

    public boolean isFirstLaunch(Context context) {
        // True until setFirstLaunch stores false, so a fresh install counts as a first launch.
        return preferences(context).getBoolean("firstLaunch", true);
    }

    public void setFirstLaunch(Context context, boolean firstLaunch) {
        preferences(context).edit().putBoolean("firstLaunch", firstLaunch).apply();
    }

    public boolean shouldSendInstallLog(Context context) {
        // False until set, so no install log is flagged on a fresh install.
        return preferences(context).getBoolean("shouldSendInstallLog", false);
    }

    public void setShouldSendInstallLog(Context context, boolean shouldSendInstallLog) {
        preferences(context).edit().putBoolean("shouldSendInstallLog", shouldSendInstallLog).apply();
    }

    public String getDeferredDeeplink(Context context) {
        // Null when no deferred deeplink was stored.
        return get(context, "deferredDeeplink", null);
    }

    public void setDeferredDeeplink(Context context, String deferredDeeplink) {
        put(context, "deferredDeeplink", deferredDeeplink);
    }

    public String getDeviceModel(Context context) {
        return DeviceUtil.getInstance().getDeviceModel();
    }

    public String getOsType() {
        // Fixed values, neither stored nor settable.
        return OS_TYPE;
    }

    public String getMarket() {
        return MARKET;
    }

    public Promotion.Phase getPhase() {
        return phase;
    }

    public void setPhase(Promotion.Phase phase) {
        this.phase = phase;
    }

    public NeloLog getNeloLog() {
        return neloLog;
    }

    public void setNeloLog(NeloLog neloLog) {
        this.neloLog = neloLog;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Promotion.Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Promotion.Orientation orientation) {
        this.orientation = orientation;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingLinkId() {
        return trackingLinkId;
    }

    public void setTrackingLinkId(String trackingLinkId) {
        this.trackingLinkId = trackingLinkId;
    }
}
