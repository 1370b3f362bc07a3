package net.velberio.marino;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** MainActivity started as its user finds it, with READ_PHONE_STATE granted, and its plugins driven as Cordova drives them. */
public final class StartedApp {
    public final MainActivity activity;
    public final CordovaWebView webView;

    public StartedApp(Intent intent) {
        // Granted before the activity is built, so setup() skips the permission dialog and loads
        // the start page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The CordovaWebView holds the plugin manager that plugin() reads.
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    public StartedApp() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Runs the action as Cordova's plugin manager does, and gives the callback that records its results */
    public Callback execute(String service, String action, Object... args) throws Exception {
        Callback callback = new Callback(webView);
        // A false return means the plugin does not know the action; this answers it with
        // INVALID_ACTION, as Cordova does.
        if (!plugin(service).execute(action, new JSONArray(args), callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return callback;
    }

    /** Records the results that reach the page: a callback ends with its first result that does not keep it */
    public static final class Callback extends CallbackContext {
        /**
         * Copy-on-write, so results a plugin sends from another thread are safe to read while
         * first() polls.
         */
        public final CopyOnWriteArrayList<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

        public Callback(CordovaWebView webView) {
            super("callback", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Read before sending, because a result that does not keep the callback finishes it;
            // later results are dropped as the page would never get them.
            boolean finishedBefore = isFinished();
            super.sendPluginResult(result);
            if (!finishedBefore) {
                results.add(result);
            }
        }

        /** The first result, waited for up to 10 s */
        public PluginResult first() throws InterruptedException {
            // 200 tries of 50 ms give about 10 s; if nothing arrived, get(0) throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < 200 && results.isEmpty(); i++) {
                Thread.sleep(50);
            }
            return results.get(0);
        }
    }
}
