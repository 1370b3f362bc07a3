/*
 * Stand-in. MainActivity names the classes that it starts at launch only in encoded form, and the
 * sources hold none of them. resolve(name) gives the app's class of that name where the app holds
 * one, and otherwise StartupTask, a plain task that only logs that it ran.
 */
package helpers;

import android.content.Context;
import android.util.Log;

public final class ClassResolver {

    public static Class<?> resolve(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return StartupTask.class;
        }
    }

    /** Built with the activity, then invoked through its method \u02cf and started as a Runnable */
    public static final class StartupTask implements Runnable {
        private static final String TAG = "StartupTask";
        private final Context context;

        public StartupTask(Context context) {
            this.context = context;
        }

        public void \u02cf() {
            Log.i(TAG, "start-up task invoked for " + context.getPackageName());
        }

        @Override
        public void run() {
            Log.i(TAG, "start-up task run for " + context.getPackageName());
        }
    }
}
