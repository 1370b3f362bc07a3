/*
 * Drives MainActivity's permission dialogs, its handling of launch links and its lifecycle calls
 * through Robolectric. In the permission flow, a positive press on the first dialog requests
 * READ_PHONE_STATE with code 0x29A, and a denial swaps the dialog message. The next press then
 * either asks again or opens the app settings, depending on the rationale flag set in the package
 * manager shadow. The start page loads once the permission is granted, whether through the result
 * callback or on return from the settings. Link tests read the query kept in default shared
 * preferences.
 */
package net.velberio.marino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.loader.MainDialogCancelListener;
import app.loader.MainDialogClickListener;
import app.loader.PermissionRequestListener;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private static final String[] PHONE_STATE_ONLY = {PHONE_STATE};

    /** Presses a button of the dialog on screen */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs any work the click posted, such as a new dialog or a started
        // activity, before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPhoneStateRequested(MainActivity activity, int requestCode) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(PHONE_STATE_ONLY, request.requestedPermissions);
    }

    /**
     * Leaves the activity showing the dialog that follows one denial, and returns the controller
     * so callers can drive the lifecycle further; the rationale flag is set before the activity is
     * built so it is in place when the denial is handled.
     */
    private static ActivityController<MainActivity> deniedOnce(boolean showRationale) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, showRationale);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        press(AlertDialog.BUTTON_POSITIVE);
        assertPhoneStateRequested(activity, 0x29A);
        // The denial is delivered by calling the result callback directly, as the system would
        // after the user declines.
        activity.onRequestPermissionsResult(0x29A, PHONE_STATE_ONLY, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permissionsDialogInfo2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return controller;
    }

    @Test
    public void deniedForGoodTheDialogOpensTheAppSettingsOrExits() {
        // With no rationale to show, the positive button leads to the app settings rather than to
        // a new request.
        MainActivity activity = deniedOnce(false).get();

        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI built from its package name.
        assertEquals(Uri.parse("package:net.velberio.marino"), settings.getData());

        // The negative button of the same dialog finishes the activity.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedInTheAppSettingsTheStartPageLoadsOnReturn() {
        ActivityController<MainActivity> controller = deniedOnce(false);
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);

        // Only the lifecycle of returning to the activity runs here and no permission callback is
        // made, so the page has to load as part of that return.
        controller.pause().stop().restart().start().resume();

        assertEquals("file://_/www/startPage.html", shadowOf((SystemWebView) controller.get().findViewById(100)).getLastLoadedUrl());
    }

    @Test
    public void deniedWithTheRationaleToShowTheDialogAsksAgain() {
        MainActivity activity = deniedOnce(true).get();
        // Kept to prove that the positive press makes a second request rather than leaving the
        // first one as the latest.
        PermissionsRequest firstRequest = shadowOf(activity).getLastRequestedPermission();

        press(AlertDialog.BUTTON_POSITIVE);

        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        assertPhoneStateRequested(activity, 0x29A);
    }

    @Test
    public void grantedTheStartPageLoads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grant is recorded in the application shadow as well as passed to the callback, so
        // both sources agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);

        activity.onRequestPermissionsResult(0x29A, PHONE_STATE_ONLY, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals("file://_/www/startPage.html", shadowOf((SystemWebView) activity.findViewById(100)).getLastLoadedUrl());
    }

    private static String storedQuery() {
        // Reads the key queryStringAppSchema; null means no link query was kept.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("queryStringAppSchema", null);
    }

    /**
     * A view intent whose link carries the query a=1&b=2, the part the app keeps.
     */
    private static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("marino://open?a=1&b=2"));

    @Test
    public void aLaunchByLinkKeepsItsQueryForAppLauncher() throws Exception {
        StartedApp app = new StartedApp(LINK);

        assertEquals("a=1&b=2", storedQuery());
        // AppLauncher hands back the stored query as an OK result whose text is the query.
        PluginResult result = app.execute("AppLauncher", "getQueryStringLaunchingParamsFromUrlSchema").first();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("a=1&b=2", result.getStrMessage());
    }

    @Test
    public void aLinkHandedToTheRunningAppIsKeptAndAPlainLaunchKeepsNone() {
        // ACTION_MAIN carries no data, so no query is stored.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertNull(storedQuery());

        controller.newIntent(LINK);

        assertEquals("a=1&b=2", storedQuery());
        // Pausing leaves the stored query in place.
        controller.pause();
        assertEquals("a=1&b=2", storedQuery());
    }

    /**
     * Counts log lines under the tag ReflectionMonitor that name com.facebook.FacebookSdk; each
     * one marks one lookup of that class.
     */
    private static int facebookLookups() {
        int lookups = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReflectionMonitor")) {
            lookups += item.msg.contains("com.facebook.FacebookSdk") ? 1 : 0;
        }
        return lookups;
    }

    @Test
    public void createResumeAndPauseReachTheFacebookSdkWrapperWithoutTheSdk() {
        // Create alone gives one lookup, start and resume together add one more, and pause adds
        // another, so each counted step reaches the wrapper even though the SDK class is absent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(1, facebookLookups());
        controller.start().resume();
        assertEquals(2, facebookLookups());
        controller.pause();
        assertEquals(3, facebookLookups());
    }

    @Test
    public void theDialogListenersCloseTheAppOrAskForTheMissingPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The listeners work when called with a null dialog and index 0; PermissionRequestListener
        // requests READ_PHONE_STATE with code 666, not the 0x29A the dialog flow uses.
        new PermissionRequestListener(activity).onClick(null, 0);
        assertPhoneStateRequested(activity, 666);

        new MainDialogClickListener(activity).onClick(null, 0);
        assertTrue(activity.isFinishing());

        // A fresh activity is built because the first one is already finishing, which would make
        // the next isFinishing check pass regardless of the cancel listener.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        new MainDialogCancelListener(other).onClick(null, 0);
        assertTrue(other.isFinishing());
    }
}
