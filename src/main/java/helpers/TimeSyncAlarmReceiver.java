package helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

/**
 * Receives the time synchronisation alarm that MainActivity sets: forces a synchronisation and
 * sets the next one-shot alarm "period" ms ahead, with the same intent and request code.
 */
public class TimeSyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new TimeSyncUtils(context).forceSynchronization();

        // A missing period gives 0, which sets the next alarm for now.
        long period = intent.getLongExtra("period", 0);
        int requestCode = intent.getIntExtra("requestCode", 0);

        // The same intent is passed on, so period and requestCode carry over to every later alarm.
        PendingIntent nextAlarm = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The alarm is delivered at the next wake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, nextAlarm);
    }
}
