/*
 * Tests the Notifications helper and the pieces around it. Id 0 is the daily notification, which
 * opens Launch. Id 1 is the ongoing one, which shows the stored word and definition in a custom
 * view. Each show is checked through the shadow NotificationManager, and each hide by the id
 * returning null. A boot broadcast brings the ongoing notification back only when
 * ongoing_notification is on. FlurryService is run through Host until it stops itself.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import llc.auroraappdesign.utils.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(Notification n, int id) {
        // Inflates the notification's RemoteViews so its text views can be read as they would
        // appear on screen.
        View content = n.contentView.apply(app, null);
        return ((TextView) content.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyNotificationOpensLaunchAndHides() {
        Notifications.showNotification(app);
        Notification daily = notifications().getNotification(0);
        // getSavedIntent returns the intent the PendingIntent was built from.
        Intent opens = shadowOf(daily.contentIntent).getSavedIntent();
        assertEquals(Launch.class.getName(), opens.getComponent().getClassName());
        Notifications.hideNotification(app, false);
        assertNull(notifications().getNotification(0));
    }

    @Test
    public void ongoingNotificationShowsWordAndDefinitionAndHides() {
        app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit().putString("PREFS_WORD", "lucid")
                .putString("PREFS_DEFINITION", "clear").commit();
        Notifications.showNotification(app);
        Notifications.showOngoingNotification(app, false);
        // The ongoing notification's intent carries EXTRAS_LAUNCH set to ongoing.
        // FLAG_ONGOING_EVENT keeps the user from clearing it.
        Notification ongoing = notifications().getNotification(1);
        assertEquals("ongoing", shadowOf(ongoing.contentIntent).getSavedIntent().getStringExtra("EXTRAS_LAUNCH"));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("lucid", text(ongoing, R.id.quote_text));
        assertEquals("clear", text(ongoing, R.id.author_text));
        Notifications.hideOngoingNotification(app, false);
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void afterBootTheOngoingNotificationComesBackWhenItIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With ongoing_notification not set, the boot broadcast leaves id 1 empty.
        assertNull(notifications().getNotification(1));

        // The switch is read from the default shared preferences, not from PREFS_FILE.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ongoing_notification", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(notifications().getNotification(1));
    }

    @Test
    public void flurryServiceTakesAnEventAndStops() throws Exception {
        Intent event = new Intent(app, FlurryService.class).setAction(FlurryService.ACTION_FLURRY)
                .putExtra(FlurryService.EXTRAS_EVENT_ID, "AudioClicked")
                .putExtra(FlurryService.EXTRAS_KEYS, new String[] { "Location", "Word" })
                .putExtra(FlurryService.EXTRAS_VALUES, new String[] { "App", "lucid" });
        // There is no assertion. The test passes when Host.run sees the service stop itself within
        // ten seconds, and otherwise fails with timed out.
        Host.run(event);
    }
}
