/*
 * Runnable that sets up a Beam push of the given URIs for the NFC plugin and answers the Cordova
 * callback. It fails at once with an error code when the device has no NFC adapter or NDEF push is
 * off. Otherwise it registers the plugin as the push-complete callback, sets the URIs, stores the
 * callback on the plugin and sends a kept NO_RESULT, so a later result can reach the same
 * callback.
 */
package app.loader;

import android.net.Uri;
import android.nfc.NfcAdapter;

import com.chariotsolutions.nfc.plugin.NfcPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public final class NfcBeamPushTask implements Runnable {
    private NfcPlugin plugin;
    private CallbackContext callbackContext;
    private Uri[] uris;

    public NfcBeamPushTask(NfcPlugin plugin, CallbackContext callbackContext, Uri[] uris) {
        this.plugin = plugin;
        this.callbackContext = callbackContext;
        this.uris = uris;
    }

    public final void run() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(NfcPlugin.getActivity(this.plugin));

        if (adapter == null) {
            this.callbackContext.error("NO_NFC");
            return;
        }

        if (!adapter.isNdefPushEnabled()) {
            this.callbackContext.error("NDEF_PUSH_DISABLED");
            return;
        }

        adapter.setOnNdefPushCompleteCallback(this.plugin, NfcPlugin.getActivity(this.plugin));

        try {
            adapter.setBeamPushUris(this.uris, NfcPlugin.getActivity(this.plugin));
            PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
            res.setKeepCallback(true);
            NfcPlugin.setPushCallback(this.plugin, this.callbackContext);
            this.callbackContext.sendPluginResult(res);
        } catch (IllegalArgumentException ex) {
            this.callbackContext.error(ex.getMessage());
        }
    }
}
