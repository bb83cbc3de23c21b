/*
 * Checks the home-screen widget made by AppWidget and the actions handled by WidgetActionReceiver.
 * The cases are what an update shows, its colours and click targets, the book image and link, the
 * favourite toggle, the random and audio actions, and the refusals before the eula and under a
 * newer required version. Before each test one widget, id 7, is bound to AppWidget, and
 * ShadowWidgetHost sends every update for the provider on to it, so getViewFor can read its views
 * back. Each broadcast is followed by an idle of the main looper, so the receivers have run before
 * a test reads the widget, the preferences, the toasts or the queues of started services and
 * activities.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import llc.auroraappdesign.utils.DbHelper;
import llc.auroraappdesign.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private int widgetId;

    @Before
    public void addWidget() {
        // Binding gives the provider a widget id, and the update broadcast names this id.
        shadowOf(manager).bindAppWidgetId(widgetId = 7, new ComponentName(app, AppWidget.class));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
    }

    private View widget() {
        // Reads back the view for the bound id, so the checks see what the last update applied.
        return shadowOf(manager).getViewFor(widgetId);
    }

    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    private int drawable(int id) {
        // Gives the resource id the image's drawable was made from, so star and button states
        // compare as drawable ids.
        return shadowOf(((ImageView) widget().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery, and the idle runs the receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void update() {
        // Names the provider and the one bound id under EXTRA_APPWIDGET_IDS.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, AppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
    }

    private void action(String action) {
        broadcast(new Intent(app, WidgetActionReceiver.class).setAction(action));
    }

    private String favorite(String word) {
        // Reads KEY_FAVORITE for an exact word match through DbHelper. It gives null when the word
        // has no row, which the refusal tests use to prove nothing was written.
        SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
        Cursor c = db.query("words_table", new String[] { "KEY_FAVORITE" }, "KEY_WORD = ?", new String[] { word }, null, null, null);
        String f = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return f;
    }

    @Test
    public void updateShowsTheWordStarColoursAndClickTargets() {
        // PREFS_WORD, PREFS_DEFINITION and PREFS_SENTENCE feed the word, definition and sentence
        // views.
        prefs().edit().putString("PREFS_WORD", "lucid").putString("PREFS_DEFINITION", "clear")
                .putString("PREFS_SENTENCE", "A lucid talk.").commit();
        update();
        assertEquals("lucid", text(R.id.quote_text));
        assertEquals("clear", text(R.id.author_text));
        assertEquals("A lucid talk.", text(R.id.sentence_text));
        // With no favourite row yet, the star must be off and the random button must show the
        // shuffle image.
        assertEquals(R.drawable.btn_star_big_off, drawable(R.id.appwidget_favorite_button));
        assertEquals(R.drawable.shuffle_white, drawable(R.id.appwidget_random_button));
        // With no colour preferences set, the background must be widget_color and the text black.
        assertEquals(app.getResources().getColor(R.color.widget_color), ((ColorDrawable) widget().getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) widget().findViewById(R.id.quote_text)).getCurrentTextColor());
        assertTrue(widget().findViewById(R.id.appwidget_favorite_layout).hasOnClickListeners());
        assertTrue(widget().findViewById(R.id.appwidget_random_layout).hasOnClickListeners());
        assertTrue(widget().findViewById(R.id.appwidget_audio_layout).hasOnClickListeners());
        // the word area opens the app on each tap, marked as coming from the widget
        for (int tap = 0; tap < 2; tap++) {
            widget().findViewById(R.id.word_layout).performClick();
            assertEquals("widget", shadowOf(app).getNextStartedActivity().getStringExtra("EXTRAS_LAUNCH"));
        }

        // The colours live in the default preferences, not PREFS_FILE, and are applied when
        // INTENT_UPDATE_COMPLETED arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_background_color", app.getResources().getColor(R.color.widget_color_blue))
                .putInt("pref_text_color", Color.RED).commit();
        broadcast(new Intent(UpdateService.INTENT_UPDATE_COMPLETED));
        assertEquals(app.getResources().getColor(R.color.widget_color_blue), ((ColorDrawable) widget().getBackground()).getColor());
        assertEquals(Color.RED, ((TextView) widget().findViewById(R.id.sentence_text)).getCurrentTextColor());

        // The busy broadcast must swap the random button to the refresh image.
        broadcast(new Intent(UpdateService.INTENT_WIDGET_BUSY));
        assertEquals(R.drawable.refresh_white, drawable(R.id.appwidget_random_button));
    }

    @Test
    public void aBookFromTheListShowsItsImageTitleAndLink() throws Exception {
        prefs().edit().putBoolean("prefs_eula_accepted", true).commit();
        File image = new File(app.getCacheDir(), "book.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The book list is a JSON array under PREFS_BOOKS_LIST. IMAGE is a file URI to a 4×4 PNG
        // in the cache folder, so the image loads from disk.
        prefs().edit().putString(MainActivity.PREFS_BOOKS_LIST, "[{\"TITLE\": \"Words at Work\", \"URL\": \"https://example.com/book\", \"IMAGE\": \""
                + image.toURI() + "\"}]").commit();
        update();
        assertNotNull(((ImageView) widget().findViewById(R.id.image)).getDrawable());
        assertEquals("Words at Work", text(R.id.book_text));
        // The book's URL must be stored under PREFS_WIDGET_URL, and the browser action below must
        // open that same address.
        assertEquals("https://example.com/book", prefs().getString(AppWidget.PREFS_WIDGET_URL, ""));
        assertTrue(widget().findViewById(R.id.affiliate_layout).hasOnClickListeners());
        // Showing the book must queue a service start whose EXTRAS_EVENT_ID is AdBannerDisplayed.
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals("AdBannerDisplayed", event.getStringExtra(FlurryService.EXTRAS_EVENT_ID));

        action(AppWidget.EXTRAS_WIDGET_ACTION_BROWSER);
        assertEquals("https://example.com/book", shadowOf(app).getNextStartedActivity().getDataString());

        // a random pick stays within both of its ends
        for (int i = 0; i < 100; i++) {
            int pick = Utils.getRandom(2, 5);
            assertTrue(pick >= 2 && pick <= 5);
        }
    }

    @Test
    public void actionsAreRefusedBeforeTheEula() {
        // The eula flag is never set in this test, so the favourite action must be refused with a
        // toast, write no row and start nothing.
        action(AppWidget.EXTRAS_WIDGET_ACTION_FAVORITE);
        assertEquals(app.getString(R.string.eula_not_accepted), ShadowToast.getTextOfLatestToast());
        assertNull(favorite(app.getString(R.string.default_word)));
        assertNull(shadowOf(app).getNextStartedService());

        // the widget's star is refused again on a second tap, with no rebuild between
        update();
        for (int tap = 0; tap < 2; tap++) {
            widget().findViewById(R.id.appwidget_favorite_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Three toasts: one from the action broadcast above and one for each of the two taps on
        // the star.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void favoriteTogglesTheDefaultWordAndTheStar() {
        prefs().edit().putBoolean("prefs_eula_accepted", true).commit();
        update();
        String word = app.getString(R.string.default_word);
        action(AppWidget.EXTRAS_WIDGET_ACTION_FAVORITE);
        // The favourite flag is stored as the text "1" or "0". The second toggle must write "0"
        // rather than remove the row.
        assertEquals("1", favorite(word));
        assertEquals(R.drawable.btn_star_big_on, drawable(R.id.appwidget_favorite_button));
        action(AppWidget.EXTRAS_WIDGET_ACTION_FAVORITE);
        assertEquals("0", favorite(word));
        assertEquals(R.drawable.btn_star_big_off, drawable(R.id.appwidget_favorite_button));

        // a stored word with a line break is kept, looked up and toggled in its newline form
        prefs().edit().putString("PREFS_WORD", "ice<br>cream").commit();
        action(AppWidget.EXTRAS_WIDGET_ACTION_FAVORITE);
        assertEquals("1", favorite("ice\ncream"));
        assertEquals(R.drawable.btn_star_big_on, drawable(R.id.appwidget_favorite_button));
    }

    @Test
    public void randomMarksBusyAndStartsUpdateServiceOnlineOnly() {
        prefs().edit().putBoolean("prefs_eula_accepted", true).commit();
        update();
        // Online, the action must show the refresh image and start UpdateService with
        // EXTRAS_WIDGET_REQUEST true, then queue an event start named RandomServer. The queue
        // order of the two starts is also checked.
        action(AppWidget.EXTRAS_WIDGET_ACTION_RANDOM);
        assertEquals(R.drawable.refresh_white, drawable(R.id.appwidget_random_button));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(UpdateService.EXTRAS_WIDGET_REQUEST, false));
        assertEquals("RandomServer", shadowOf(app).getNextStartedService().getStringExtra(FlurryService.EXTRAS_EVENT_ID));

        // With no active network, only the RandomAirplane event may be queued, and no
        // UpdateService start may follow it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        action(AppWidget.EXTRAS_WIDGET_ACTION_RANDOM);
        assertEquals("RandomAirplane", shadowOf(app).getNextStartedService().getStringExtra(FlurryService.EXTRAS_EVENT_ID));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void audioStartsAudioService() {
        prefs().edit().putBoolean("prefs_eula_accepted", true).commit();
        // No update is needed first: the action must start AudioService, then queue the
        // AudioClicked event.
        action(AppWidget.EXTRAS_WIDGET_ACTION_AUDIO);
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("AudioClicked", shadowOf(app).getNextStartedService().getStringExtra(FlurryService.EXTRAS_EVENT_ID));
    }

    @Test
    public void aNewerRequiredVersionBlocksFavoriteAndRandom() {
        // A stored PREFS_VERSION of 9 counts as a newer required version here. Both actions must
        // show PREFS_VERSION_MESSAGE instead of acting: two toasts, no favourite row and no
        // service start.
        prefs().edit().putBoolean("prefs_eula_accepted", true).putString("PREFS_VERSION", "9")
                .putString("PREFS_VERSION_MESSAGE", "Please update").commit();
        action(AppWidget.EXTRAS_WIDGET_ACTION_FAVORITE);
        action(AppWidget.EXTRAS_WIDGET_ACTION_RANDOM);
        assertEquals("Please update", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(favorite(app.getString(R.string.default_word)));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
