/*
 * Checks UpdateService through MainActivity's buttons and direct starts. The cases are a random
 * word online and offline, a failed fetch, today's word on a new day and on the same day, a
 * restart with no intent, and the stored app info, notification and midnight alarm left by a
 * fetch. A WordServer runs from before each test until after it, so fetches reach it unless a test
 * stops it early. Results are read from the PREFS_FILE preferences, the word in quote_text, the
 * latest dialog or toast, and the newest broadcast that carries a status extra.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import llc.auroraappdesign.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wordserver.WordServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WordServer server;

    @Before
    public void startServer() throws Exception {
        server = WordServer.start();
    }

    @After
    public void stopServer() throws Exception {
        // The failure test has already stopped the server by this point, and closing a
        // ServerSocket a second time has no effect.
        server.stop();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
    }

    private String word(MainActivity a) {
        return ((TextView) a.findViewById(R.id.quote_text)).getText().toString();
    }

    private String lastStatus() {
        // Walks the sent broadcasts from the newest back, so a later broadcast without a status
        // doesn't hide an earlier one. Gives null when no broadcast had a status.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).hasExtra(UpdateService.INTENT_STATUS))
                return sent.get(i).getStringExtra(UpdateService.INTENT_STATUS);
        return null;
    }

    @Test
    public void randomWordOnlineShowsTheServersWord() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.random_button).performClick();
        // The click shows a ProgressDialog at once, before any service has run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.runStartedServices();
        String fetched = prefs().getString(UpdateService.PREFS_WORD, "");
        // The fetched word must differ from the default word, so it cannot be the fallback value.
        assertNotEquals(app.getString(R.string.default_word), fetched);
        assertEquals(fetched, word(a));
        assertEquals(UpdateService.STATUS_OK, lastStatus());
        // The latest dialog, which is the progress dialog unless another was shown, must be closed
        // after the fetch.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fetchFailureBroadcastsFailedAndToasts() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stopping before the click makes the request fail, which must lead to STATUS_FAILED and a
        // toast while the shown word stays the default.
        server.stop();
        a.findViewById(R.id.random_button).performClick();
        Host.runStartedServices();
        assertEquals(UpdateService.STATUS_FAILED, lastStatus());
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.default_word), word(a));
    }

    @Test
    public void randomWordOfflineTakesAStoredWord() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network takes the offline branch.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.random_button).performClick();
        assertEquals(app.getString(R.string.random_no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.default_word), word(a));
        // getNextStartedService gives null when no service start is queued, so the offline press
        // starts no service.
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    public void todaysWordOnANewDayFetchesItAndSameDayKeepsIt() throws Exception {
        // An old stored date makes the refresh count as a new day.
        prefs().edit().putString(UpdateService.PREFS_MOST_RECENT_DATE, "20000101").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.refresh_button).performClick();
        Host.runStartedServices();
        String today = prefs().getString(UpdateService.PREFS_TODAYS_WORD, "");
        assertEquals(today, word(a));
        // After the fetch, the stored date equals Utils.getTodaysDate(), so the second refresh
        // below is a same-day one.
        assertEquals(Utils.getTodaysDate(), prefs().getString(UpdateService.PREFS_MOST_RECENT_DATE, ""));

        a.findViewById(R.id.refresh_button).performClick();
        assertEquals(app.getString(R.string.showing_todays_word_already), ShadowToast.getTextOfLatestToast());
        // The same-day refresh only shows a toast and starts no service.
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    public void aStickyRestartWithNoIntentFetchesTodaysWord() {
        // Only created, not started: onStartCommand is called by hand with a null intent, as
        // Android does when it restarts a sticky service.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        service.onStartCommand(null, 0, 1);
        // Waits until the service stops itself. The current word must then equal today's word and
        // must not be the default.
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(prefs().getString(UpdateService.PREFS_TODAYS_WORD, ""), prefs().getString(UpdateService.PREFS_WORD, ""));
        assertNotEquals(app.getString(R.string.default_word), prefs().getString(UpdateService.PREFS_WORD, ""));
    }

    @Test
    public void theFetchNotifiesStoresTheAppInfoAndSetsTheMidnightAlarm() throws Exception {
        Host.run(new Intent(app, UpdateService.class));
        assertEquals("1.0", prefs().getString(UpdateService.PREFS_VERSION, ""));
        assertEquals("101", prefs().getString(UpdateService.PREFS_MESSAGE_ID, ""));
        assertEquals("https://example.com/news", prefs().getString(UpdateService.PREFS_MESSAGE_URL, ""));
        assertEquals(Utils.getTodaysDate(), prefs().getString(UpdateService.PREFS_VERSION_LAST_CHECKED, ""));
        // the app is not in front: the daily notification is posted
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0) != null);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next alarm must fall within one minute of the coming local midnight.
        long trigger = alarms.getNextScheduledAlarm().triggerAtTime;
        // Tomorrow at 00:00:00 local time. The milliseconds keep their current value, which the
        // one-minute slack absorbs.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        assertTrue(Math.abs(trigger - midnight.getTimeInMillis()) < 60_000);
    }
}
