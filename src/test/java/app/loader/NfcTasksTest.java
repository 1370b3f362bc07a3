/*
 * Robolectric tests of the loader's NFC tasks against the Cordova NFC plugin, registered on a
 * started app's web view. Mock tags with a fixed id and chosen techs are put in the plugin's
 * intent. NfcIntentRunnable must turn each discovery action into the matching document event
 * script and then clear the intent. The read-only and beam push tasks must report their errors
 * through a callback.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.chariotsolutions.nfc.plugin.NfcPlugin;

import net.velberio.marino.StartedApp;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTasksTest {
    // TagTechnology's numbers of the NFC-A, NDEF and NDEF formatable techs
    private static final int NFC_A = 1;
    private static final int NDEF = 6;
    private static final int NDEF_FORMATABLE = 7;
    private static final byte[] ID = {4, 17, 42};

    private final StartedApp app = new StartedApp();
    private final NfcPlugin plugin = new NfcPlugin();

    public NfcTasksTest() {
        app.webView.getPluginManager().addService(new PluginEntry("NFC", plugin));
        app.webView.getPluginManager().getPlugin("NFC");
    }

    private static Tag tag(int tech) {
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 2); // read-write
        ndef.putInt("ndeftype", 2); // NFC Forum type 2
        // Each tech in the list gets its own extras bundle, in the same order. Only an NDEF tech
        // gets the NDEF extras, whose max length of 137 shows up in the ndef-mime event.
        return Tag.createMockTag(ID, new int[] {NFC_A, tech}, new Bundle[] {new Bundle(), tech == NDEF ? ndef : new Bundle()}, 1);
    }

    /** Runs NfcIntentRunnable on an intent of the action with the tag, and gives the script that reached the page */
    private String handle(String action, Tag tag) {
        // The tag is carried in EXTRA_TAG of an intent with the given action, set directly into
        // the plugin.
        NfcPlugin.setIntent(plugin, new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag));

        new NfcIntentRunnable(plugin).run();

        Intent handled = NfcPlugin.getIntent(plugin);
        // After handling, the plugin's intent must be cleared, with no action and no extras.
        assertNull(handled.getAction());
        assertNull(handled.getExtras());
        // The last JavaScript evaluated on the web view is the event the runnable fired.
        return shadowOf((SystemWebView) app.webView.getView()).getLastEvaluatedJavascript();
    }

    @Test
    public void eachDiscoveredTagReachesThePageAsItsEvent() {
        String tagEvent = handle(NfcAdapter.ACTION_TAG_DISCOVERED, tag(NFC_A));
        // The id bytes 4, 17, 42 appear as a JSON array in the tag event.
        assertTrue(tagEvent.startsWith("cordova.fireDocumentEvent('tag'") && tagEvent.contains("\"id\":[4,17,42]"));

        String ndefMime = handle(NfcAdapter.ACTION_NDEF_DISCOVERED, tag(NDEF));
        assertTrue(ndefMime.startsWith("cordova.fireDocumentEvent('ndef-mime'") && ndefMime.contains("\"maxSize\":137"));

        // With TECH_DISCOVERED the tag's tech chooses the event: NDEF gives ndef, and NDEF
        // formatable gives ndef-formatable.
        assertTrue(handle(NfcAdapter.ACTION_TECH_DISCOVERED, tag(NDEF)).startsWith("cordova.fireDocumentEvent('ndef'"));
        assertTrue(handle(NfcAdapter.ACTION_TECH_DISCOVERED, tag(NDEF_FORMATABLE)).startsWith("cordova.fireDocumentEvent('ndef-formatable'"));
    }

    @Test
    public void anIntentWithoutActionChangesNothing() {
        Intent intent = new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag(NFC_A));
        NfcPlugin.setIntent(plugin, intent);

        new NfcIntentRunnable(plugin).run();

        // With no action the very same intent object stays in place and no script is run.
        assertSame(intent, NfcPlugin.getIntent(plugin));
        assertNull(shadowOf((SystemWebView) app.webView.getView()).getLastEvaluatedJavascript());
    }

    private PluginResult errorOf(Runnable task, StartedApp.Callback callback) throws Exception {
        task.run();
        PluginResult result = callback.first();
        // The task runs synchronously, so the callback's first result is already there to check as
        // an error.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result;
    }

    @Test
    public void aTagWithoutNdefCannotBeMadeReadOnly() throws Exception {
        StartedApp.Callback callback = new StartedApp.Callback(app.webView);
        // The tag only has NFC-A, so the read-only task cannot find NDEF on it.
        assertEquals("Tag is not NDEF", errorOf(new TagReadOnlyTask(plugin, tag(NFC_A), callback), callback).getStrMessage());
    }

    @Test
    public void beamPushNeedsNfcHardware() throws Exception {
        // Without NFC hardware the beam push task reports NO_NFC.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        StartedApp.Callback noNfc = new StartedApp.Callback(app.webView);
        assertEquals("NO_NFC", errorOf(new NfcBeamPushTask(plugin, noNfc, null), noNfc).getStrMessage());
    }

    @Test
    public void beamPushIsRefusedWhileNdefPushIsOff() throws Exception {
        // With FEATURE_NFC reported the hardware check passes, and the test expects the task to
        // stop at NDEF push being off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        StartedApp.Callback pushOff = new StartedApp.Callback(app.webView);
        assertEquals("NDEF_PUSH_DISABLED", errorOf(new NfcBeamPushTask(plugin, pushOff, null), pushOff).getStrMessage());
    }
}
