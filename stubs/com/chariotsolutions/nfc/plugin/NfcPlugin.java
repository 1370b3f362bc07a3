/*
 * Stand-in for the NFC plugin com.chariotsolutions.nfc.plugin.NfcPlugin, whose published form
 * lacks the members that app.loader's NFC tasks call. It holds only those: its activity, its push
 * callback, its current intent, and the events that it fires to the page for an NDEF tag, a
 * formatable tag and a plain tag, each built from the tag itself.
 */
package com.chariotsolutions.nfc.plugin;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcPlugin extends CordovaPlugin implements NfcAdapter.OnNdefPushCompleteCallback {
    private Intent intent;
    private CallbackContext pushCallback;

    /** The current intent */
    public static Intent getIntent(NfcPlugin plugin) {
        return plugin.intent;
    }

    /** Sets the current intent */
    public static void setIntent(NfcPlugin plugin, Intent intent) {
        plugin.intent = intent;
    }

    /** The activity */
    public static Activity getActivity(NfcPlugin plugin) {
        return plugin.cordova.getActivity();
    }

    /** Keeps the callback that hears when a push completes */
    public static void setPushCallback(NfcPlugin plugin, CallbackContext callbackContext) {
        plugin.pushCallback = callbackContext;
    }

    /** Fires the event of an NDEF tag, with the messages read from it */
    public static void fireNdefEvent(NfcPlugin plugin, String type, Ndef ndef, Parcelable[] messages) {
        try {
            JSONObject tag = tagJson(ndef.getTag());
            tag.put("type", ndef.getType());
            tag.put("maxSize", ndef.getMaxSize());
            tag.put("isWritable", ndef.isWritable());
            JSONArray records = new JSONArray();
            if (messages != null && messages.length > 0) {
                for (NdefRecord record : ((NdefMessage) messages[0]).getRecords()) {
                    JSONObject json = new JSONObject();
                    json.put("tnf", record.getTnf());
                    json.put("type", bytesJson(record.getType()));
                    json.put("id", bytesJson(record.getId()));
                    json.put("payload", bytesJson(record.getPayload()));
                    records.put(json);
                }
            }
            tag.put("ndefMessage", records);
            plugin.fireEvent(type, tag);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires the event of a tag that can be formatted as NDEF */
    public static void fireNdefFormatableEvent(NfcPlugin plugin, Tag tag) {
        plugin.fireEvent("ndef-formatable", tagJson(tag));
    }

    /** Fires the event of a plain tag */
    public static void fireTagEvent(NfcPlugin plugin, Tag tag) {
        plugin.fireEvent("tag", tagJson(tag));
    }

    @Override
    public void onNdefPushComplete(NfcEvent event) {
        if (pushCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            pushCallback.sendPluginResult(result);
        }
    }

    private void fireEvent(String type, JSONObject tag) {
        String js = "cordova.fireDocumentEvent('" + type + "', {'tag': " + tag + "})";
        webView.getEngine().evaluateJavascript(js, null);
    }

    private static JSONObject tagJson(Tag tag) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", bytesJson(tag.getId()));
            json.put("techTypes", new JSONArray(Arrays.asList(tag.getTechList())));
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray bytesJson(byte[] bytes) {
        JSONArray json = new JSONArray();
        for (byte b : bytes) {
            json.put(b);
        }
        return json;
    }
}
