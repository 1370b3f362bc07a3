/*
 * Dialog click listener that asks the system for every permission MainActivity reports as missing.
 */
package app.loader;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import net.velberio.marino.MainActivity;

public final class PermissionRequestListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    public PermissionRequestListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
        // The answer arrives through the activity's permission-result callback under request code
        // 666, so that handler must check the same code.
        ActivityCompat.requestPermissions(
            this.activity,
            MainActivity.getMissingPermissions(this.activity).toArray(
                new String[MainActivity.getMissingPermissions(this.activity).size()]
            ),
            666 /* request code */
        );
    }
}
