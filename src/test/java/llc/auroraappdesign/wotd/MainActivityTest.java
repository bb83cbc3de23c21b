/*
 * Tests what MainActivity shows on start. That covers the stored word, definition and sentence, or
 * the default strings when none are stored, and that word's row in words_table. It also covers the
 * one-time dialogs. The rows helper opens the database through DbHelper and counts the rows for
 * one word, closing the cursor and database each time. Between starts, ShadowAlertDialog.reset
 * ensures the latest dialog belongs to the start under test.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import llc.auroraappdesign.utils.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
    }

    private String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts with a KEY_WORD = ? selection, so the result tells a single save from none (0) or a
     * duplicate (2).
     */
    private int rows(String word) {
        SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
        Cursor c = db.query("words_table", null, "KEY_WORD = ?", new String[] { word }, null, null, null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    @Test
    public void showsTheDefaultsWhenNothingIsStored() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With empty prefs, quote_text and author_text hold the word and its definition, filled
        // from the default strings.
        assertEquals(app.getString(R.string.default_word), text(a, R.id.quote_text));
        assertEquals(app.getString(R.string.default_definition), text(a, R.id.author_text));
        assertEquals(app.getString(R.string.default_sentence), text(a, R.id.sentence_text));
        assertNotNull(((TextView) a.findViewById(R.id.quote_text)).getTypeface());
        // Even the default word is saved to words_table, exactly once.
        assertEquals(1, rows(app.getString(R.string.default_word)));
    }

    @Test
    public void showsTheStoredWordAndWhatsNewOnce() {
        prefs().edit().putString("PREFS_WORD", "lucid").putString("PREFS_DEFINITION", "clear")
                .putString("PREFS_SENTENCE", "A lucid talk.").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("lucid", text(a, R.id.quote_text));
        assertEquals("clear", text(a, R.id.author_text));
        assertEquals("A lucid talk.", text(a, R.id.sentence_text));
        assertEquals(1, rows("lucid"));
        // No What's-new date is stored yet, so the dialog shows. Afterwards the current date is
        // found stored under PREFS_WHATS_NEW_DATE.
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(whatsNew.isShowing());
        assertEquals(app.getString(R.string.whats_new_date), prefs().getString(MainActivity.PREFS_WHATS_NEW_DATE, ""));

        // the next start shows no What's-new, and a new server message once
        ShadowAlertDialog.reset();
        // A message is made of an id, text, button label and URL. The dialog's neutral button
        // opens the URL.
        prefs().edit().putString("PREFS_MESSAGE_ID", "7").putString("PREFS_MESSAGE", "Hello")
                .putString("PREFS_MESSAGE_BUTTON_TEXT", "Open").putString("PREFS_MESSAGE_URL", "https://example.com/news").commit();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(message).getMessage().toString());
        message.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the work posted by the click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/news", shadowOf(b).getNextStartedActivity().getDataString());
        ShadowAlertDialog.reset();
        // A third start, with the same stored message id, shows no dialog at all, so a given
        // message appears once.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
