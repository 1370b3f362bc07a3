package app.loader;

import android.util.Log;

import java.util.Arrays;

/**
 * Reports a lookup by reflection or by resource name that found nothing, naming where it failed
 * and what was missing.
 */
public final class ReflectionMonitor {
    private static final String TAG = "ReflectionMonitor";

    /**
     * Static methods only, so no instance is ever made.
     */
    private ReflectionMonitor() {
    }

    public static void classNotFound(String where, String className) {
        Log.w(TAG, where + ": class not found: " + className);
    }

    public static void identifierNotFound(String where, String name, String type) {
        Log.w(TAG, where + ": no identifier for " + type + " " + name);
    }

    public static void resourceNotFound(String where, int id) {
        // Shown in hex, as resource ids are usually read. For example, 2131230720 logs as
        // 0x7f080000.
        Log.w(TAG, where + ": resource not found: 0x" + Integer.toHexString(id));
    }

    public static void methodNotFound(String where, Class owner, String name, Class[] params) {
        // Arrays.toString lists the parameter types, as in [class java.lang.String, int].
        Log.w(TAG, where + ": method not found: " + owner.getName() + "." + name + Arrays.toString(params));
    }
}
