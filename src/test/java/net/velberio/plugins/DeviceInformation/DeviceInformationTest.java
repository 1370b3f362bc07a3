/*
 * Tests the DeviceInformation plugin through StartedApp. deviceID answers a 40-character lowercase
 * hex id that matches the hash DeviceIdProvider stores. Without READ_PHONE_STATE, it first
 * requests phone-state and location permissions and picks its id from the answer. getNfcStatus
 * maps hardware and adapter state to NOT_INSTALLED, INACTIVE or ACTIVE, and openWirelessSettings
 * opens the NFC settings screen.
 */
package net.velberio.plugins.DeviceInformation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import net.velberio.marino.StartedApp;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {
    /**
     * The order matters: deviceIdAnswered pairs each grant with the permission at the same index.
     */
    private static final String[] ASKED = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private final StartedApp app = new StartedApp();
    private final Application application = RuntimeEnvironment.getApplication();

    private String deviceId() throws Exception {
        PluginResult result = app.execute("DeviceInformation", "deviceID", "").first();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void deviceIdIsTheSha1OfTheStoredId() throws Exception {
        String id = deviceId();

        // Forty lowercase hex digits is the length of a SHA-1 digest written in hex.
        assertTrue(id.matches("[0-9a-f]{40}"));
        // A second call gives the same id, so the id stays stable across requests.
        assertEquals(id, deviceId());
        assertEquals(id, DeviceIdProvider.getHashedDeviceIDFromPreferences(application));
    }

    /** Asks for the device id without READ_PHONE_STATE and answers Cordova's request with the grants, none if interrupted */
    private String deviceIdAnswered(int... grants) throws Exception {
        // StartedApp granted the permission, so it is revoked here to make the plugin ask.
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The callback is kept because its result arrives only after the permission answer below.
        StartedApp.Callback callback = app.execute("DeviceInformation", "deviceID", "");
        PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);

        for (int i = 0; i < grants.length; i++) {
            // Only the granted entries are recorded in the shadow, so later permission checks
            // agree with the answer.
            if (grants[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(application).grantPermissions(ASKED[i]);
            }
        }
        // Arrays.copyOf trims the permission list to the number of grants, so a call with no
        // grants sends empty arrays, the form of an interrupted request.
        app.activity.onRequestPermissionsResult(request.requestCode, Arrays.copyOf(ASKED, grants.length), grants);
        return callback.first().getStrMessage();
    }

    @Test
    public void withoutThePermissionADeniedAnswerGivesAFallbackId() throws Exception {
        String id = deviceIdAnswered(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        assertTrue(id.matches("[0-9a-f]{40}"));
        assertEquals(id, DeviceIdProvider.getHashedDeviceIDFromPreferences(application));
    }

    @Test
    public void anInterruptedRequestGivesAFallbackId() throws Exception {
        // The telephony shadow is told that phone state is not readable, matching the revoked
        // permission.
        shadowOf(application.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertTrue(deviceIdAnswered().matches("[0-9a-f]{40}"));
    }

    @Test
    public void withoutThePermissionPhoneStateGrantedWithoutLocationGivesTheDefaultId() throws Exception {
        String id = deviceIdAnswered(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        // Phone state granted alone leads to the MODE_DEFAULT hash rather than the fallback id
        // kept in preferences.
        assertEquals(DeviceIdProvider.getHashedDeviceID(application, DeviceIdProvider.MODE_DEFAULT), id);
    }

    private String nfcStatus() throws Exception {
        return app.execute("DeviceInformation", "getNfcStatus").first().getStrMessage();
    }

    @Test
    public void withoutNfcHardwareNfcIsNotInstalled() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("NOT_INSTALLED", nfcStatus());
    }

    @Test
    public void nfcStatusFollowsTheAdaptersState() throws Exception {
        // With the NFC feature declared, the answer follows the adapter's enabled flag.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(application));
        adapter.setEnabled(false);
        assertEquals("INACTIVE", nfcStatus());
        adapter.setEnabled(true);
        assertEquals("ACTIVE", nfcStatus());
    }

    @Test
    public void openWirelessSettingsOpensTheNfcSettings() throws Exception {
        PluginResult result = app.execute("DeviceInformation", "openWirelessSettings").first();

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // getMessage returns the encoded message, so a boolean true reads as the text "true".
        assertEquals("true", result.getMessage());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
    }
}
