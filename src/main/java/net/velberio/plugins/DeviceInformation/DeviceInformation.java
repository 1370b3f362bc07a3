package net.velberio.plugins.DeviceInformation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * DeviceInformation plugin
 */
public class DeviceInformation extends CordovaPlugin {
    public static final String TAG = "DeviceInformation";
    /**
     * Request code that lets onRequestPermissionResult recognise the result of this plugin's own
     * request.
     */
    public final static int READ_PHONE_SEC = 1231240;

    /**
     * Only the latest execute call's context is kept, so a pending permission result is delivered
     * to whichever call came last.
     */
    private CallbackContext mCallbackContext;
    private Context mContext;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Application context, so the plugin does not hold on to the activity.
        mContext = cordova.getActivity().getApplicationContext();
    }

    /**
     * Returning false for an unknown action tells Cordova the action was not handled.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        boolean retval = false;
        mCallbackContext = callbackContext;
        // This local shadows the field; the NFC and settings branches use it, while deviceID uses
        // the field set in initialize.
        Context mContext = cordova.getActivity().getApplicationContext();

        if (action.equalsIgnoreCase("deviceID")) {
            // Throws JSONException when args is empty; the value is only logged.
            String param = args.getString(0);

            deviceID(param);
            retval = true;
        } else if (action.equalsIgnoreCase("getNfcStatus")) {
            NFCDetector nfcDetector = new NFCDetector(mContext);
            String nfcState = nfcDetector.getNfcStatus().name();

            Log.i(TAG, "NFC = " + nfcState);
            this.mCallbackContext.success(nfcState);

            retval = true;

        } else if (action.equalsIgnoreCase("openWirelessSettings")) {
            // The NFC settings screen is only opened on KitKat and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                // NEW_TASK is needed because the screen is started from the application context
                // rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }

            // Reports true even when the version check skipped opening the screen.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            retval = true;
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    // LOCAL METHODS
    //--------------------------------------------------------------------------

    /**
     * This method returns a SHA1 hash of a valid, permanent deviceID for the actual device.
     * NB: Android 6 requires the READ_PHONE_STATE permission to get the device id.
     * If the permission is granted, it sends back a valid SHA1 based on the permanent Device ID,
     * if not it falls back sending the hash of a randomly generated one.
     */
    private void deviceID(String param) {
        // A stored id is reused first so the hash stays the same across calls; permission is
        // requested only while nothing is stored.
        try {
            Log.d(TAG, "DeviceInformation.deviceID called with param " + param);
            String deviceId = DeviceIdProvider.getHashedDeviceIDFromPreferences(mContext);

            if (deviceId != null && !deviceId.isEmpty()) {
                mCallbackContext.success(deviceId);
            } else {
                checkForPermissionsAndGetDeviceId();
            }

        } catch (NoSuchAlgorithmException e) {
            mCallbackContext.error("Cannot create SHA1 hash of UUID");
        } catch (UnsupportedEncodingException e) {
            mCallbackContext.error("Cannot create SHA1 hash of UUID");
        } catch (Exception e) {
            mCallbackContext.error("Generic error while trying to read DeviceID");
        }
    }

    /**
     * On a hashing failure the error callback is sent and "" is returned, which callers then pass
     * to success.
     */
    public String getHashedDeviceID(String uuidMode) {
        try {
           return DeviceIdProvider.getHashedDeviceID(mContext, uuidMode);
        } catch (NoSuchAlgorithmException e) {
            mCallbackContext.error("Cannot create SHA1 hash of UUID");
        } catch (UnsupportedEncodingException e) {
            mCallbackContext.error("Cannot create SHA1 hash of UUID");
        }

        return "";
    }

    private void checkForPermissionsAndGetDeviceId() {
        // Check for android permissions first
        if (!PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            // The result arrives asynchronously in onRequestPermissionResult. The location
            // permissions are requested too, but only READ_PHONE_STATE decides which id mode is
            // used.
            PermissionHelper.requestPermissions(this, READ_PHONE_SEC,
                    new String[] {
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION});

        } else {
            // If permissions are granted on DeviceId, just go on.
            mCallbackContext.success(getHashedDeviceID(DeviceIdProvider.MODE_DEFAULT));
        }
    }

    /**
     * Fallback callback based on the permissions set on Device Id
     * @param requestCode The request code originally supplied to requestPermission(),
     * @param permissions Contains the permissions that have been requested
     * @param grantResults The grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Results carrying any other request code are ignored here.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == READ_PHONE_SEC) {
            // Only READ_PHONE_STATE guards the device id; an interrupted request grants nothing
            if (!PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                // Fallback to a randomly generated device id
                mCallbackContext.success(getHashedDeviceID(DeviceIdProvider.MODE_FALLBACK));
                return;
            }

            // Permission granted, use the permanent device id
            mCallbackContext.success(getHashedDeviceID(DeviceIdProvider.MODE_DEFAULT));
        }
    }
}
