/*
 * Dialog click listener that exits the app through MainActivity.exitApp on the stored activity,
 * whichever button id is clicked.
 */
package app.loader;

import android.content.DialogInterface;

import net.velberio.marino.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    public MainDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
       MainActivity.exitApp(activity);
    }
}
