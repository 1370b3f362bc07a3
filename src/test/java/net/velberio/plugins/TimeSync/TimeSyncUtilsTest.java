/*
 * Tests TimeSyncUtils against an SntpResponder running one hour ahead, and against the values it
 * keeps in the "SYNC_TIME" preferences: NTP_TIME, LOCAL_TIME, ELS_TIME_WHEN_UPD and
 * LATEST_LOCAL_DELTA_ERROR. Robolectric's SystemClock is set to the machine time before each test,
 * and idling the main looper advances elapsedRealtime, so elapsed time since a sync can be checked
 * exactly. The tests cover a sync, repeat syncs only when a value is missing, clearing, a change
 * of boot count, and a sync with no server answering.
 */
package net.velberio.plugins.TimeSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncUtilsTest {
    private static final long HOUR = 3600000;

    private final TimeSyncUtils utils = new TimeSyncUtils(RuntimeEnvironment.getApplication());

    @Before
    public void setTheDeviceClockToTheMachines() {
        // Keeps the device clock in step with the machine, so LOCAL_TIME comes out about one hour
        // behind the server time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SYNC_TIME", 0);
    }

    @Test
    public void syncStoresTheServerTimeAndCountsTheElapsedTimeOnIt() throws Exception {
        long ntpTime;
        try (SntpResponder responder = new SntpResponder(HOUR)) {
            long before = System.currentTimeMillis() + HOUR;
            ntpTime = utils.getAndStoreCurrentNptTime();
            long after = System.currentTimeMillis() + HOUR;
            // The server time must fall between the shifted clock read before and after the call,
            // with 50 ms of slack on each side.
            assertTrue(ntpTime >= before - 50 && ntpTime <= after + 50);
        }

        SharedPreferences stored = stored();
        assertEquals(ntpTime, stored.getLong("NTP_TIME", 0));
        assertEquals(SystemClock.elapsedRealtime(), stored.getLong("ELS_TIME_WHEN_UPD", 0));
        long localTime = stored.getLong("LOCAL_TIME", 0);
        // The stored delta is local minus server time, here about -3600000 ms, within 2000 ms.
        assertEquals(localTime - ntpTime, stored.getLong("LATEST_LOCAL_DELTA_ERROR", 0));
        assertEquals(-HOUR, localTime - ntpTime, 2000);
        assertFalse(utils.shouldSynchronizeTime());

        // Advances the Robolectric clock by 5 s. The real time is then the stored server time plus
        // the elapsed time since ELS_TIME_WHEN_UPD, that is ntpTime + 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ntpTime + 5000, utils.getRealSyncTime());
    }

    @Test
    public void doSyncIfNeededAsksTheServerOnlyWhileAValueIsMissing() throws Exception {
        try (SntpResponder responder = new SntpResponder(HOUR)) {
            utils.DoSyncIfNeeded();
            assertEquals(1, responder.requests.get());

            utils.DoSyncIfNeeded();
            assertEquals(1, responder.requests.get());

            // With one value missing, the next call asks the server again.
            stored().edit().remove("LOCAL_TIME").commit();
            utils.DoSyncIfNeeded();
            assertEquals(2, responder.requests.get());
        }
    }

    @Test
    public void clearTimeDataKeepsOnlyTheDelta() {
        // Arguments are server time, local time, elapsed time and delta, matching NTP_TIME
        // 1000000, LOCAL_TIME 1000200, ELS_TIME_WHEN_UPD 5000 and LATEST_LOCAL_DELTA_ERROR 200.
        utils.storeTimeData(1000000, 1000200, 5000, 200);

        utils.clearTimeData();

        SharedPreferences stored = stored();
        assertFalse(stored.contains("NTP_TIME") || stored.contains("LOCAL_TIME") || stored.contains("ELS_TIME_WHEN_UPD"));
        assertEquals(200, stored.getLong("LATEST_LOCAL_DELTA_ERROR", 0));
        // Once the times are cleared, a sync is wanted again and the real time reads 0.
        assertTrue(utils.shouldSynchronizeTime());
        assertEquals(0, utils.getRealSyncTime());
    }

    @Test
    public void aRebootSinceTheSyncCallsForANewOne() {
        // The boot count is 1 when the data is stored and 2 afterwards, so the stored times no
        // longer count.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        utils.storeTimeData(1000000, 1000200, 5000, 200);

        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 2);

        assertTrue(utils.shouldSynchronizeTime());
        assertEquals(0, utils.getRealSyncTime());
    }

    @Test
    public void withoutAServerNothingIsStored() {
        utils.storeTimeData(1000000, 1000200, 5000, 200);

        // No responder is open, so the call returns 0 and leaves every stored value as it was.
        assertEquals(0, utils.getAndStoreCurrentNptTime());

        SharedPreferences stored = stored();
        assertEquals(1000000, stored.getLong("NTP_TIME", 0));
        assertEquals(1000200, stored.getLong("LOCAL_TIME", 0));
        assertEquals(5000, stored.getLong("ELS_TIME_WHEN_UPD", 0));
        assertEquals(200, stored.getLong("LATEST_LOCAL_DELTA_ERROR", 0));
    }
}
