/*
 * Checks the time-sync alarm that MainActivity schedules. A first start sets one elapsed-realtime
 * alarm 10000 ms ahead, aimed at TimeSyncAlarmReceiver, and removes the stored NTP_TIME; a later
 * start does neither. Firing the alarm sends a request to a local SNTP responder and leaves a
 * single alarm set a period of 7200000 ms ahead.
 */
package net.velberio.marino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import helpers.TimeSyncAlarmReceiver;

import java.util.List;

import net.velberio.plugins.TimeSync.SntpResponder;
import net.velberio.plugins.TimeSync.TimeSyncUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncAlarmTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setTheDeviceClockToTheMachines() {
        // Sets the simulated device wall clock from the host clock, so the wall-clock time the app
        // reads is close to real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm was set, since the given elapsed time, delay ms ahead */
    private static void assertSyncAlarm(ScheduledAlarm alarm, long since, long delay) {
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The alarm was set at some moment between the start and now, so its trigger lies between
        // since plus delay and the current elapsed time plus delay; for since 500 and delay 10000,
        // any trigger from 10500 up to now plus 10000 passes.
        assertTrue(alarm.getTriggerAtMs() >= since + delay && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + delay);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TimeSyncAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        // The receiver gets the period and request code from extras; 7200000 is the period used
        // for the next alarm.
        assertEquals(7200000L, intent.getLongExtra("period", 0));
        assertEquals(0x8008, intent.getIntExtra("requestCode", 0));
    }

    @Test
    public void firstStartSetsTheSyncAlarmAndClearsTimeDataAndALaterStartNeither() {
        TimeSyncUtils utils = new TimeSyncUtils(application);
        SharedPreferences stored = application.getSharedPreferences("SYNC_TIME", 0);
        // Seeds time data; the first argument is what NTP_TIME reads back later, as the second
        // start shows.
        utils.storeTimeData(1000000, 1000200, 5000, 200);
        long start = SystemClock.elapsedRealtime();

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(1, alarms().size());
        assertSyncAlarm(alarms().get(0), start, 10000);
        // The first start removes NTP_TIME but keeps LATEST_LOCAL_DELTA_ERROR, so only part of the
        // time data is cleared.
        assertFalse(stored.contains("NTP_TIME"));
        assertTrue(stored.contains("LATEST_LOCAL_DELTA_ERROR"));

        utils.storeTimeData(1000000, 1000200, 5000, 200);
        Robolectric.buildActivity(MainActivity.class).setup();

        // Still one alarm: the second start neither adds an alarm nor clears the freshly stored
        // NTP_TIME.
        assertEquals(1, alarms().size());
        assertEquals(1000000, stored.getLong("NTP_TIME", 0));
    }

    @Test
    public void firingTheAlarmSyncsAndSetsTheNextAlarmAPeriodAhead() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ScheduledAlarm alarm = alarms().get(0);

        long fired = SystemClock.elapsedRealtime();
        try (SntpResponder responder = new SntpResponder(0)) {
            // Sending the pending intent delivers the broadcast, and idling the main looper runs
            // the receiver.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();

            // The responder is closed by try-with-resources only after it has seen the request.
            assertTrue(responder.awaitRequests(1));
        }
        // One alarm remains, so the rescheduled alarm takes the old one's place, timed from the
        // moment the alarm fired.
        assertEquals(1, alarms().size());
        assertSyncAlarm(alarms().get(0), fired, 7200000);
    }
}
