package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Provides data protection keys that can be used to encrypt/decrypt data you want to store safely inside your phone
 *
 */
class DataProtectionKeyProvider {
    private static DataProtectionKeyProvider instance = null;
    private String TAG = "DataProtectKeyProvider";
    /**
     * Account names under which the key and its fingerprint are stored; renaming them loses access
     * to keys already saved.
     */
    private String velberioDataSecurityKey = "plus_dpk";
    private String velberioDataSecurityKeyFingerprint = "plus_dpk_ts";

    private VelberioKeyStore _ks = null;
    private CordovaInterface cordova;
    private CordovaWebView webView;

    /**
     * Only webView is checked; cordova is passed on to the keystore and the analytics tracker.
     */
    private DataProtectionKeyProvider(CordovaInterface ci, CordovaWebView view) throws InstantiationException  {
        cordova = ci;
        webView = view;

        if (webView == null) throw new InstantiationException("DataProtectionKeyProvider needs a reference to the webview");
    }

    /**
     * Creates the shared instance on first use; arguments passed to later calls are ignored.
     */
    static DataProtectionKeyProvider GetInstance(CordovaInterface ci, CordovaWebView view) throws InstantiationException {
        if (instance == null) {
            instance = new DataProtectionKeyProvider(ci, view);
        }

        return instance;
    }

    // Accounts related methods

    /** Derives the VelberioKeyStore component which allows you to
     * store and read keys into and from your device
     */
    VelberioKeyStore GetOrInitKeyStore(Context context) {
        // Built once per provider, and the context of later calls is ignored.
        if (_ks == null) {
            String PACKAGE_NAME = String.valueOf(context.getPackageName());
            // A new random seed is generated each time the keystore is first created, not read
            // back from storage.
            String uniqueKey_seed = GenerateNewRandomKey();

            _ks = new VelberioKeyStore(context, cordova, webView, PACKAGE_NAME, uniqueKey_seed);
        }

        return _ks;
    }

    /**
     * Generates a new Data Security Key to be used in the encrypt/decrypt operations
     * of your data. Keeps this key safe in the device and returns it to the caller
     */
    String GenerateNewDataSecurityKey(Context c) {
        // Create an Account and save it on your phone
        // Plus, save also a Unique key fingerprint
        Date date = new Date();

        // && short-circuits, so the fingerprint is not written if the key save fails. On success
        // the key is read back with generateIfMissing false, which stops GetDataSecurityKey and
        // this method from calling each other endlessly.
        if (SaveDataSecurityKey(c, GenerateNewRandomKey())
                && SaveDataSecurityKeyFingerprint(c, GenerateNewRandomKey() + "_" + date.getTime()))
            return GetDataSecurityKey(c, false);
        else {
            Log.e(TAG, "Couldn't save new Data Security Key");

            // A key that was saved before a failed fingerprint save stays stored.
            return null;
        }
    }

    /**
     * Reads a previously generated Data Security Key for the app from the phone,
     * If none can be found, creates on automatically and returns it
     *
     * @param generateIfMissing if true, tries to generate automatically a new key if none is found. In this case
     *                          the new key will be returned
     */
    String GetDataSecurityKey(Context c, boolean generateIfMissing) {
        try {
            String dataSecurityKey = GetOrInitKeyStore(c).GetKeyFromAccount(velberioDataSecurityKey);
            // An empty string counts as missing, the same as null.
            if ((dataSecurityKey == null || dataSecurityKey.isEmpty()) && generateIfMissing) {
                return GenerateNewDataSecurityKey(c);
            }

            return dataSecurityKey;
        } catch (Exception e) {
            String errorMessage = e.getMessage();

            Log.e(TAG, "Exception in GetDataSecurityKey(): " + errorMessage);
            // Read failures are reported to analytics with the exception message as the label; the
            // caller gets null.
            TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_DATAKEY_READ_ERROR, errorMessage);

            return null;
        }
    }

    /**
     * Reads a previously generated Data Security Key signature (yes, signature of a signature, kind of)
     * If none can be found, it returns null
     */
    String GetDataSecurityKeyFingerprint(Context c) {
        // Never generates a fingerprint; any exception becomes null.
        try {
            String dataSecurityKeyFP = GetOrInitKeyStore(c).GetKeyFromAccount(velberioDataSecurityKeyFingerprint);

            return dataSecurityKeyFP;
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            Log.e(TAG, "Exception in GetDataSecurityKeyFingerprint(): " + errorMessage);
            TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_FINGERPRINT_READ_ERROR, errorMessage);

            return null;
        }
    }

    /**
     * Returns a UUID based string to be used to uniquely identify signatures.
     */
    private String GenerateNewRandomKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * Save the data security key into your personal Accounts
     */
    private boolean SaveDataSecurityKey(Context c, String token) {
        // SaveKey rethrows; this wrapper turns any exception into false and reports it as a key
        // write error.
        boolean saved = false;

        try {
            saved = SaveKey(c, velberioDataSecurityKey, token);

        } catch (Exception e) {
            String errorMessage = e.getMessage();

            Log.e(TAG, "Exception in SaveKey(): " + errorMessage);
            TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_DATAKEY_WRITE_ERROR, errorMessage);

            saved = false;
        }

        return saved;
    }

    /**
     * Save the data security key signature into the Accounts
     */
    private boolean SaveDataSecurityKeyFingerprint(Context c, String fp) {
        // Same as SaveDataSecurityKey, but reported as a fingerprint write error.
        boolean saved = false;

        try {
            saved = SaveKey(c, velberioDataSecurityKeyFingerprint, fp);

        } catch (Exception e) {
            String errorMessage = e.getMessage();

            Log.e(TAG, "Exception in SaveKey(): " + errorMessage);
            TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_FINGERPRINT_WRITE_ERROR, errorMessage);

            saved = false;
        }

        return saved;
    }

    /**
     * Save a key into a local Account with the given name
     */
    private boolean SaveKey(final Context c, String pAccountName, String pAccountKey) {
        // Returns true or throws, never false.
        boolean saved = false;

        try {
            // Obtain a reference to the component wishing to save some recovered data.
            // Lifecycle of the object holding this reference must not exceed that of the lifecycle of the Android Context.
            VelberioKeyStore ks = GetOrInitKeyStore(c);
            ks.StoreKeyInOrCreateAccount(pAccountName, pAccountKey);

            saved = true;
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            Log.e(TAG, "Exception in SaveKey(): " + errorMessage);

            // Rethrown so each caller can report its own analytics action.
            throw e;
        }

        return saved;
    }

    // ------------------------------------
    // ANALYTICS related methods
    // ------------------------------------

    /**
     * Track data on plus user stats
     */
    private void TrackEventOnGoogleAnalytics(final String category, final String action, final String label) {
        // Tracker creation failures are only logged, so analytics problems never interrupt key
        // handling.
        try {
            AnalyticsTracker tracker = AnalyticsTracker.GetInstance(cordova, webView);
            tracker.TrackEventOnGoogleAnalytics(category, action, label);

        } catch (Exception e) {
            Log.e(TAG, "Exception in trackEventOnGoogleAnalytics(): " + e.getMessage());
        }
    }
}
