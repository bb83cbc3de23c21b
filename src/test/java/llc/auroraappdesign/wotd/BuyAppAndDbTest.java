/*
 * Checks two separate things: the BuyApp screen's text and buttons, and DbHelper's upgrade of a
 * version 1 words database. The upgrade test builds the old database by hand under the name
 * DbHelper opens. It then lets DbHelper open that file and reads back which rows survived.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import llc.auroraappdesign.utils.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuyAppAndDbTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buyScreenShowsItsTextAndBothButtonsClose() {
        // A fresh activity is built for each button, because each click finishes the activity it
        // was made on.
        for (int button : new int[] { R.id.buy_app_purchase_button, R.id.buy_app_later_button }) {
            BuyApp buy = Robolectric.buildActivity(BuyApp.class).setup().get();
            // The view shows the header string followed directly by the body string, with nothing
            // between them.
            assertEquals(app.getString(R.string.buy_app_header_text) + app.getString(R.string.buy_app_text),
                    ((TextView) buy.findViewById(R.id.buy_app_text_view)).getText().toString());
            buy.findViewById(button).performClick();
            assertTrue(buy.isFinishing());
        }
    }

    @Test
    public void upgradeFromVersionOneKeepsTheFavorites() {
        // Created at the database path DbHelper uses. Opening through DbHelper therefore finds
        // this file and upgrades it from the version set below.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("words_db"), null);
        old.execSQL("CREATE TABLE words_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY_WORD TEXT, KEY_DEFINITION TEXT, KEY_SENTENCE TEXT, KEY_FAVORITE TEXT)");
        // Each row is a word and its favorite flag. Only lucid and placid are favorites, and they
        // are the only rows expected after the upgrade, with their definitions unchanged.
        String[][] rows = { { "lucid", "1" }, { "candor", "0" }, { "placid", "1" } };
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put("KEY_WORD", row[0]);
            v.put("KEY_DEFINITION", row[0] + " meaning");
            v.put("KEY_FAVORITE", row[1]);
            old.insert("words_table", null, v);
        }
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
        // Ordering by KEY_WORD gives the joined string a fixed order, lucid before placid.
        Cursor c = db.query("words_table", new String[] { "KEY_WORD", "KEY_DEFINITION", "KEY_FAVORITE" }, null, null, null, null, "KEY_WORD");
        StringBuilder kept = new StringBuilder();
        while (c.moveToNext())
            kept.append(c.getString(0)).append('/').append(c.getString(1)).append('/').append(c.getString(2)).append(' ');
        c.close();
        // Version 2 shows that the upgrade ran.
        assertEquals(2, db.getVersion());
        db.close();
        assertEquals("lucid/lucid meaning/1 placid/placid meaning/1 ", kept.toString());
    }
}
