/*
 * Stand-in for the Google Analytics plugin that config.xml registers as "UniversalAnalytics"
 * (AnalyticsTracker sends its events there). Nothing is sent anywhere: trackEvent logs the event
 * and answers success.
 */
package com.danielcwilson.plugins.analytics;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UniversalAnalyticsPlugin extends CordovaPlugin {
    private static final String TAG = "UniversalAnalytics";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only trackEvent is answered; the real plugin also takes startTrackerWithId, trackView
        // and others.
        if (!"trackEvent".equals(action)) {
            return false;
        }
        Log.i(TAG, "trackEvent " + args.join(" "));
        callbackContext.success();
        return true;
    }
}
