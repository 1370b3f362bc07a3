package net.velberio.plugins.DeviceInformation;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

/**
 * Class for retrieving device NFC availability
 */
public class NFCDetector {

    private Context mContext;

    /**
     * The constant name is what JavaScript receives, so renaming one changes the string callers
     * see.
     */
    public enum NFC_STATUS {
        NOT_INSTALLED, NOT_SUPPORTED, INACTIVE, ACTIVE;
    }

    public NFCDetector(Context context) {
        this.mContext = context;
    }

    /**
     * Check if the device supports Near Field Communication
     *
     * @return the NFC status of the device
     */
    public NFC_STATUS getNfcStatus() {
        // Order matters: a device without an adapter is NOT_INSTALLED even before KitKat, and
        // NOT_SUPPORTED is returned only when an adapter exists.
        NfcManager manager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        if (adapter == null) {
            return NFC_STATUS.NOT_INSTALLED;
        }

        // Versions prior to KitKat are reported as not supported
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return NFC_STATUS.NOT_SUPPORTED;
        }

        if (adapter != null && adapter.isEnabled()) {
            return NFC_STATUS.ACTIVE;

        } else {
            return NFC_STATUS.INACTIVE;
        }
    }
}
