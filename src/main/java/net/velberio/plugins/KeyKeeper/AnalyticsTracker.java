/*
 * Forwards analytics events to the Cordova plugin registered as UniversalAnalytics by calling its
 * trackEvent action on a Cordova pool thread. One shared instance is created by the first
 * successful GetInstance and keeps that call's cordova and web view. The target plugin is looked
 * up on first use and then cached. Missing arguments fall back to defaults and the value is always
 * 0. Results go to a callback context that only logs, so callers get no outcome and errors never
 * reach them.
 */
package net.velberio.plugins.KeyKeeper;

import android.util.Log;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Facade for sending Analytics Events to the native analytics plugin
 */
class AnalyticsTracker {
    /**
     * Also used by the inner callback context for its log lines.
     */
    private String TAG = "AnalyticsTracker";

    // Default fallback values if the method doesn't supply some of its parameters
    private static final String defaultCategory = CATEGORY.NATIVE;
    private static final String defaultAction = "";
    private static final String defaultLabel = "";
    private static final long defaultValue = 0;

    // Plugin references
    private CordovaPlugin _analyticsPluginInstance = null;
    private CordovaInterface cordova;
    private CordovaWebView webView;

    /** Singleton Instance Holder */
    private static AnalyticsTracker _instance = null;

    /**
     * The web view is required because both the plugin lookup and the logging callback context use
     * it; cordova is not checked.
     */
    private AnalyticsTracker(CordovaInterface ci, CordovaWebView view) throws InstantiationException  {
        cordova = ci;
        webView = view;

        if (webView == null) throw new InstantiationException("DataProtectionKeyProvider needs a reference to the webview");
    }

    /**
     * Arguments passed after the first successful call are ignored; if construction throws, the
     * field stays null and the next call tries again.
     */
    static AnalyticsTracker GetInstance(CordovaInterface ci, CordovaWebView view) throws InstantiationException {
        if (_instance == null) {
            _instance = new AnalyticsTracker(ci, view);
        }

        return _instance;
    }

    void TrackEventOnGoogleAnalytics(final String category, final String action, final String label) {
        // The event is sent on a pool thread, so this method returns before sending and any
        // exception is only logged inside the task.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {

                    // Example: a null category becomes NATIVE, an action of "null" becomes an
                    // empty string, and a label of "Login" is kept.
                    String c = isNullOrEmptyString(category) ? defaultCategory : category;
                    String a = isNullOrEmptyString(action)? defaultAction : action;
                    String l = isNullOrEmptyString(label)? defaultLabel : label;
                    long v = defaultValue;

                    // Cached after the first lookup and reused by later tasks.
                    if (_analyticsPluginInstance == null) {
                        _analyticsPluginInstance = webView.getPluginManager().getPlugin("UniversalAnalytics");
                    }

                    // A new context per event, whose success and error overloads only write to the
                    // log.
                    SwallowingCallbackContext swallowingCallbackContext = new SwallowingCallbackContext("callbackId", webView);
                    // Arguments are positional: category, action, label, then the numeric value.
                    JSONArray parameters = new JSONArray();
                    parameters.put(c);
                    parameters.put(a);
                    parameters.put(l);
                    parameters.put(v);

                    _analyticsPluginInstance.execute("trackEvent", parameters, swallowingCallbackContext);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in trackEventOnGoogleAnalytics(): " + e.getMessage());
                }
            }

        });
    }

    private boolean isNullOrEmptyString(String str) {
        // The literal text "null" also counts as empty, which covers a null that was concatenated
        // or serialized into a string.
        return (str == null || str.isEmpty() || str.equals("null"));
    }

    /**
     * Category names passed as the first tracking argument.
     */
    static class CATEGORY {
        static String NATIVE = "NATIVE";
        static String ERROR = "ERROR";
    }

    /**
     * Action names passed as the second tracking argument.
     */
    static class ACTION {
        static String KEYKEEPER_ACCOUNT_CREATE = "KEYKEEPER_ACCOUNT_CREATE";
        static String KEYKEEPER_ACCOUNT_CREATE_ERROR = "KEYKEEPER_ACCOUNT_CREATE_ERROR";
        static String KEYKEEPER_DATAKEY_READ_ERROR = "KEYKEEPER_DATAKEY_READ_ERROR";
        static String KEYKEEPER_DATAKEY_WRITE_ERROR = "KEYKEEPER_DATAKEY_WRITE_ERROR";
        static String KEYKEEPER_FINGERPRINT_READ_ERROR = "KEYKEEPER_FINGERPRINT_READ_ERROR";
        static String KEYKEEPER_FINGERPRINT_WRITE_ERROR = "KEYKEEPER_FINGERPRINT_WRITE_ERROR";
    }

    /** CallbackContext that only logs the results of the analytics calls */
    private class SwallowingCallbackContext extends CallbackContext {
        SwallowingCallbackContext(String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
        }
        /**
         * Each overload turns its payload into text before logging: JSON through toString, bytes
         * through Arrays.toString and integers through String.valueOf.
         */
        public void success(JSONObject message) {
            LogSuccess(message.toString());
        }
        public void success(JSONArray message) {
            LogSuccess(message.toString());
        }
        public void success(String message) {
            LogSuccess(message);
        }
        public void success(byte[] message) {
            LogSuccess(Arrays.toString(message));
        }

        public void success(int i) {
            LogSuccess(String.valueOf(i));
        }

        public void error(JSONObject message) {

            LogError(message.toString());
        }
        public void error(String message) {

            LogError(message);
        }

        public void error(int i) {
            LogError(String.valueOf(i));
        }
        /**
         * The no-argument success logs the fixed text OK.
         */
        public void success() {
            LogSuccess("OK");
        }

        private void LogSuccess(String message) {
            Log.i(TAG, "Analytics Event sent successfully: " + message);
        }

        private void LogError(String message) {
            Log.e(TAG, "Analytics Event was not sent: " + message);
        }
    }
}
