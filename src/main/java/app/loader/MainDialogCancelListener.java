package app.loader;

import android.content.DialogInterface;

import net.velberio.marino.MainActivity;

public final class MainDialogCancelListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    public MainDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
       // exitApp is static and is reached through the instance; cancel also closes the app.
       activity.exitApp(this.activity);
    }
}
