/*
 * Static entry points, called from Unity, that forward to PromotionManager with
 * UnityPlayer.currentActivity as the context. Initialize and trigger results come back later
 * through UnityPlayer.UnitySendMessage to the LineCorpPionPromotionUnitySDK game object. They
 * arrive as JSON carrying the caller's callbackKey, and a further message with that key is sent
 * when a callback object is finalized. The register methods instead return a JSON string with
 * success and message fields at once. They fall back to a fixed string when the JSON cannot be
 * built.
 */
package com.linecorp.pion.promotion.unity;

import android.net.Uri;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.TriggerCallback;
import com.linecorp.pion.promotion.channel.WebUIEventHandlerProxy;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.exception.WebUIEventProxyCreationFailException;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionBridge {
    private static final String TAG = "PION_PromotionBridge";

    // Result JSON Parameter
    private static final String SUCCESS = "success";
    private static final String KEY = "key";
    private static final String CODE = "code";

    private static final String MESSAGE = "message";

    /**
     * Returned whenever a JSONException interrupts building a result; as a literal it needs no
     * JSON construction.
     */
    private static final String JSON_ERROR_STRING = "{ \"success\": \"false\", \"message\": \"unable to construct JSON result\" }";

    /**
     * UnitySendMessage targets a game object by name and a method on it by name. These strings
     * must match the receiving object and methods on the Unity side.
     */
    private static final String UnityGameObjectName = "LineCorpPionPromotionUnitySDK";
    private static final String UnityInitializeSuccessMethodName = "sendInitializeSuccessMessage";
    private static final String UnityInitializeErrorMethodName = "sendInitializeErrorMessage";
    private static final String UnityTriggerMessageMethodName = "sendTriggerMessageMessage";
    private static final String UnityTriggerErrorMethodName = "sendTriggerErrorMessage";
    private static final String UnityRemoveCallbackMethodName = "sendRemoveCallbackMessage";

    /**
     * A callbackKey of -1 means no callback: null is passed to PromotionManager and nothing is
     * sent back to Unity. Any other key tags every message, so success with key 3 sends {"key":3}
     * to sendInitializeSuccessMessage.
     */
    public static void initialize(String appId, String appVersion, String userKey, String phase, final int callbackKey) {
        InitializeCallback callback = null;

        if (callbackKey != -1) {
            callback = new InitializeCallback() {
                @Override
                public void onInitializeSuccess() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(KEY, callbackKey);
                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityInitializeSuccessMethodName, jsonObject.toString());
                    } catch(JSONException e) {
                        Log.d(TAG, "JSONException is thrown from onInitializeSuccess: " + e);
                    }
                }

                @Override
                public void onInitializeError(int code, String message) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Errors add code and message beside the key, so Unity can tell which
                        // request failed and why.
                        jsonObject.put(KEY, callbackKey);
                        jsonObject.put(CODE, code);
                        jsonObject.put(MESSAGE, message);
                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityInitializeErrorMethodName, jsonObject.toString());
                    } catch(JSONException e) {
                        Log.d(TAG, "JSONException is thrown from onInitializeError: " + e);
                    }
                }

                @Override
                protected void finalize() throws Throwable {
                    // finalize runs when the garbage collector reclaims this callback, at a time
                    // the runtime chooses or possibly never. Only the key goes to
                    // sendRemoveCallbackMessage, telling Unity that the callback for that key is
                    // gone.
                    Log.d(TAG, "initialize callback finalized");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(KEY, callbackKey);
                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityRemoveCallbackMethodName, jsonObject.toString());
                    } catch(JSONException e) {
                        Log.d(TAG, "JSONException is thrown from finalize: " + e);
                    }
                }
            };
        }

        // Promotion.Phase.valueOf throws IllegalArgumentException unless phase exactly matches a
        // constant name, so PromotionManager is then never called.
        PromotionManager.sharedInstance().initialize(
                UnityPlayer.currentActivity,
                appId,
                appVersion,
                userKey,
                Promotion.Phase.valueOf(phase),
                callback
        );
    }

    /**
     * Same callbackKey rule as initialize. Messages and errors both carry key, code and message,
     * and go to sendTriggerMessageMessage or sendTriggerErrorMessage.
     */
    public static void triggerChannel(String trigger, String language, final int callbackKey) {
        TriggerCallback callback = null;

        if (callbackKey != -1) {
            callback = new TriggerCallback() {
                @Override
                public void onTriggerMessage(int code, String message) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(KEY, callbackKey);
                        jsonObject.put(CODE, code);
                        jsonObject.put(MESSAGE, message);

                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityTriggerMessageMethodName, jsonObject.toString());
                    } catch(JSONException e) {
                        Log.d(TAG, "JSONException is thrown from onTriggerMessage: " + e);
                    }
                }

                @Override
                public void onTriggerError(int code, String message) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(KEY, callbackKey);
                        jsonObject.put(CODE, code);
                        jsonObject.put(MESSAGE, message);

                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityTriggerErrorMethodName, jsonObject.toString());
                    } catch(JSONException e) {
                        Log.d(TAG, "JSONException is thrown from onTriggerError: " + e);
                    }
                }

                @Override
                protected void finalize() throws Throwable {
                    Log.d(TAG, "trigger callback finalized");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(KEY, callbackKey);
                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityRemoveCallbackMethodName, jsonObject.toString());
                    } catch(JSONException e) {
                        Log.d(TAG, "JSONException is thrown from finalize: " + e);
                    }
                }
            };
        }

        PromotionManager.sharedInstance().triggerChannel(
                UnityPlayer.currentActivity,
                trigger,
                language,
                callback
        );
    }

    public static void sendTrackingToken(String token) {
        PromotionManager.sharedInstance().sendTrackingToken(UnityPlayer.currentActivity, token);
    }

    public static void sendTrackingDeeplink(String deeplink) {
        // Uri.parse does not check the string, so a malformed link reaches PromotionManager as it
        // is.
        Uri deeplinkUri = Uri.parse(deeplink);
        PromotionManager.sharedInstance().sendTrackingDeeplink(UnityPlayer.currentActivity, deeplinkUri);
    }

    public static String registerUIConfigurationFile(String filePath) {
        JSONObject result = new JSONObject();

        try {
            // The success fields are written before the call, so a normal return reports success.
            // A ConfigurationException overwrites both keys, since JSONObject.put replaces
            // existing values, which gives success false with the exception's message.
            result.put(SUCCESS, true);
            result.put(MESSAGE, "[SUCCESS] Load LayoutConfiguration Success");
            PromotionManager.sharedInstance().registerUIConfigurationFile(UnityPlayer.currentActivity, filePath);
        } catch(ConfigurationException e) {
            try {
                result.put(SUCCESS, false);
                result.put(MESSAGE, e.getMessage());
            } catch(JSONException e2) {
                return JSON_ERROR_STRING;
            }
        } catch(JSONException e) {
            return JSON_ERROR_STRING;
        }

        return result.toString();
    }

    public static String registerUIConfiguration(String json) {
        JSONObject result = new JSONObject();

        try {
            result.put(SUCCESS, true);
            result.put(MESSAGE, "[SUCCESS] Load LayoutConfiguration Success");
            // Same pattern as registerUIConfigurationFile, but the configuration arrives as a JSON
            // string instead of a path.
            PromotionManager.sharedInstance().registerUIConfiguration(UnityPlayer.currentActivity, json);
        } catch(ConfigurationException e) {
            try {
                result.put(SUCCESS, false);
                result.put(MESSAGE, e.getMessage());
            } catch(JSONException e2) {
                return JSON_ERROR_STRING;
            }
        } catch(JSONException e) {
            return JSON_ERROR_STRING;
        }

        return result.toString();
    }

    public static String registerWebUIEventHandlerClass(String className) {
        // The outer try catches a JSONException from building either the success or the failure
        // result. The inner try turns a proxy creation failure into success false with the
        // exception's message.
        try {
            try {
                WebUIEventHandlerProxy proxy = WebUIEventHandlerProxy.createWebUIEventHandlerProxy(className);
                // Registration happens only once the proxy exists; if createWebUIEventHandlerProxy
                // throws, it is skipped.
                PromotionManager.sharedInstance().registerWebUIEventHandler(proxy);

                JSONObject json = new JSONObject();
                json.put(SUCCESS, true);
                json.put(MESSAGE, "WebUIEventHandler successfully registered");
                return json.toString();
            } catch (WebUIEventProxyCreationFailException e) {
                JSONObject json = new JSONObject();
                json.put(SUCCESS, false);
                json.put(MESSAGE, e.getMessage());
                return json.toString();
            }
        } catch (JSONException e) {
            return JSON_ERROR_STRING;
        }
    }
}
