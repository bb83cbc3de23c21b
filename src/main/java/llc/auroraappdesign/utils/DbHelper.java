/*
 * Opens the words_db SQLite database and creates its single words table. When the schema version
 * changes, it keeps the favourite rows by copying the word, definition and sentence of each one
 * into mOldRows, drops and recreates the table, and reinserts them marked as favourites. getRows
 * must run before the drop and loadRows after the create, since mOldRows is the only place the
 * rows live in between.
 */
package llc.auroraappdesign.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

import llc.auroraappdesign.wotd.R;

/** Database helper */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which keeps only the favourite
     * rows.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "words_db";
    public static final String DB_TABLE_NAME = "words_table";
    private static final String DB_TABLE_CREATE = "CREATE TABLE " + DB_TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "KEY_WORD" + " TEXT, " + "KEY_DEFINITION" + " TEXT, "
            + "KEY_SENTENCE" + " TEXT, " + "KEY_FAVORITE" + " TEXT, " + "KEY_PRONUNCIATION" + " TEXT);";
    private static final String DB_TABLE_DELETE = "DROP TABLE " + DB_TABLE_NAME;
    private static final String TAG = "DbHelper";
    /**
     * Stays null when getRows finds no favourites, and loadRows treats that as nothing to restore.
     */
    private ArrayList<String[]> mOldRows;

    private boolean mDebug = false;

    public DbHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Logging is on only when the testing resource parses as true.
        mDebug = Boolean.parseBoolean(context.getResources().getString(R.string.testing));
        if (mDebug)
            Log.w(TAG, "constructor");
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (mDebug)
            Log.w(TAG, "onCreate: starting...");
        db.execSQL(DB_TABLE_CREATE);
        if (mDebug)
            Log.w(TAG, "onCreate: done.");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (mDebug)
            Log.w(TAG, "onUpgrade: from " + oldVersion + " to " + newVersion);

        // Transfer data to temp array so we don't lose it
        getRows(db);

        // Only the saved favorites survive the table being dropped
        db.execSQL(DB_TABLE_DELETE);

        // Recreate the table and load the saved favorites back in
        db.execSQL(DB_TABLE_CREATE);
        loadRows(db);
        if (mDebug)
            Log.w(TAG, "onUpgrade: done.");
    }

    // Saves the favorite rows so they can be restored after the upgrade
    private void getRows(final SQLiteDatabase db) {
        // SQLiteDatabase.query places the selection after WHERE, so the ORDER BY appended here
        // sorts the favourites by word; LIKE 1 matches the text "1" that loadRows writes.
        final String selectFromClause = "KEY_FAVORITE LIKE 1 ORDER BY " + "KEY_WORD" + " ASC";
        String[] columns = { BaseColumns._ID, "KEY_WORD", "KEY_DEFINITION", "KEY_SENTENCE",
                "KEY_FAVORITE" };
        Cursor cursor = null;
        int found = 0;
        try {
            cursor = db.query(DB_TABLE_NAME, columns, selectFromClause, null, null, null, null);
            found = cursor.getCount();
        } catch (SQLiteException e) {
            e.printStackTrace();
            // If the query throws, the cursor is most likely still null and found stays 0, so the
            // check below returns without touching mOldRows.
            if (cursor != null)
                cursor.close();
        }
        if (mDebug)
            Log.w(TAG, "getRows: found = " + found);

        if (cursor == null || found < 1) {
            if (cursor != null)
                cursor.close();
            return;
        }

        mOldRows = new ArrayList<String[]>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The indexes follow the columns array: 1 is the word, 2 the definition and 3 the
            // sentence; the _ID and favourite columns are read but not copied.
            final String word = cursor.getString(1);
            final String definition = cursor.getString(2);
            final String sentence = cursor.getString(3);

            if (mDebug)
                Log.w(TAG, "getRows: saving word = " + word);

            final String[] row = { word, definition, sentence };
            mOldRows.add(row);

            cursor.moveToNext();
        }
        cursor.close();
    }

    private void loadRows(final SQLiteDatabase db) {
        if (mOldRows == null || mOldRows.size() < 1)
            return;
        for (String[] row : mOldRows) {
            final String word = row[0];
            final String definition = row[1];
            final String sentence = row[2];

            if (mDebug)
                Log.w(TAG, "loadRows: loading word = " + word);

            ContentValues values = new ContentValues();
            values.put("KEY_WORD", word);
            values.put("KEY_DEFINITION", definition);
            values.put("KEY_SENTENCE", sentence);
            values.put("KEY_FAVORITE", "1"); // 1 = favorite
            // Each row gets a new _ID from AUTOINCREMENT, and the pronunciation column is not set,
            // so it stays null.
            db.insert(DB_TABLE_NAME, null, values);
            values.clear();
        }
    }
}
