/*
 * Builds form-encoded POST requests for the VIP selector, the promotion domain and the log server,
 * starting each one on a new thread. Parameters come either from the fixed user fields (appId,
 * userKey, advertisingId) or from a request model's non-null instance fields read by reflection.
 * post sends the request, parses the body with a parser chosen per call, and hands the result or
 * the failure to the listener through the main looper. The VIP and log server URL comes from an
 * app string resource and is kept for later calls that lack a context. The promotion domain is
 * looked up in PromotionCache per phase when each call is made.
 */
package com.linecorp.pion.promotion.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.R;
import com.linecorp.pion.promotion.exception.ResourceNotFoundException;
import com.linecorp.pion.promotion.exception.ServerResponseErrorException;
import com.linecorp.pion.promotion.network.model.InspectResponse;
import com.linecorp.pion.promotion.network.model.NeloLog;
import com.linecorp.pion.promotion.network.model.TriggerReq;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;
import com.linecorp.pion.promotion.network.model.WebViewReq;
import com.linecorp.pion.promotion.util.PromotionCache;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to the VIP selector, the promotion server and the log server. Each request runs off the
 * main thread; its result is handed to the listener on the main thread.
 */
public class NetworkManager {
    private static final String TAG = "PION_Network";
    /**
     * The connect and read timeouts apply separately, ten seconds each.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private static final NetworkManager INSTANCE = new NetworkManager();

    /** The VIP selector and log server from the app's setting, kept for calls without a context. */
    private volatile String serverUrl;

    /**
     * For each request with a listener, exactly one of these two methods runs, and it runs on the
     * main thread.
     */
    public interface OnNetworkResultListener<T> {
        void onResult(T result);

        void onFail(Exception e);
    }

    /**
     * post turns a JSONException thrown here into a ServerResponseErrorException.
     */
    private interface Parser<T> {
        T parse(String body) throws JSONException;
    }

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /** A real answer stamps the time of the phase's cached VIP answer; a start on the cached answer keeps that stamp. */
    public void getVipDomain(final Context context, final Promotion.Phase phase, VipSelectorParameter parameter, OnNetworkResultListener<VipSelectorMsg> listener) {
        // The model's non-null fields go first, then phase; a null phase is sent as the text
        // "null".
        Map<String, String> params = fields(parameter);
        params.put("phase", String.valueOf(phase));
        // The stamp is written on the worker thread inside the parser. So a body that fails to
        // parse stamps nothing, and the stamp is written before the listener runs.
        post(serverUrl(context) + "/vip", params, body -> {
            VipSelectorMsg answer = VipSelectorMsg.fromJson(body);
            PromotionCache.getInstance().setPromotionDomainTime(context, System.currentTimeMillis(), phase);
            return answer;
        }, listener);
    }

    public void inspectTrigger(Context context, Promotion.Phase phase, TriggerReq triggerReq, OnNetworkResultListener<InspectResponse> listener) {
        // The promotion domain is resolved now, on the caller's thread, before the worker thread
        // starts.
        post(promotionDomain(context, phase) + "/inspect", fields(triggerReq), InspectResponse::fromJson, listener);
    }

    public void sendTrackingToken(Context context, Promotion.Phase phase, PromotionCache cache, String token, OnNetworkResultListener<String> listener) {
        Map<String, String> params = user(context, cache);
        params.put("token", token);
        // The raw body is handed back as the result without parsing.
        post(promotionDomain(context, phase) + "/token", params, body -> body, listener);
    }

    public void sendTrackingLinkAck(Context context, Promotion.Phase phase, PromotionCache cache, String trackingId, String trackingLinkId, OnNetworkResultListener<String> listener) {
        Map<String, String> params = user(context, cache);
        params.put("trackingId", trackingId);
        params.put("trackingLinkId", trackingLinkId);
        // A null trackingLinkId is still put in the map, and query then sends it as the text
        // "null". The same happens to a null deeplink below.
        post(promotionDomain(context, phase) + "/ack", params, body -> body, listener);
    }

    public void sendInstallLog(Context context, Promotion.Phase phase, PromotionCache cache, String deeplink, OnNetworkResultListener<String> listener) {
        Map<String, String> params = user(context, cache);
        params.put("deeplink", deeplink);
        post(promotionDomain(context, phase) + "/install", params, body -> body, listener);
    }

    /**
     * Sends an error report. Reports may come before initialize, without a phase, user or context.
     */
    public void sendNeloLog(Context context, Promotion.Phase phase, NeloLog neloLog, String level, int code, String message, OnNetworkResultListener<String> listener) {
        // A null context reuses the URL kept from an earlier call. If no call with a context has
        // run yet, the report is only logged locally.
        String url = serverUrl(context);
        if (url == null) {
            Log.e(TAG, "No log server known yet; not sent: " + code + " " + message);
            return;
        }
        // Without a NeloLog, only phase, level, code and message are sent.
        Map<String, String> params = neloLog == null ? new LinkedHashMap<String, String>() : fields(neloLog);
        params.put("phase", String.valueOf(phase));
        params.put("level", level);
        params.put("code", String.valueOf(code));
        params.put("message", message);
        post(url + "/nelo", params, body -> body, listener);
    }

    public String getWebViewUrl(Context context, Promotion.Phase phase, WebViewReq webViewReq) {
        // The parameters use the same encoding as POST bodies, appended here as the URL's query
        // string.
        return promotionDomain(context, phase) + "/webview?" + query(fields(webViewReq));
    }

    private String serverUrl(Context context) {
        // Each call with a context rereads the resource and overwrites the kept URL.
        if (context != null) {
            serverUrl = context.getString(R.string.pion_vip_selector_url);
        }
        return serverUrl;
    }

    private static String promotionDomain(Context context, Promotion.Phase phase) {
        return PromotionCache.getInstance().getPromotionDomain(context, phase);
    }

    private static Map<String, String> user(Context context, PromotionCache cache) {
        Map<String, String> params = new LinkedHashMap<>();
        // Insertion order is kept, so the body lists appId, userKey and advertisingId before any
        // parameters added by the caller.
        params.put("appId", cache.getAppId(context));
        params.put("userKey", cache.getUserKey());
        params.put("advertisingId", cache.getAdId(context));
        return params;
    }

    /** A request model's fields that are set, by name. */
    private static Map<String, String> fields(Object model) {
        Map<String, String> params = new LinkedHashMap<>();
        // getDeclaredFields covers only the model's own class, not inherited fields, and the order
        // of the fields it returns is not guaranteed.
        for (Field field : model.getClass().getDeclaredFields()) {
            // Constants are skipped, and so are synthetic fields such as the outer-instance
            // reference of an inner class.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object value = field.get(model);
                if (value != null) {
                    // Each value goes through String.valueOf, e.g. an Integer 3 becomes "3" and a
                    // Boolean becomes "true" or "false".
                    params.put(field.getName(), String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, "unreadable field " + field.getName(), e);
            }
        }
        return params;
    }

    private static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder applies form encoding, so a key msg with value a b&c becomes
                // msg=a+b%26c. A null value becomes "null" before encoding.
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    private static <T> void post(final String url, final Map<String, String> params, final Parser<T> parser, final OnNetworkResultListener<T> listener) {
        // Each request gets a fresh thread, and nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception failure = null;
                try {
                    // Building the body, the network call and the parse all run here on the worker
                    // thread.
                    result = parser.parse(request(url, query(params)));
                } catch (JSONException e) {
                    // Only JSONException is rewrapped. IOException, ResourceNotFoundException and
                    // other exceptions reach the listener as they are.
                    failure = new ServerResponseErrorException(url + " gave an unreadable answer", e);
                } catch (Exception e) {
                    failure = e;
                }
                if (failure != null) {
                    Log.e(TAG, "request failed: " + url + " : " + failure);
                }
                // With no listener, which sendNeloLog allows, the result is dropped and a failure
                // is only logged.
                if (listener != null) {
                    deliver(listener, result, failure);
                }
            }
        }).start();
    }

    private static <T> void deliver(final OnNetworkResultListener<T> listener, final T result, final Exception failure) {
        // Because delivery goes through the main looper, listeners may touch UI, and they always
        // run after post has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    listener.onFail(failure);
                } else {
                    listener.onResult(result);
                }
            }
        });
    }

    private static String request(String url, String body) throws IOException, ResourceNotFoundException, ServerResponseErrorException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is form-encoded, matching what query produces.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // A 404 is told apart as ResourceNotFoundException. Any other status of 300 or above,
            // e.g. 500, becomes ServerResponseErrorException.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ResourceNotFoundException(url + " answered " + status);
            }
            if (status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new ServerResponseErrorException(url + " answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The answer is read 4 KB at a time until the end of the stream and then decoded
                // as UTF-8 in one piece, so multi-byte characters split across reads stay intact.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } finally {
            // disconnect runs on every path, including when an exception is thrown.
            connection.disconnect();
        }
    }
}
