/*
 * Dialog button listener that ends the app through MainActivity.exitApp, using the activity given
 * at construction.
 */
package app.loader;

import android.content.DialogInterface;

import net.velberio.marino.MainActivity;

public final class MainDialogCancelListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    public MainDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
       // Cancel also closes the app.
       MainActivity.exitApp(activity);
    }
}
