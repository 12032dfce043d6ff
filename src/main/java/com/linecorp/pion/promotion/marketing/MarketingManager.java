package com.linecorp.pion.promotion.marketing;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.network.NetworkManager;
import com.linecorp.pion.promotion.network.model.NeloLog;
import com.linecorp.pion.promotion.util.PromotionCache;

import java.util.ArrayList;
import java.util.List;

import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_SERVER_FAILED;

/**
 * Tracking links and the install log. A tracking link carries a tracking id and a tracking link id;
 * once the server has acknowledged it, the next trigger request carries both. Links that come
 * before initialize wait for it, and so does the install log.
 */
public class MarketingManager {
    private static final String TAG = "PION_Marketing";
    private static final String TRACKING_LINK = "pionprm://tracking";
    private static final String TRACKING_ID = "trackingId";
    private static final String TRACKING_LINK_ID = "trackingLinkId";
    private static final MarketingManager INSTANCE = new MarketingManager();

    private final List<Uri> pendingLinks = new ArrayList<>();
    private Promotion.Phase phase;
    private PromotionCache cache;
    private NeloLog neloLog;

    public static MarketingManager getInstance() {
        return INSTANCE;
    }

    /** Called once initialize has succeeded: sends what waited for it. */
    public void initialize(final Context context, Promotion.Phase phase, final PromotionCache cache, NeloLog neloLog) {
        List<Uri> links;
        synchronized (this) {
            this.phase = phase;
            this.cache = cache;
            this.neloLog = neloLog;
            links = new ArrayList<>(pendingLinks);
            pendingLinks.clear();
        }
        if (cache.shouldSendInstallLog(context)) {
            NetworkManager.getInstance().sendInstallLog(context, phase, cache, cache.getDeferredDeeplink(context), new Listener(context, "install log") {
                @Override
                public void onResult(String result) {
                    cache.setShouldSendInstallLog(context, false);
                }
            });
        }
        for (Uri link : links) {
            sendTrackingLinkAck(context, link);
        }
    }

    public void sendTrackingLinkAck(Context context, Uri link) {
        synchronized (this) {
            if (cache == null) {
                Log.d(TAG, "Not initialized; tracking link kept: " + link);
                pendingLinks.add(link);
                return;
            }
        }
        Uri trackingLink = validateTrackingDeeplink(link);
        final String trackingId = trackingLink.getQueryParameter(TRACKING_ID);
        final String trackingLinkId = trackingLink.getQueryParameter(TRACKING_LINK_ID);
        if (TextUtils.isEmpty(trackingId)) {
            Log.d(TAG, "No tracking id in " + link);
            return;
        }
        NetworkManager.getInstance().sendTrackingLinkAck(context, phase, cache, trackingId, trackingLinkId, new Listener(context, "tracking link ack") {
            @Override
            public void onResult(String result) {
                cache.setTrackingId(trackingId);
                cache.setTrackingLinkId(trackingLinkId);
            }
        });
    }

    /** The tracking link of an install that no tracking link brought. */
    public Uri makeOrganicTrackingLink(String trackingToken) {
        return Uri.parse(TRACKING_LINK).buildUpon()
                .appendQueryParameter("organic", "true")
                .appendQueryParameter("trackingToken", trackingToken)
                .build();
    }

    /**
     * The tracking link that a deeplink or an install referrer (a bare query string) carries, or
     * the organic link when it carries no tracking id.
     */
    public Uri validateTrackingDeeplink(Uri link) {
        Uri query = link.isHierarchical() && link.getQuery() != null ? link : Uri.parse("?" + link);
        String trackingId = query.getQueryParameter(TRACKING_ID);
        if (TextUtils.isEmpty(trackingId)) {
            return makeOrganicTrackingLink("");
        }
        String trackingLinkId = query.getQueryParameter(TRACKING_LINK_ID);
        return Uri.parse(TRACKING_LINK).buildUpon()
                .appendQueryParameter(TRACKING_ID, trackingId)
                .appendQueryParameter(TRACKING_LINK_ID, trackingLinkId == null ? "" : trackingLinkId)
                .build();
    }

    /** Reports a failed send to the log server. */
    private abstract class Listener implements NetworkManager.OnNetworkResultListener<String> {
        private final Context context;
        private final String what;

        Listener(Context context, String what) {
            this.context = context;
            this.what = what;
        }

        @Override
        public void onFail(Exception e) {
            NetworkManager.getInstance().sendNeloLog(context, phase, neloLog, NeloLog.Level.ERROR.toString(),
                    STATUS_ERROR_SERVER_FAILED.CODE, STATUS_ERROR_SERVER_FAILED.MESSAGE + " ( " + what + " : " + e + " )", null);
        }
    }
}
