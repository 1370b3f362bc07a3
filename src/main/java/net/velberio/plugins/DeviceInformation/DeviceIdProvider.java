/*
 * Builds a device identifier as a UUID string from the Android ID plus either the telephony device
 * ID or a random value, keeps it in private shared preferences, and returns its SHA-1 hex through
 * AeSimpleSHA1. getHashedDeviceID recomputes the ID and, when it is non-empty, overwrites the
 * stored one. getHashedDeviceIDFromPreferences only reads it back and hashes it, giving null until
 * a non-empty ID has been saved. Both log hashing exceptions and rethrow them to the caller.
 */
package net.velberio.plugins.DeviceInformation;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Utility class to generate the identifiers of a device.
 */
public class DeviceIdProvider {
    public static final String MODE_DEFAULT = "net.velberio.plugins.DeviceInformation.ModeDefault";
    public static final String MODE_FALLBACK = "net.velberio.plugins.DeviceInformation.ModeFallback";
    private static final String TAG = "DeviceIdProvider";

    private static final String SHARED_PREFERENCE_NAME = "net.velberio.plugins.DeviceInformation";
    /**
     * Key for the unhashed UUID string; the hash is recomputed on every read rather than stored.
     */
    private static final String SHARED_PREFERENCE_DEVICE_ID_KEY = SHARED_PREFERENCE_NAME + ".DeviceID";

    private static void saveDeviceIdInPreferences(Context context, String deviceId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read in the same process sees the new value immediately.
        prefs.edit().putString(SHARED_PREFERENCE_DEVICE_ID_KEY, deviceId).apply();
    }

    private static String getDeviceIdFromPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // Null means the key was never written, which lets callers tell an absent ID from a stored
        // one.
        if (prefs.contains(SHARED_PREFERENCE_DEVICE_ID_KEY))
            return prefs.getString(SHARED_PREFERENCE_DEVICE_ID_KEY, "");

        return null;
    }

    private static String getDeviceID(Context context, String UUIDMode) {

        String androidId;

        // UUID compliant version, to be used when reading/writing to Preferences of the app
        String tempDeviceId = "";

        // Concatenating with an empty string turns a null ANDROID_ID into the text null, so
        // hashCode() below never meets a null reference.
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (MODE_DEFAULT.equals(UUIDMode)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String tmDevice = "" + tm.getDeviceId();
            // The most significant bits are androidId.hashCode() sign-extended to a long; the
            // least significant bits hold the device ID hash in their upper 32 bits and zeros
            // below, so the same two inputs always give the same UUID.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32));
            tempDeviceId = deviceUuid.toString();

        } else if (MODE_FALLBACK.equals(UUIDMode)) {
            // The low bits come from a fresh random UUID's hashCode(), so each call yields a
            // different ID; only the saved preference keeps it stable for later reads.
            UUID deviceUuid = new UUID(androidId.hashCode(), UUID.randomUUID().hashCode());
            tempDeviceId = deviceUuid.toString();
        }

        // Save device id in preferences
        if (tempDeviceId != null && !tempDeviceId.isEmpty())
            saveDeviceIdInPreferences(context, tempDeviceId);

        // With any mode other than the two constants the ID stays empty, nothing is saved, and the
        // empty string is what the caller hashes.
        return tempDeviceId;
    }

    public static String getHashedDeviceID(Context context, String UUIDMode)
            throws UnsupportedEncodingException, NoSuchAlgorithmException  {

        try {
            return AeSimpleSHA1.SHA1(getDeviceID(context, UUIDMode));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        }
    }

    public static String getHashedDeviceIDFromPreferences(Context context)
            throws UnsupportedEncodingException, NoSuchAlgorithmException  {

        try {
            String deviceID = getDeviceIdFromPreferences(context);
            String retval = null;

            // A missing or empty stored ID yields null, which the plugin takes as the signal to
            // generate a new one.
            if (deviceID != null && !deviceID.isEmpty()) {
                retval = AeSimpleSHA1.SHA1(deviceID);
            }
            return retval;

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        }
    }
}
