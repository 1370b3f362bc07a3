/*
 * Tests the KeyKeeper plugin by running its actions through a StartedApp and checking the status
 * ordinal and message of the first result. The tests cover hashing, keeping a migration key as
 * user data on the account of type "marino", the analytics event logged under the
 * "UniversalAnalytics" tag, and sealing and unsealing data with the datakey. Before each test,
 * fields of DataProtectionKeyProvider and AnalyticsTracker are cleared, so a held instance from
 * one test does not carry into the next.
 */
package net.velberio.plugins.KeyKeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.lang.reflect.Field;

import net.velberio.marino.StartedApp;
import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeyKeeperTest {
    /**
     * PluginResult.getStatus returns an int, so the expected statuses are kept as the enum
     * ordinals.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private StartedApp app;

    /** Each test starts the app as a new process does: without the key provider and tracker of another */
    @Before
    public void startTheApp() throws Exception {
        // Sets each field whose declared type is the class itself to null. The null receiver works
        // only for static fields.
        for (Class<?> singleton : new Class<?>[] {DataProtectionKeyProvider.class, AnalyticsTracker.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        app = new StartedApp();
    }

    /**
     * Sends the action with its arguments to the plugin registered as "KeyKeeper" and keeps only
     * the first result the call produced.
     */
    private PluginResult keyKeeper(String action, Object... args) throws Exception {
        return app.execute("KeyKeeper", action, args).first();
    }

    private static void assertResult(int status, String message, PluginResult result) {
        assertEquals(status, result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void hashGivesTheSha1AndEveryCallNeedsAFirstArgument() throws Exception {
        assertResult(OK, AeSimpleSHA1.SHA1("marino"), keyKeeper("hash", "marino"));
        // An empty first argument is rejected with this message, even for hash.
        assertResult(ERROR, "KeyKeeper always requires at least 1st argument", keyKeeper("hash", ""));
    }

    @Test
    public void aMigrationKeyIsKeptInTheAppsAccount() throws Exception {
        // Before any setKey, reading the migration key fails.
        assertEquals(ERROR, keyKeeper("getKey", "migration").getStatus());

        assertResult(OK, "DONE", keyKeeper("setKey", "migration", "v1"));
        assertResult(OK, "v1", keyKeeper("getKey", "migration"));

        // The stored key shows up as user data named "migration" on the single account of type
        // "marino".
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("marino");
        assertEquals(1, accounts.length);
        assertEquals("v1", AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(accounts[0], "migration"));

        // Through setKey and getKey, the datakey can be neither written nor read.
        assertResult(ERROR, "datakey key cannot be set", keyKeeper("setKey", "datakey", "v1"));
        assertResult(ERROR, "Data Security Key cannot be read", keyKeeper("getKey", "datakey"));
    }

    @Test
    public void creatingTheAccountSendsAnAnalyticsEvent() throws Exception {
        keyKeeper("setKey", "migration", "v1");

        boolean sent = false;
        // Polls the log up to 100 times, 50 ms apart, for about 5 s, because the event may be
        // logged after setKey has returned.
        for (int i = 0; i < 100 && !sent; i++) {
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniversalAnalytics")) {
                sent |= item.msg.contains("KEYKEEPER_ACCOUNT_CREATE");
            }
        }
        assertTrue(sent);
    }

    /**
     * Asserts an error and returns the "code" field of its JSON message.
     */
    private static String code(PluginResult result) throws Exception {
        assertEquals(ERROR, result.getStatus());
        return new JSONObject(result.getMessage()).getString("code");
    }

    @Test
    public void dataEncodedWithTheDataKeyDecodesOnlyUnchanged() throws Exception {
        PluginResult encoded = keyKeeper("encode", "datakey", "segreto");
        assertEquals(OK, encoded.getStatus());
        JSONObject sealed = new JSONObject(encoded.getMessage());
        String data = sealed.getString("data");
        String hash = sealed.getString("hash");
        String fingerprint = sealed.getString("fingerprint");

        assertResult(OK, "segreto", keyKeeper("decode", "datakey", data, hash, fingerprint));
        // Sealing another value in between must not invalidate data sealed earlier.
        assertEquals(OK, keyKeeper("encode", "datakey", "altro").getStatus());
        assertResult(OK, "segreto", keyKeeper("decode", "datakey", data, hash, fingerprint));
        assertEquals("FingerprintMismatch", code(keyKeeper("decode", "datakey", data, hash, fingerprint + "x")));
        // Changes the first character between A and B. Either a failed hash check or an unreadable
        // hash is accepted.
        String changed = code(keyKeeper("decode", "datakey", (data.startsWith("A") ? "B" : "A") + data.substring(1), hash, fingerprint));
        assertTrue(changed.equals("HashMismatch") || changed.equals("InvalidHash"));
        // Leaving out the fingerprint argument makes the call itself invalid.
        assertEquals("InvalidDecodeCall", code(keyKeeper("decode", "datakey", data, hash)));
    }

    @Test
    public void theCrcKeyIsEmptyAsItsBytesAreHidden() throws Exception {
        // getKey for crckey answers OK with an empty message.
        assertResult(OK, "", keyKeeper("getKey", "crckey"));
    }
}
