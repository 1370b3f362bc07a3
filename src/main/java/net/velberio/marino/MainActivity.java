/*
 * Starts a Cordova web app. On creation it schedules a one-shot time-sync broadcast when none is
 * pending, clears time data only in that case, and forces a synchronization. It then builds helper
 * objects from class names returned by decode and reflection, and starts one of them on a new
 * thread. makeWebViewEngine installs a WebViewClient built the same way. handleIntent copies the
 * VIEW query string into default shared preferences on a new intent, on resume when not yet
 * handled, and on pause. On Android M and later the start page loads only after
 * checkRequiredPermissions finds every required permission granted.
 */
package net.velberio.marino;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import app.loader.FacebookSdkWrapper;

import helpers.ClassResolver;
import helpers.TimeSyncAlarmReceiver;
import helpers.WebClassResolver;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {
    /**
     * decode reads this table. With index 0, a given position reads only the entries at
     * 12-2*position and 13-2*position.
     */
    private static final short[] ENCODED = {112, 55, -10, -88, 3146, 1475, 3146, 1362, 3146, -4350, 3146, 4350, 3146, -2067};
    private static int seed = 19;

    /**
     * handleIntent sets this to true. onResume skips its own handleIntent call when onNewIntent
     * already handled the intent, then resets the flag to false.
     */
    private Boolean intentHandled = false;
    /**
     * openAppSettings sets this; onResume clears it and re-checks permissions with alreadyChecked
     * set to true.
     */
    private boolean appSettingsOpened = false;
    private final String[] requiredPermissions = {"android.permission.READ_PHONE_STATE"};
    /**
     * Both lists are rebuilt from scratch on every checkRequiredPermissions call; the second holds
     * the denied permissions for which no rationale would be shown.
     */
    private ArrayList<String> missingPermissions = new ArrayList<>();
    private ArrayList<String> neverAskPermissions = new ArrayList<>();

    /**
     * onRequestPermissionsResult matches on this code, so results for other codes never trigger a
     * re-check.
     */
    private final int permissionRequestCode = 0x29A;
    private final int alternateRequestCode = 0x309;
    private final String permissionsLogTag = "PermissionsCheck";

    /**
     * Opens this app's page in the system settings as a new task that is kept out of history and
     * recents.
     */
    public static void openAppSettings(MainActivity activity) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        settingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // The permissions are checked again when the user comes back from the settings
        activity.appSettingsOpened = true;
        activity.startActivity(settingsIntent);
    }

    /**
     * On API 21 and above, finishAndRemoveTask also drops the task from recents; older versions
     * only finish the activity.
     */
    public static void exitApp(MainActivity activity) {
        Log.i("PermissionsCheck", "però li ho già chiesti all'utente e quindi termino l'app");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }

    /**
     * Returns the live list rather than a copy, holding whatever the most recent
     * checkRequiredPermissions call found.
     */
    public static ArrayList<String> getMissingPermissions(MainActivity activity) {
        return activity.missingPermissions;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TimeSyncUtils tsUtils = new TimeSyncUtils(this);

        FacebookSdkWrapper.initialize(this);
        boolean isFirstRunAfterReboot = false;

        /**
         * Init AlarmManager to trigger periodic synchronizations
         */
        Intent intent = new Intent(this, TimeSyncAlarmReceiver.class);

        // With FLAG_NO_CREATE the lookup returns null instead of creating an intent. Intent
        // matching ignores extras, so the extras added below do not affect this lookup on later
        // launches.
        PendingIntent timeSyncRecurrentAlarm = PendingIntent.getBroadcast(this, 0x8008,
                intent,
                PendingIntent.FLAG_NO_CREATE);

        // alarm has not been set previously (first time it is run or because of reboot)
        if (timeSyncRecurrentAlarm == null) {
            // 120 * 60 * 1000 = 7,200,000 ms. The alarm set below fires once; the period travels
            // only as an extra for the receiver.
            long syncTimingsMillisecs = 120 * 60 * 1000; //120 min in millisec

            intent.putExtra("period", syncTimingsMillisecs);
            intent.putExtra("requestCode", 0x8008);

            timeSyncRecurrentAlarm = PendingIntent.getBroadcast(this, 0x8008,
                    intent,
                    0);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot, including sleep, and does not wake the device;
            // the first broadcast comes 10,000 ms from now.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() +
                            10000, //10 sec
                    timeSyncRecurrentAlarm);

            isFirstRunAfterReboot = true;
        }

        // This stays false when a pending intent already existed, so time data is cleared only
        // when the alarm was freshly scheduled.
        if (isFirstRunAfterReboot) {
            Log.i(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");
            tsUtils.clearTimeData();
        }

        // Runs on every creation, whether or not the alarm was just set.
        tsUtils.forceSynchronization();

        Object startupTask;
        try {
            // Reflection wraps exceptions thrown inside the constructor in
            // InvocationTargetException; getCause unwraps them so the original exception
            // propagates.
            startupTask = ClassResolver.resolve(decode((short) 0, (short) 0, (byte) 0)).getDeclaredConstructor(Context.class).newInstance(this);
        } catch (Throwable cause) {
            throw sneakyThrow(cause.getCause());
        }
        try {
            ClassResolver.resolve(decode((short) 0, (short) 0, (byte) 0)).getMethod("\u02cf").invoke(startupTask);
        } catch (Throwable cause) {
            throw sneakyThrow(cause.getCause());
        }

        Runnable backgroundTask;
        try {
            // The class for position 3 must implement Runnable. It runs on its own thread, so
            // onCreate continues without waiting for it.
            backgroundTask = (Runnable) ClassResolver.resolve(decode((short) 0, (short) 0, (byte) 3)).getDeclaredConstructor(Context.class).newInstance(this);
        } catch (Throwable cause) {
            throw sneakyThrow(cause.getCause());
        }
        new Thread(backgroundTask).start();

        // The query string is stored before any page is loaded.
        handleIntent(getIntent());

        launchUrl = "file://_/www/startPage.html";

        // A partire da Marshmallow richiedo i permessi se necessario
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // With false, a missing permission brings up the request dialog, and loadUrl runs
            // later only from inside checkRequiredPermissions. Below M, permissions are granted at
            // install, so the page loads at once.
            checkRequiredPermissions(false);
        }
        else {
            loadUrl(launchUrl);
        }
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        // Cordova calls this while building the web view; the casts assume the default system
        // engine.
        CordovaWebViewEngine engine = super.makeWebViewEngine();
        final SystemWebView systemWebView = (SystemWebView) engine.getView();

        SystemWebViewEngine webEngine = (SystemWebViewEngine) engine;

        AssetManager assets = getAssets();
        Object drawableUtils;
        try {
            // The class for position 1 needs a public no-argument constructor; the instance
            // becomes the fourth constructor argument below.
            drawableUtils = WebClassResolver.resolve(decode((short) 0, (short) 0, (byte) 1)).getDeclaredConstructor().newInstance();
        } catch (Throwable cause) {
            throw sneakyThrow(cause.getCause());
        }
        WebViewClient webViewClient;
        try {
            // The constructor is looked up by the exact signature SystemWebViewEngine,
            // AssetManager, String and the class for position 4, so the object above must be an
            // instance of that class.
            webViewClient = (WebViewClient) WebClassResolver.resolve(decode((short) 0, (short) 0, (byte) 2)).getDeclaredConstructor(SystemWebViewEngine.class, AssetManager.class, String.class, WebClassResolver.resolve(decode((short) 0, (short) 0, (byte) 4))).newInstance(webEngine, assets, "file://_/", drawableUtils);
        } catch (Throwable cause) {
            throw sneakyThrow(cause.getCause());
        }
        // Replaces the client Cordova set up, so page loads in this view pass through the new
        // client.
        systemWebView.setWebViewClient(webViewClient);

        return engine;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls in onResume and onPause see this intent rather
        // than the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        FacebookSdkWrapper.activate(this);

        if (intentHandled == false) {
            handleIntent(getIntent());
        }

        // After the reset, the next resume handles the current intent again unless onNewIntent
        // runs first.
        intentHandled = false;

        if (appSettingsOpened) {
            appSettingsOpened = false;
            checkRequiredPermissions(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        FacebookSdkWrapper.deactivate(this);

        // Rewrites the preference from the current intent, so a pause leaves it matching that
        // intent.
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        String data = null;
        String action = intent.getAction();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        if (Intent.ACTION_VIEW.equals(action)) {
            data = intent.getData().getQuery();

            editor.putString("queryStringAppSchema", data).apply();

            Log.d(TAG, "Query string: " + data);

        }
        else
        {
            editor.putString("queryStringAppSchema", null).apply();
            Log.d(TAG, "Query string non trovata: svuotata");
        }

        intentHandled = true;
    }

    private void checkRequiredPermissions(boolean alreadyChecked) {
        Log.i(permissionsLogTag,"Invocato checkRequiredPermissions con alreadyChecked = " + alreadyChecked);

        // Clearing first stops repeated checks from piling up duplicate entries.
        missingPermissions.clear();
        neverAskPermissions.clear();

        // Check permissions
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(permission);

                // Android also returns false for a permission that has never been requested, so on
                // the first check every denied permission lands here as well. That pass ignores
                // this list because alreadyChecked is false.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Log.i(permissionsLogTag, "L'utente ha spuntato \"Non chiedere più\" per il permesso " + permission);
                    neverAskPermissions.add(permission);
                }
            }
        }

        // If there are missing permissions
        if (missingPermissions.size() > 0) {
            Log.i(permissionsLogTag, "Uno o più permessi non sno concessi");

            // not already tried to ask for permissions
            if (!alreadyChecked) {
                Log.i(permissionsLogTag, "Tento quindi di richiederli all'utente");

                AlertDialog alertDialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.permissionsDialogTitle))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.permissionsDialogInfo)))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.permissionsDialogRequest),  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(MainActivity.this, requiredPermissions, permissionRequestCode);
                            }
                        }
                     )
                    .setNegativeButton(getResources().getString(R.string.permissionsDialogExit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                exitApp(MainActivity.this);
                            }
                        }
                     ).create();

                alertDialog.show();

                // Returning here skips loadUrl; the page loads only when a later check finds
                // nothing missing.
                return;
            }
            else {
                AlertDialog alertDialog;

                // Permissions have already been asked for.

                if (missingPermissions.size() > 0 && neverAskPermissions.size() > 0) {
                // user has refused permissions checking "Do not ask any more"
                    alertDialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.permissionsDialogTitle))
                        .setMessage(getResources().getString(R.string.permissionsDialogInfo2))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.permissionsDialogAccept),  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openAppSettings(MainActivity.this);
                            }
                            }
                        )
                        .setNegativeButton(getResources().getString(R.string.permissionsDialogExit),  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    exitApp(MainActivity.this);
                                }
                            }
                        ).create();

                } else {
                    // user has refused ALL permissions but never checked "Do not ask any more"
                    alertDialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.permissionsDialogTitle))
                        .setMessage(getResources().getString(R.string.permissionsDialogInfo2))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.permissionsDialogAccept),  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                   ActivityCompat.requestPermissions(MainActivity.this, requiredPermissions, permissionRequestCode);
                                }
                            }
                        )
                        .setNegativeButton(getResources().getString(R.string.permissionsDialogExit),  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                exitApp(MainActivity.this);
                            }
                            }
                        ).create();
                }

                alertDialog.show();

                return;
            }
        }

        Log.i(permissionsLogTag, "Tutti i permessi sono stati garantiti quindi continuo con la normale esecuzione dell'app :D");
        // Reached only when no required permission is missing.
        loadUrl(launchUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Re-check permissions after the user's answer
        if (requestCode == permissionRequestCode) {
            checkRequiredPermissions(true);
        }
    }

    // Builds a string from the encoded table
    private static String decode(short index, short offset, byte position) {
        int i = 11 - position * 2;
        short[] data = ENCODED;
        int length = index * 3 + 3;
        int current = offset * 2 + 111;
        int count = 0;
        char[] chars = new char[length];
        if (data == null) {
            current = current + -i + 3081;
        }
        while (true) {
            i++;
            chars[count] = (char) current;
            if (++count == length) {
                return new String(chars);
            }
            current = current + -data[i] + 3081;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
