/*
 * Drives the settings screen through its list rows, as a tap would, and checks what each row
 * starts or stores: the store and mail intents, the credits dialog, the background colour round
 * trip through BackgroundColorDialog, the colour-wheel text colour and the ongoing notification.
 * JUnit makes a new instance per test, so each test gets its own AppSettings activity, built when
 * the fields are set. Results are read from the default shared preferences, the activity's queue
 * of started intents, and the latest dialog or toast. tap idles the main looper, so work posted by
 * a click has run before the assertions look at it.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * setup takes the activity through create, start and resume, so its preference list is in
     * place before any tap.
     */
    private final AppSettings screen = Robolectric.buildActivity(AppSettings.class).setup().get();

    /** Taps the preference's row in the settings list, as a user does. */
    @SuppressWarnings("deprecation")
    private void tap(String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity: a row counts only if the adapter returns the very Preference
            // object that findPreference gave, otherwise the loop falls through to the
            // AssertionError.
            if (adapter.getItem(i) == preference) {
                // With a null view, the row index is passed as both position and id, and the click
                // handler gets no row view.
                list.performItemClick(null, i, i);
                // Runs what the click posted to the main looper, such as an activity start or a
                // dialog, before the caller inspects it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the key has no row, so a wrong key fails here instead of letting a later
        // assertion read stale state.
        throw new AssertionError("no row for " + key);
    }

    private Intent started() {
        // Each call takes the oldest activity start not yet read from the queue, so calls must
        // follow the taps in order.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void storeLinksSuggestionAndCredits() {
        tap("pref_more_apps");
        // The data URI is the market prefix string with the publisher string appended.
        assertEquals(app.getString(R.string.market_more_apps) + app.getString(R.string.market_publisher), started().getDataString());
        tap("pref_rate_app");
        assertEquals(app.getString(R.string.market_rate_apps) + app.getPackageName(), started().getDataString());
        tap("pref_suggestions");
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser intent does.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.feature_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap("pref_credits_info");
        // Gathers the text of every TextView in the dialog's window, so the check holds wherever
        // the version line sits in the layout.
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Version 1.0"));
    }

    @Test
    public void backgroundColourIsPickedFromBackgroundColorDialogAndRestored() {
        tap("pref_background_color");
        // The colour row must start BackgroundColorDialog for a result, not as a plain start.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BackgroundColorDialog.class.getName(), pick.intent.getComponent().getClassName());
        // Runs the dialog as its own activity from the very intent the screen sent, then clicks
        // list position 3, which the assertion below ties to widget_color_blue.
        BackgroundColorDialog dialog = Robolectric.buildActivity(BackgroundColorDialog.class, pick.intent).setup().get();
        dialog.getListView().performItemClick(null, 3, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Hands the dialog's result intent back to the settings screen, which then writes the
        // chosen colour.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertEquals(app.getResources().getColor(R.color.widget_color_blue), settings.getInt("pref_background_color", 0));

        // The text colour is set to a non-default value first, so the BLACK check below proves
        // that restore defaults resets it.
        settings.edit().putInt("pref_text_color", Color.RED).commit();
        tap("pref_restore_defaults");
        assertEquals(app.getResources().getColor(R.color.widget_color), settings.getInt("pref_background_color", 0));
        assertEquals(Color.BLACK, settings.getInt("pref_text_color", 0));
        assertEquals("Colors set to default", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the text colour dialog, touches the wheel at (dx, dy) from its centre, if given, and presses the button. */
    private Bitmap pickTextColour(Float dx, float dy, int button) {
        tap("pref_text_color");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View wheel = find(dialog.getWindow().getDecorView(), "ColorPickerView");
        // Centre used for touches: half the root view's width across and 100 down, the middle of
        // the 200-pixel-high bitmap drawn below.
        float x = wheel.getRootView().getWidth() / 2f, y = 100;
        Bitmap drawn = Bitmap.createBitmap(wheel.getRootView().getWidth(), 200, Bitmap.Config.ARGB_8888);
        // Drawn before any touch, so the bitmap holds the wheel as it looked when pressed.
        wheel.draw(new Canvas(drawn));
        // A null dx presses the button with no touch at all, which the cancel check needs.
        if (dx != null) {
            long now = SystemClock.uptimeMillis();
            wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + dx, y + dy, 0));
            wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return drawn;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textColourIsPickedOnTheColourWheel() {
        // straight to the right of the centre is the red at angle zero
        pickTextColour(60f, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.RED, settings.getInt("pref_text_color", 0));

        // the colour picked is the one drawn under the finger, straight below the centre
        Bitmap drawn = pickTextColour(0f, 84, AlertDialog.BUTTON_POSITIVE);
        // The pixel read is 84 below the centre, at y = 100 + 84 = 184, the spot the second touch
        // hit.
        int picked = settings.getInt("pref_text_color", 0), shown = drawn.getPixel(drawn.getWidth() / 2, 184);
        // Shifts 0, 8 and 16 compare the blue, green and red bytes, each within 3. Alpha, at shift
        // 24, is not compared.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(picked >> shift & 0xff, shown >> shift & 0xff, 3);

        // a pick that was cancelled is not saved by a later OK without a touch
        pickTextColour(-60f, 0, AlertDialog.BUTTON_NEGATIVE);
        pickTextColour(null, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(picked, settings.getInt("pref_text_color", 0));
    }

    @Test
    public void ongoingNotificationShowsAndHides() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        tap("ongoing_notification");
        // Notification id 1 is checked: the first tap must post it and the second must remove it.
        assertNotNull(shadowOf(manager).getNotification(1));
        tap("ongoing_notification");
        assertNull(shadowOf(manager).getNotification(1));
    }

    /**
     * Depth-first search on the simple class name. It returns the first match in child order, or
     * null.
     */
    private static View find(View view, String className) {
        if (view.getClass().getSimpleName().equals(className))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), className);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Joins the text of every TextView under view, one per line. The descent stops at a TextView,
     * and any other view that is not a group adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof android.widget.TextView)
            return ((android.widget.TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
        return all.toString();
    }
}
