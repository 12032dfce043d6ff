/*
 * Runs the client side of the promotion SDK as one process-wide instance: initialization, trigger
 * inspection, launching the promotion web view, and sending tracking tokens. initialize posts
 * initializeInternal to the main thread. initializeInternal validates the arguments, clears stored
 * web view rows when the user key hash or app id has changed, waits for the advertising id, and
 * then resolves VIP selector data from the network or from the cache. A shared listener stores
 * that data, sets isInitialized, sends queued tracking tokens and reports to the saved
 * InitializeCallback. triggerChannel and sendTrackingToken do nothing useful until isInitialized
 * is true. triggerChannel sends an inspect request, filters the returned templates against
 * per-trigger database rows, and queues one web view launch per "webview" template under a key
 * registered with TriggerCallbackManager.
 */
package com.linecorp.pion.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.PromotionCallback;
import com.linecorp.pion.promotion.callback.TriggerCallback;
import com.linecorp.pion.promotion.callback.TriggerCallbackManager;
import com.linecorp.pion.promotion.channel.PromotionWebView;
import com.linecorp.pion.promotion.channel.WebUIEventHandler;
import com.linecorp.pion.promotion.data.ActivityRunnableHolder;
import com.linecorp.pion.promotion.data.DeviceUtil;
import com.linecorp.pion.promotion.database.DBManager;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.exception.ResourceNotFoundException;
import com.linecorp.pion.promotion.exception.ServerResponseErrorException;
import com.linecorp.pion.promotion.marketing.MarketingManager;
import com.linecorp.pion.promotion.model.PendingDeeplink;
import com.linecorp.pion.promotion.model.PromotionTrigger;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.network.NetworkManager;
import com.linecorp.pion.promotion.network.model.ConfigMsg;
import com.linecorp.pion.promotion.network.model.InspectResponse;
import com.linecorp.pion.promotion.network.model.NeloLog;
import com.linecorp.pion.promotion.network.model.TriggerReq;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;
import com.linecorp.pion.promotion.network.model.WebViewReq;
import com.linecorp.pion.promotion.util.Encoder;
import com.linecorp.pion.promotion.util.LayoutConfigurationManager;
import com.linecorp.pion.promotion.util.PionPRWebUIEventHandlerManager;
import com.linecorp.pion.promotion.util.PromotionAdvertisingId;
import com.linecorp.pion.promotion.util.PromotionCache;
import com.linecorp.pion.promotion.util.PromotionVipSelector;
import com.linecorp.pion.promotion.util.TimeCheck;
import com.linecorp.pion.promotion.util.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_DB_ACCESS_FAILED;
import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS;
import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_SERVER_FAILED;
import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_START_WEBVIEW_FAILED;
import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_TRIGGER_NOT_FOUND;
import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_UI_CONFIGURATION_FAILED;
import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION;
import static com.linecorp.pion.promotion.callback.PromotionCallbackError.STATUS_ERROR_VIP_LOAD_FAILED;

public class PromotionManager {

    private final String TAG = "PION_Manager";

    private static volatile PromotionManager mManager;
    /**
     * Assigned in initializeInternal; triggerChannel and sendTrackingToken read it only after the
     * isInitialized check has passed.
     */
    private PromotionCache mCache;
    /**
     * Holds the callback of the initialize call that passed the in-progress check; both branches
     * of the VIP listener report to it.
     */
    private InitializeCallback mCallback;
    /**
     * Maps a token to true while its send is in flight, or false while it has not been attempted;
     * an entry is removed only when a send succeeds.
     */
    private static Map<String, Boolean> pendingTrackingToken = new HashMap<>();
    private static Map<String, PendingDeeplink> pendingDeeplink = new HashMap<>();
    private DBManager mDBManager;
    /**
     * True from the moment a sequence passes validation until the VIP listener's onResult or
     * onFail clears it.
     */
    private volatile AtomicBoolean isInitializing = new AtomicBoolean(false);
    /**
     * Set to true only by the VIP listener's onResult and back to false by onFail; it gates
     * triggerChannel and sendTrackingToken.
     */
    private volatile AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Stays null until initializeInternal runs, so error reports sent earlier, for example from
     * registerUIConfiguration, carry a null phase.
     */
    private Promotion.Phase mPhase;

    /**
     * Log template rebuilt on every initialize; the user key is added only after validation; every
     * error report passes it along.
     */
    private NeloLog mNeloLog;
    /**
     * Built during initialize and reused by triggerChannel for the background refresh of the
     * promotion domain.
     */
    private VipSelectorParameter mVipSelectorParameter;

    // 인스턴스를 가져오기 위한 메서드
    public static PromotionManager sharedInstance() {
        // The JVM creates the holder's static field once, when InstanceHolder is first loaded,
        // with thread-safe class initialization.
        return PromotionManager.InstanceHolder.INSTANCE;
    }

    // 초기화 시퀀스 이후 함수 콜백
    public void doCallback(PromotionCallback.Event event, PromotionCallback callback, int errorCode, String message) {
        // With a null callback every event is silently dropped, so callers may pass null to ignore
        // results.
        if( callback == null) return;

        // The event decides the cast: ON_INITIALIZE_* events need an InitializeCallback and the
        // others need a TriggerCallback, otherwise a ClassCastException is thrown.
        switch (event) {
            case ON_INITIALIZE_SUCCESS:
                ((InitializeCallback) callback).onInitializeSuccess();
                break;

            case ON_INITIALIZE_ERROR:
                ((InitializeCallback) callback).onInitializeError(errorCode, message);
                break;

            // Shown, dismissed and trigger-success all go to onTriggerMessage, so the receiver
            // tells them apart only by code and message. For example, triggerChannel reports "no
            // promotion" as success with code 1.
            case ON_WEBVIEW_SHOWN:
            case ON_WEBVIEW_DISMISSED:
            case ON_TRIGGER_SUCCESS:
                ((TriggerCallback) callback).onTriggerMessage(errorCode, message);
                break;

            case ON_WEBVIEW_ERROR:
                ((TriggerCallback) callback).onTriggerError(errorCode, message);
                break;

            case ON_TRIGGER_ERROR:
                ((TriggerCallback) callback).onTriggerError(errorCode, message);
                break;

            // Event values that are not listed are ignored.
            default:
                break;
        }
    }

    private void printDeviceInfoLog() {
        Log.d(TAG, "==================== NARO SDK INFO ====================");
        Log.d(TAG, "PROMOTION_SDK_RROJECT_VERSION: PromotionSDK-AOS-1.4.16");
        Log.d(TAG, "ANDROID_PLATFORM_VERSION: " + Promotion.ANDROID_PLATFORM_VERSION);
        Log.d(TAG, "DEVICE MODEL: " + DeviceUtil.getInstance().getDeviceModel());
        Log.d(TAG, "=======================================================");
    }

    // 초기화 시퀀스 호출 함수
    public void initialize(@NonNull final Context context, @NonNull String appId, @NonNull String appVersion, @NonNull String userKey, @NonNull final Promotion.Phase phase, @NonNull InitializeCallback callback) {

        // Always runs initializeInternal on the main thread, so returning from here does not mean
        // initialization has started. Because every call runs there, two calls cannot interleave
        // the isInitializing check and set; the result arrives only through the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initializeInternal(context, appId, appVersion, userKey, phase, callback);
            }
        });
    }

    private void initializeInternal(@NonNull final Context context, @NonNull String appId, @NonNull String appVersion, @NonNull String userKey, @NonNull final Promotion.Phase phase, @NonNull InitializeCallback callback) {

        String hashMd5;
        // The database, the cache's app version and phase, and the log template are all set before
        // validation, so even a rejected call updates them.
        mDBManager = DBManager.createInstance(context);

        mCache = PromotionCache.getInstance();
        mCache.setAppVersion(context, appVersion);
        mCache.setPhase(phase);

        // Built before validation so that an invalid-parameter report can still carry the app id
        // and version.
        mNeloLog = NeloLog.builder()
                .appId(appId)
                .appVersion(appVersion)
                .projectName("PION")
                .projectVersion("PromotionSDK-Android-1.4.16")
                .logType("PromotionSDK-Android")
                .platformVersion(Build.VERSION.RELEASE)
                .model(DeviceUtil.getInstance().getDeviceModel())
                .build();

        mPhase = phase;

        mCache.setNeloLog(mNeloLog);

        // Returns null when every value is non-null and non-empty; otherwise it returns a string
        // that is embedded in both the log and the callback message.
        String result = Validator.includeNullObjectOrEmptyStringKeysAndObjects(
                "appId", appId,
                "appVersion", appVersion,
                "userKey", userKey,
                "phase", phase
        );

        // Validate parameters
        if( result != null) {
            // A rejected call changes neither flag, so the caller can simply call initialize again
            // with corrected values.
            Log.e(TAG, "Please insert all parameters for initialize : " + result);
            NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_INVALID_PARAMETERS.CODE, STATUS_ERROR_INVALID_PARAMETERS.MESSAGE + " ( " + result + " should not be null or empty value )" , null);
            doCallback(PromotionCallback.Event.ON_INITIALIZE_ERROR, callback, STATUS_ERROR_INVALID_PARAMETERS.CODE, String.format("%s (%s)", STATUS_ERROR_INVALID_PARAMETERS.MESSAGE, result));
            return;
        }

        // 초기화 진행중 확인
        if (isInitializing.get()) {
            // The duplicate caller gets no callback at all; only the caller saved in mCallback
            // hears the outcome.
            Log.e(TAG, "initialize is already on going.");
            return;
        }

        isInitializing.set(true);
        // Stored once the sequence starts: a call while one runs leaves that caller its answer.
        mCallback = callback;

        // 초기화 시점 userKey가 이전 userKey와 비교하여 다른 경우 정보 능동형 WebView 테이블 모두 삭제
        hashMd5 = Encoder.getHashMd5(userKey);
        // Compares the MD5 of the new user key with the stored hash. On a mismatch the stored web
        // view rows are cleared, a DBException is swallowed, and the new hash is saved whether or
        // not the clear worked.
        if( !mCache.getUserKeyHash(context).equals(hashMd5) ) {
            try {
                mDBManager.truncateWebViewTables();
            } catch (DBException ignored) {
            }
            mCache.setUserKeyHash(context, hashMd5);
        }

        // 초기화 시점 appId가 이전 appId와 비교하여 다른 경우 정보 능동형 WebView 테이블 모두 삭제
        if( !mCache.getAppId(context).equals(appId) ) {
            try {
                mDBManager.truncateWebViewTables();
            } catch (DBException ignored) {
            }
        }
        // Saved only after the comparison above; saving it first would hide a change of app and
        // keep the old rows.
        mCache.setAppId(context, appId);

        // 캐시에 userKey 저장
        mCache.setUserKey(userKey);

        // Added only after validation, so reports of invalid parameters never carry a user key.
        mNeloLog.setUserKey(userKey);

        // Phase 설정
        mPhase = phase;

        // VipSelector Parameter
        mVipSelectorParameter = VipSelectorParameter.builder()
                .osType(mCache.getOsType())
                .device(mCache.getDeviceModel(context))
                .market(mCache.getMarket())
                .module("Promotion")
                .moduleVersion("1.4.16")
                .mc(DeviceUtil.getInstance().getMc(context))
                .appId(appId)
                .appVersion(appVersion)
                .platformVersion(Promotion.ANDROID_PLATFORM_VERSION)
                .lang(mCache.getLangCode(context))
                .country(mCache.getCountryCode(context, phase))
                .device(DeviceUtil.getInstance().getDeviceModel())
                .userHash(userKey)
                .build();

        // 광고 ID 가져오기
        PromotionAdvertisingId.getASIdentifierAsyc(context, new PromotionAdvertisingId.OnAdInfoListener<String>() {
            @Override
            public void onResult(String adid) {
                // The rest of the sequence runs inside this listener, so isInitializing stays true
                // until the advertising id lookup reports back.
                mCache.setAdid(context, adid);

                PromotionVipSelector vipSelector = PromotionVipSelector.getInstance();

                // Both a fresh and a cached VIP answer end the initialize sequence through this
                // listener. Success and failure both clear isInitializing there.
                    NetworkManager.OnNetworkResultListener networkListener = new NetworkManager.OnNetworkResultListener<VipSelectorMsg>() {
                        @Override
                        public void onResult(VipSelectorMsg response) {
                            // VipSelector 요청 결과 처리
                            final String region = response.getData().getRegion();

                            // 갱신받은 VipSelector 도메인을 업데이트
                            mCache.setPromotionDomain(context, response.getPromotion().get(region), mCache.getPhase());

                            // Geo country and region are stored per phase. The region also chose
                            // the domain above: the promotion map is looked up with the region as
                            // its key.
                            mCache.setGeoCountryCode(context, response.getData().getGeoCountry(), mCache.getPhase());
                            mCache.setVipRegion(context, response.getData().getRegion(), mCache.getPhase());

                            // The country code comes from the device, not from the VIP response,
                            // and is stored under the current phase.
                            mCache.setCountryCode(context, DeviceUtil.getInstance().getCountryCode(context), mPhase);
                            // 관련 정보 업데이트
                            isInitialized.set(true);
                            // Both flags are set before the token loop on purpose:
                            // sendTrackingToken returns early unless isInitialized is true, so
                            // setting the flags later would leave queued tokens unsent.
                            isInitializing.set(false);

                            // Send tracking tokens that are requested before initialize()
                            for ( Map.Entry<String, Boolean> e : pendingTrackingToken.entrySet() ) {
                                String trackingToken = e.getKey();
                                Boolean isPending = e.getValue();

                                Log.d(TAG, "tracking token exist sending after initialized! ");

                                // Only tokens marked false are sent; true means a send is already
                                // in flight. sendTrackingToken re-puts the same key here, which
                                // replaces a value without adding an entry to the map.
                                if( !isPending) { // Never tried to send before
                                    sendTrackingToken(context, trackingToken);
                                }
                            }

                            // MarketingManager 초기화
                            MarketingManager.getInstance().initialize(context,
                                    mPhase,
                                    mCache,
                                    mNeloLog);

                            // Success is reported last, so the app hears it only after queued
                            // tokens were dispatched and MarketingManager was initialized.
                            doCallback(PromotionCallback.Event.ON_INITIALIZE_SUCCESS, mCallback, 0, "initialize Success");
                        }

                        // Clearing both flags lets a later initialize call run a new sequence. A
                        // ServerResponseErrorException maps to the server-failed code, and any
                        // other exception maps to the network-unavailable code.
                        public void onFail(Exception e) {
                            NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_VIP_LOAD_FAILED.CODE, STATUS_ERROR_VIP_LOAD_FAILED.MESSAGE + e, null);
                            // 초기화 플래그 초기화처리
                            isInitialized.set(false);
                            isInitializing.set(false);

                            if (e instanceof ServerResponseErrorException) {
                                doCallback(PromotionCallback.Event.ON_INITIALIZE_ERROR, mCallback, STATUS_ERROR_SERVER_FAILED.CODE, STATUS_ERROR_SERVER_FAILED.MESSAGE);
                            } else {
                                doCallback(PromotionCallback.Event.ON_INITIALIZE_ERROR, mCallback, STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION.CODE, STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION.MESSAGE);
                            }
                        }
                    };

                // The cached message goes straight into the same listener, so a fresh answer and a
                // cached answer finish initialization the same way.
                if (vipSelector.needUpdateVipSelectorCache(context, mPhase)) {
                    NetworkManager.getInstance().getVipDomain(context, mPhase, mVipSelectorParameter, networkListener);
                }
                else {
                    networkListener.onResult(vipSelector.getCachedVipSelectorMsg(context, mPhase));
                }
            }
        });
    }

    public void registerWebUIEventHandler(WebUIEventHandler eventHandler) {
        // Needs no initialization; it can be called at any time.
        PionPRWebUIEventHandlerManager.createInstance(eventHandler);
    }

    public void registerUIConfigurationFile(
            Context context,
            String fileName) throws ConfigurationException {
        try {
            // On failure the error is logged with the current phase and log template, which are
            // null before the first initialize, and then rethrown to the caller.
            LayoutConfigurationManager.sharedInstance().loadJsonFromAssetFile(context, fileName);
        } catch (ConfigurationException e) {
            NetworkManager.getInstance().sendNeloLog( context,
                    mPhase,
                    mNeloLog,
                    NeloLog.Level.ERROR.toString(),
                    STATUS_ERROR_UI_CONFIGURATION_FAILED.CODE,
                    e.getMessage(),
                    null);
            throw e;
        }
    }

    public void registerUIConfiguration(
            Context context,
            String jsonStr) throws ConfigurationException {
        try {
            // Same handling as registerUIConfigurationFile, but the layout comes from a JSON
            // string instead of an asset file.
            LayoutConfigurationManager.sharedInstance().loadJsonFromCustom(context, jsonStr);
        } catch (ConfigurationException e) {
            NetworkManager.getInstance().sendNeloLog(
                    context,
                    mPhase,
                    mNeloLog,
                    NeloLog.Level.ERROR.toString(),
                    STATUS_ERROR_UI_CONFIGURATION_FAILED.CODE,
                    e.getMessage(),
                    null);
            throw e;
        }
    }

    // 트리거 호출 함수
    public void triggerChannel(final Context context, final String trigger, final String language, final TriggerCallback callback) {

        // Invalid input is reported through ON_TRIGGER_ERROR; no callback key has been registered
        // yet, so nothing needs cleaning up.
        String result = Validator.includeNullObjectOrEmptyStringKeysAndObjects(
                "context", context,
                "trigger", trigger,
                "language", language
        );
        // Validate parameters
        if( result != null) {
            NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_INVALID_PARAMETERS.CODE, STATUS_ERROR_INVALID_PARAMETERS.MESSAGE + " ( " + result + " should not be null or empty value )" , null);
            doCallback(PromotionCallback.Event.ON_TRIGGER_ERROR, callback, STATUS_ERROR_INVALID_PARAMETERS.CODE, String.format("%s (%s)", STATUS_ERROR_INVALID_PARAMETERS.MESSAGE, result));
            return;
        }

        if ( !isInitialized.get() ) {
            // Before initialization the call ends here with only a log entry: no callback is made
            // and no key is registered.
            Log.e(TAG, "SDK is not initialized yet. Please call initialize before triggerChannel");
            return;
        }

        // 설정 언어 캐시에 저장
        mCache.setLangCode(context, language);

        // 트리거 결과 전달을 위한 콜백 객체 매니저에 저장
        final int callbackKey = TriggerCallbackManager.getInstance().put(callback);

        // From here on, every exit except the web view path removes callbackKey. The no-promotion,
        // null-channel and onFail paths remove it explicitly, and the outer catch covers
        // exceptions thrown while building or sending the request. On the web view path the key
        // goes to the activity as callback_key.
        try {
            // 트리거 호출을 위한 파라미터 생성
            TriggerReq triggerReq = TriggerReq.builder()
                    .trigger(trigger)
                    .userKey(mCache.getUserKey())
                    .advertisingId(mCache.getAdId(context))
                    .language(mCache.getLangCode(context))
                    .osType("2")
                    .country(mCache.getCountryCode(context, mPhase))
                    .appId(mCache.getAppId(context))
                    .region(mCache.getVipRegion(context, mPhase))
                    .screenWidth((long) DeviceUtil.getInstance().getScreenPixels().x)
                    .screenHeight((long) DeviceUtil.getInstance().getScreenPixels().y)
                    .scale(DeviceUtil.getInstance().getScale())
                    .trackingId(mCache.getTrackingId())
                    .trackingLinkId(mCache.getTrackingLinkId())
                    .build();

            // The tracking ids are used once: they are cleared right after being copied into this
            // request, even if the inspect request later fails.
            mCache.setTrackingId(null);
            mCache.setTrackingLinkId(null);

            NetworkManager.OnNetworkResultListener networkListener = new NetworkManager.OnNetworkResultListener<InspectResponse>() {
                @Override
                public void onResult(InspectResponse inspectResponse) {
                    List<Template> templateList = inspectResponse.getTemplateList(); // Serializable
                    final List<Template> promotionList = new ArrayList<>();

                    ConfigMsg configMsg = inspectResponse.getConfigMsg();
                    // Upper-casing with Locale.ENGLISH makes a lowercase constant name map the
                    // same way on every device locale; a Turkish default locale, for example,
                    // would otherwise turn "i" into a dotted capital. valueOf throws on a name
                    // that matches no Promotion.Orientation constant.
                    mCache.setOrientation(Promotion.Orientation.valueOf(configMsg.getOrientation().toUpperCase(Locale.ENGLISH)));

                    // A code of 1 on the success event means no promotion matched; the key is
                    // removed because no web view will use it.
                    if (templateList == null || templateList.isEmpty()) {
                        doCallback(PromotionCallback.Event.ON_TRIGGER_SUCCESS, callback, 1, "Promotion not found for given trigger.");
                        TriggerCallbackManager.getInstance().remove(callbackKey);
                        return;
                    }

                    PromotionTrigger tablePromotion;
                    // One timestamp is shared by every template in this response, so all rows
                    // updated in this pass get the same last access time.
                    final Long timestamp = new Date().getTime();
                    for (final Template promotionTemplate : templateList) {
                        try {
                            // Rows are keyed by trigger and promotion id, so the same promotion
                            // reached through two triggers has two separate exposure histories.
                            tablePromotion = mDBManager.selectWebView(trigger, promotionTemplate.getPromotionId());
                            if (tablePromotion == null) { // 프로모션 데이터가 없는 경우 기본 데이터를 추가하고 추가된 데이터를 반환
                                // A template seen for the first time gets a row inserted, then
                                // goes through the same exposure test as an existing row.
                                PromotionTrigger t = new PromotionTrigger(trigger, promotionTemplate, timestamp, false);
                                mDBManager.insertWebView(t);

                                // A template is shown if it is not hidden, has never been
                                // accessed, or TimeCheck at day granularity allows it. Showing it
                                // stamps the row with the current time, so the day-based check
                                // counts from this display.
                                if  (( !t.getHide() ||  t.getLastAccessTimestamp() == null || new TimeCheck(t.getLastAccessTimestamp()).setTypeOnDay().isExposable() )) {
                                    promotionList.add(promotionTemplate);

                                    // 패턴 관련 처리
                                    t.setLastAccessTimestamp(timestamp);
                                    mDBManager.updateWebView(t);
                                }
                            }
                            else {
                                if  (( !tablePromotion.getHide() ||  tablePromotion.getLastAccessTimestamp() == null || new TimeCheck(tablePromotion.getLastAccessTimestamp()).setTypeOnDay().isExposable() )) {
                                    promotionList.add(promotionTemplate);

                                    // 패턴 관련 처리
                                    tablePromotion.setLastAccessTimestamp(timestamp);
                                    mDBManager.updateWebView(tablePromotion);
                                }
                            }
                        } catch (Exception e) {
                            // A database failure skips only this template; the loop goes on with
                            // the rest.
                            NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_DB_ACCESS_FAILED.CODE, STATUS_ERROR_DB_ACCESS_FAILED.MESSAGE + e.getMessage(), null);
                        }
                    }

                    // Every template was filtered out, so this is reported exactly like an empty
                    // response.
                    if(promotionList.isEmpty()) {
                        doCallback(PromotionCallback.Event.ON_TRIGGER_SUCCESS, callback, 1, "Promotion not found for given trigger.");
                        TriggerCallbackManager.getInstance().remove(callbackKey);
                        return;
                    }

                    // 채널별 activity 수행
                    for( final Template p : promotionList ) {
                        final String channel = p.getChannel();
                        final String promotionId = p.getPromotionId();

                        // A template without a channel ends the whole trigger: error callback,
                        // error report and key removal. The templates after it are not processed
                        // and postActivity is not called.
                        if (channel == null) {
                            doCallback(PromotionCallback.Event.ON_TRIGGER_ERROR, callback, STATUS_ERROR_SERVER_FAILED.CODE, STATUS_ERROR_SERVER_FAILED.MESSAGE);
                            NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_TRIGGER_NOT_FOUND.CODE, STATUS_ERROR_TRIGGER_NOT_FOUND.MESSAGE+ "( channel not found ) ", null);
                            TriggerCallbackManager.getInstance().remove(callbackKey);
                            return;
                        }

                        // Only the "webview" channel is acted on; templates with any other channel
                        // are skipped without a callback.
                        if (channel.equals("webview")) {
                            final WebViewReq webViewReq = WebViewReq.builder()
                                    .trigger(trigger)
                                    .promotionId(p.getPromotionId())
                                    .advertisingId(mCache.getAdId(context))
                                    .language(mCache.getLangCode(context))
                                    .osType("2")
                                    .country(mCache.getCountryCode(context, mPhase))
                                    .appId(mCache.getAppId(context))
                                    .region(mCache.getVipRegion(context, mPhase))
                                    .userKey(mCache.getUserKey())
                                    .screenHeight((long) DeviceUtil.getInstance().getScreenPixels().y)
                                    .screenWidth((long) DeviceUtil.getInstance().getScreenPixels().x)
                                    .scale(DeviceUtil.getInstance().getScale())
                                    .build();

                            try {
                                // If the package lookup fails, the request is sent without an app
                                // version.
                                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                webViewReq.setAppVersion(pInfo.versionName);
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }

                            // Launches are queued instead of started here; ActivityRunnableHolder
                            // is handed them under callbackKey by the postActivity call below.
                            ActivityRunnableHolder.getInstance().addRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    startWebViewActivity(context, callbackKey, trigger, promotionId, p, webViewReq, callback);
                                }
                            });
                        }
                    }

                    // 현재 Trigger 프로모션을 수행하며 background에서 VipSelector를 갱신하도록 처리
                    PromotionVipSelector.getInstance().refreshPromotionDomain(context, mPhase, mVipSelectorParameter);

                    // Called only after every web view runnable from this response has been queued
                    // with addRunnable.
                    ActivityRunnableHolder.getInstance().postActivity(callbackKey);
                }

                @Override
                public void onFail(Exception e) {
                    NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_TRIGGER_NOT_FOUND.CODE,  STATUS_ERROR_TRIGGER_NOT_FOUND.MESSAGE + "( triggerChannel Exception : onFail" + e + ")", null);

                    // ResourceNotFoundException maps to trigger-not-found,
                    // ServerResponseErrorException to server-failed, and anything else to
                    // network-unavailable. The key is removed after the callback.
                    if (e instanceof ResourceNotFoundException) {
                        doCallback(PromotionCallback.Event.ON_TRIGGER_ERROR, callback, STATUS_ERROR_TRIGGER_NOT_FOUND.CODE, STATUS_ERROR_TRIGGER_NOT_FOUND.MESSAGE);
                    } else if (e instanceof ServerResponseErrorException) {
                        doCallback(PromotionCallback.Event.ON_TRIGGER_ERROR, callback, STATUS_ERROR_SERVER_FAILED.CODE, STATUS_ERROR_SERVER_FAILED.MESSAGE);
                    } else {
                        doCallback(PromotionCallback.Event.ON_TRIGGER_ERROR, callback, STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION.CODE, STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION.MESSAGE);
                    }
                    TriggerCallbackManager.getInstance().remove(callbackKey);
                }
            };

            // INSPECT 요청
            NetworkManager.getInstance().inspectTrigger(context, mPhase, triggerReq, networkListener);
        } catch (Exception e) {
            // Exceptions thrown while building or sending the request are logged and the key is
            // removed, but the app receives no callback.
            NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_TRIGGER_NOT_FOUND.CODE, STATUS_ERROR_TRIGGER_NOT_FOUND.MESSAGE + "( triggerChannel Exception : " + e + " )", null);
            TriggerCallbackManager.getInstance().remove(callbackKey);
        }
    }

    // WebView 수행
    public void startWebViewActivity(Context context, int callbackKey, String trigger, String promotionId, Template template, WebViewReq webViewReq, TriggerCallback callback) {

        Intent displayWebView = new Intent(context, PromotionWebView.class);

        Bundle b = new Bundle();
        // The request is a Parcelable inside a nested Bundle, so the receiving side must read
        // "webviewRequestBundle" first and then "webviewRequest" from it.
        b.putParcelable("webviewRequest", webViewReq);
        displayWebView.putExtra("webviewRequestBundle", b);

        displayWebView.putExtra("trigger", trigger);
        // Taken from the template rather than the promotionId parameter; triggerChannel passes the
        // same value for both.
        displayWebView.putExtra("promotionId", template.getPromotionId());
        displayWebView.putExtra("frameJson", template.getFrameJson());
        displayWebView.putExtra("frameType", template.getFrameType());
        displayWebView.putExtra("templateType", template.getType());
        displayWebView.putExtra("defaultLanguage", template.getDefaultLanguage());
        displayWebView.putExtra("callback_key", callbackKey); // for trigger callback

        try {
            // overridePendingTransition(0, 0) turns off the transition animation. The cast
            // requires context to be an Activity; a ClassCastException here lands in the generic
            // catch below.
            context.startActivity(displayWebView);
            ((Activity) context).overridePendingTransition(0, 0);
        }
        catch (ActivityNotFoundException e) {
            // A missing manifest entry is only logged: no callback and no error report.
            Log.e(TAG, "PromotionWebView is not found. Please add it to AndroidManifest.xml");
        }
        catch (Exception e) {
            doCallback(PromotionCallback.Event.ON_WEBVIEW_ERROR, callback, STATUS_ERROR_START_WEBVIEW_FAILED.CODE, STATUS_ERROR_START_WEBVIEW_FAILED.MESSAGE);
            NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_START_WEBVIEW_FAILED.CODE, STATUS_ERROR_START_WEBVIEW_FAILED.MESSAGE + " ( displayWebView exception : " + e.toString() + " )", null);
        }
    }

    private void setTrackingToken(String token, Boolean value) {
        // put replaces any earlier state, so calling again with the same token resets it to not
        // attempted.
        pendingTrackingToken.put(token, value);
    }

    public void sendTrackingToken(final Context context, final String token) {
        // The token is recorded first so that a call made before initialization leaves it queued.
        // For example, a token sent early becomes an entry with value false, and initialize's
        // success loop sends it later.
        setTrackingToken(token, false);

        if ( !isInitialized.get() ) {
            Log.d(TAG, "Not Initialized");
            return;
        }
        
        // Marked in flight before the request so that initialize's loop will not send the same
        // token a second time.
        pendingTrackingToken.put(token, true);

        NetworkManager.OnNetworkResultListener networkListener = new NetworkManager.OnNetworkResultListener<String>() {
            @Override
            public void onResult(String inspectResponse) {
                // Removed only on success. After a failure the entry stays true, so initialize's
                // loop skips it and only another sendTrackingToken call resets it to false and
                // retries.
                pendingTrackingToken.remove(token);
            }

            @Override
            public void onFail(Exception e) {
                NetworkManager.getInstance().sendNeloLog(context, mPhase, mNeloLog, NeloLog.Level.ERROR.toString(), STATUS_ERROR_INVALID_PARAMETERS.CODE, STATUS_ERROR_INVALID_PARAMETERS.MESSAGE + " ( " + token + " : Exception : " + e + " ) " , null);
            }
        };

        NetworkManager.getInstance().sendTrackingToken(context, mPhase, mCache, token, networkListener);

    }

    public void sendTrackingDeeplink(Context context, Uri data) {

        // Delegates with no initialization check of its own.
        MarketingManager.getInstance().sendTrackingLinkAck(context, data);
    }

    // SDK 버전 확인 함수
    public String getVersion() {
        return "1.4.16";
    }

    public boolean isInitialized() {
        // True only after a VIP answer was handled successfully; a later onFail turns it back to
        // false.
        return isInitialized.get();
    }

    // Singleton
    private static class InstanceHolder {
        /**
         * Created on the first sharedInstance call, when the holder class loads.
         */
        static PromotionManager INSTANCE = new PromotionManager();
    }
}
