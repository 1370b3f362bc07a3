/*
 * Checks what MainActivity does on its first start, depending on READ_PHONE_STATE. Without the
 * permission, the latest alert dialog carries the permissions title. With it granted through
 * StartedApp, the Cordova web view loads the start page, and the plugin manager resolves each
 * service name to its plugin class.
 */
package net.velberio.marino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import net.velberio.plugins.AppLauncher.AppLauncher;
import net.velberio.plugins.DeviceInformation.DeviceInformation;
import net.velberio.plugins.KeyKeeper.KeyKeeper;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void withoutPhoneStatePermissionShowsThePermissionDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Robolectric keeps the last dialog shown, so the test needs no handle to it from the
        // activity.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permissionsDialogTitle), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void withPhoneStatePermissionLoadsTheStartPageWithThePluginsOfConfigXml() {
        StartedApp app = new StartedApp();

        // The SystemWebView is looked up by id 100, the same id the other tests use to reach the
        // Cordova web view.
        assertEquals("file://_/www/startPage.html", shadowOf((SystemWebView) app.activity.findViewById(100)).getLastLoadedUrl());
        assertTrue(app.plugin("AppLauncher") instanceof AppLauncher);
        assertTrue(app.plugin("DeviceInformation") instanceof DeviceInformation);
        assertTrue(app.plugin("KeyKeeper") instanceof KeyKeeper);
    }
}
