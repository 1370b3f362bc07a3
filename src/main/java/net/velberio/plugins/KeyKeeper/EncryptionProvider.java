/*
 * Encrypts and decrypts strings with AES under a 128-bit key derived from the app's data security
 * key joined with the hashed device ID. Each call rebuilds the key: buildKey fetches both parts,
 * buildAes128Key hashes the joined text with SHA-1 and keeps 16 bytes, then the cipher runs and
 * the bytes are Base64-encoded or decoded. Errors are logged and returned as null. Decryption only
 * recovers text that was encrypted while both key parts had the same values.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plugins.DeviceInformation.DeviceIdProvider;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Small utility class to hold AES core logic for encrypting & decrypting stuff.
 */
class EncryptionProvider {

    private final String TAG = "EncryptionProvider";
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private final String AES = "AES";

    private Context mContext;

    private CordovaInterface cordova;
    private CordovaWebView webView;

    EncryptionProvider(Context c, CordovaInterface ci, CordovaWebView view) {
        mContext = c;
        cordova = ci;
        webView = view;
    }

    /** @returns a Base64 String containing the AES128 encrypted Input text */
    String encrypt(String inputText) {
        String result = null;

        try {
            // The key is derived again on every call; the first call may create and store a new
            // data security key.
            String keyText = buildKey();

            // Only the algorithm name is given, so mode and padding are the provider defaults, and
            // decrypt relies on those same defaults.
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, buildAes128Key(keyText));

            byte[] cipherText = cipher.doFinal(inputText.getBytes(UTF8_CHARSET));
            result = android.util.Base64.encodeToString(cipherText, Base64.DEFAULT);

        } catch (Exception e) {
            Log.e(TAG, "Exception in encrypt(): " + e.getMessage());
        }

        // Null when any step above threw, including a null key spec from buildAes128Key.
        return result;
    }

    /** @returns a Plain text decription of the Base64 encoded Input Text */
    String decrypt(String cipherText) {
        String result = null;

        try {
            String keyText = buildKey();

            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, buildAes128Key(keyText));

            // Invalid Base64, a different key or altered ciphertext throws here, and the exception
            // is logged and null is returned.
            byte[] plainText = cipher.doFinal(android.util.Base64.decode(cipherText, Base64.DEFAULT));
            result = new String(plainText, UTF8_CHARSET);

        } catch (Exception e) {
            Log.e(TAG, "Exception in decrypt(): " + e.getMessage());
        }

        return result;
    }

    // Internal of the AES128 derivator method
    private SecretKeySpec buildAes128Key(String keyText) {
        SecretKeySpec keySpec = null;

        try {
            byte[] key = keyText.getBytes(UTF8_CHARSET);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);

            // SHA-1 yields 20 bytes, and keeping the first 16 gives exactly the 128-bit length AES
            // needs.
            key = Arrays.copyOf(key, 16);
            keySpec = new SecretKeySpec(key, AES);
        } catch (Exception e) {
            Log.e(TAG, "Exception inside EncryptionProvider");
        }
        // Null on failure, which makes cipher.init throw inside the calling encrypt or decrypt,
        // where it is caught.
        return keySpec;
    }

    // Composition of Data Security key and Device ID Hash -> the key text
    private String buildKey() {
        String keyText;
        String dataSecurityKey = null;
        String androidID = null;

        try {
            // Passing true creates and stores a data security key when none exists, so later calls
            // reuse the same one.
            dataSecurityKey = getKeyProvider().GetDataSecurityKey(mContext, true);
        } catch (InstantiationException e) {
            // On this exception the key part stays null and is still concatenated below.
            e.printStackTrace();
        }

        try {
            // MODE_DEFAULT ties the key to the Android ID and the telephony device ID, and the
            // call also rewrites the stored device ID in preferences.
            androidID = DeviceIdProvider.getHashedDeviceID(mContext, DeviceIdProvider.MODE_DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Impossibile recuperare il Device ID: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Impossibile recuperare il Device ID: " + e.getMessage());
        }

        // Concatenation renders a part left null as the text null.
        keyText = dataSecurityKey + androidID;

        return keyText;
    }

    private DataProtectionKeyProvider getKeyProvider() throws InstantiationException {
        // The shared instance is created only on the first call, so cordova and the web view here
        // matter only then, and a null web view at that point throws InstantiationException.
        DataProtectionKeyProvider mDataProtectionKeyProvider = DataProtectionKeyProvider.GetInstance(cordova, webView);

        return mDataProtectionKeyProvider;
    }
}
