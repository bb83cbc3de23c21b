/*
 * Tests the connectivity receiver through PREFS_MOST_RECENT_DATE. The check helper stores a date,
 * broadcasts CONNECTIVITY_CHANGE and idles the main looper so the receiver runs. A past date
 * starts UpdateService, and both cases schedule an alarm.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import llc.auroraappdesign.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void check(String mostRecentDate) {
        app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit()
                .putString("PREFS_MOST_RECENT_DATE", mostRecentDate).commit();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void anOldDateStartsUpdateService() {
        // A date well in the past makes the receiver start UpdateService as well as set the alarm.
        check("20000101");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void todaysDateOnlySetsTheMidnightAlarm() {
        // With today's date stored, no service starts and only the alarm is set.
        check(Utils.getTodaysDate());
        assertNull(shadowOf(app).getNextStartedService());
        long untilTrigger = alarms().getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // The minutes left in the day times 60000. At 22:30 that is (1440 - 1320 - 30) * 60000 =
        // 5400000 ms. The one-minute tolerance covers the seconds that hour and minute leave out.
        long untilMidnight = (24L * 60 - Utils.getCurrentHour() * 60L - Utils.getCurrentMinutes()) * 60_000L;
        assertEquals(untilMidnight, untilTrigger, 60_000);
    }
}
