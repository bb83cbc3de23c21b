/*
 * Handles broadcasts from the home-screen widget's buttons. onReceive first checks the shared
 * "PREFS_FILE" preferences for an accepted license agreement, then dispatches on the intent action
 * to one of five handlers. The handlers read the current word, ad URL and version data from that
 * same preferences file. Depending on the action, they start AudioService, open a browser, toggle
 * a favorite flag in the local SQLite words_table, or ask UpdateService for a random word. Every
 * handler that runs to its end posts an analytics event by starting FlurryService with an event id
 * and parallel key and value arrays.
 */
package llc.auroraappdesign.wotd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import llc.auroraappdesign.utils.DbHelper;
import llc.auroraappdesign.utils.Notifications;
import llc.auroraappdesign.utils.UITools;
import llc.auroraappdesign.utils.Utils;

/**
 * This class receives messages from the widget's UI
 * and processes them.
 */
public class WidgetActionReceiver extends BroadcastReceiver {

    /**
     * Log tag used by every debug message in this receiver.
     */
    private static final String TAG = "WidgetActionReceiver";

    /**
     * Set at the start of each onReceive, before dispatch, so every handler and dbFindWord read
     * the value for the current broadcast.
     */
    private boolean mDebug;
    /**
     * Filled by doFavorite and doRandom just before their version comparison and not read anywhere
     * else here.
     */
    private float mThisVersion;
    /**
     * Parsed from the stored "PREFS_VERSION" string, which is trimmed first.
     */
    private float mNewVersion;

    // ---------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
        // resource text, such as "yes", leaves logging off.
        mDebug = Boolean.parseBoolean(context.getResources().getString(R.string.testing));
        if (mDebug) Log.d(TAG, "onReceive");

        if (mDebug) Log.w(TAG, "checkEulaDialog: starting...");
        // The same private file the handlers below open.
        SharedPreferences settings = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
        // A missing key reads as false, so on a fresh install every button only shows the toast
        // and no handler runs.
        boolean eulaAccepted = settings.getBoolean("prefs_eula_accepted", false);
        if (!eulaAccepted) {
            UITools.showToast(context, true, context.getResources().getString(R.string.eula_not_accepted));
            return;
        }

        // Here we handle our own action messages.
        String action = intent.getAction();
        if (mDebug) Log.d(TAG, "  : intent action = " + action);
        // Action strings are compared exactly, and an action matching none of these branches does
        // nothing.
        if (action.equals("EXTRAS_WIDGET_ACTION_AD_DISPLAYED")) {
            doAdDisplayed(context);
        } else if (action.equals("EXTRAS_WIDGET_ACTION_BROWSER")) {
            doBrowser(context);
        } else if (action.equals("EXTRAS_WIDGET_ACTION_FAVORITE")) {
            doFavorite(context);
        } else if (action.equals("EXTRAS_WIDGET_ACTION_RANDOM")) {
            doRandom(context);
        } else if (action.equals("EXTRAS_WIDGET_ACTION_AUDIO")) {
            doAudio(context);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void doAudio(Context context) {
        // Playback is handled by AudioService; this receiver only starts it and then redraws the
        // widget.
        Intent svc = new Intent(context, AudioService.class);
        context.startService(svc);

        // Refresh the widget.
        Notifications.updateWidget(context);

        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE", Activity.MODE_PRIVATE);
        // Falls back to the default_word resource when no word has been stored yet.
        String word = prefs.getString("PREFS_WORD", context.getResources().getString(R.string.default_word));

        // Since it's probably from the database, remove new_line symbol.
        word = word.replace("<br>", "\n");

        // Post Flurry event.
        String eventId = "AudioClicked";
        // Keys and values are parallel arrays, so index i of each forms one parameter, here
        // Location=Widget and Word=the current word.
        String[] keys = { "Location", "Word" };
        String[] values = { "Widget", word };
        svc = new Intent(context, FlurryService.class);
        svc.setAction("ACTION_FLURRY");
        svc.putExtra("EXTRAS_EVENT_ID", eventId);
        svc.putExtra("EXTRAS_KEYS", keys);
        svc.putExtra("EXTRAS_VALUES", values);
        context.startService(svc);
    }

    // ---------------------------------------------------------------------------------------------
    private void doAdDisplayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE", Activity.MODE_PRIVATE);
        // The empty default means the event is still posted, with an empty Ad value, when no URL
        // is stored.
        String url = prefs.getString("PREFS_WIDGET_URL", "");

        // Post Flurry event.
        String eventId = "AdBannerDisplayed";
        String[] keys = { "Location", "Ad" };
        String[] values = { "Widget", url };
        Intent svc = new Intent(context, FlurryService.class);
        svc.setAction("ACTION_FLURRY");
        svc.putExtra("EXTRAS_EVENT_ID", eventId);
        svc.putExtra("EXTRAS_KEYS", keys);
        svc.putExtra("EXTRAS_VALUES", values);
        context.startService(svc);
    }

    // ---------------------------------------------------------------------------------------------
    private void doBrowser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE", Activity.MODE_PRIVATE);
        String url = prefs.getString("PREFS_WIDGET_URL", "");
        if (mDebug) Log.e(TAG, "doBrowser: url = " + url);
        // ACTION_VIEW with the URL as data lets the system pick the app that opens it.
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when calling from outside activity
        context.startActivity(webIntent);

        // Post Flurry event.
        String eventId = "AdBannerClicked";
        String[] keys = { "Location", "Ad" };
        String[] values = { "Widget", url };
        Intent svc = new Intent(context, FlurryService.class);
        svc.setAction("ACTION_FLURRY");
        svc.putExtra("EXTRAS_EVENT_ID", eventId);
        svc.putExtra("EXTRAS_KEYS", keys);
        svc.putExtra("EXTRAS_VALUES", values);
        context.startService(svc);
    }

    // ---------------------------------------------------------------------------------------------
    private void doFavorite(Context context) {
        if (mDebug) Log.v(TAG, "doFavorite");

        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE", Activity.MODE_PRIVATE);

        if (mDebug) Log.w(TAG, "checkEulaDialog: starting...");
        // new users:     [ thisVersion(0) = newVersion(0) ]
        // current users: [ thisVersion(1) = newVersion(1) ]
        // old users:     [ thisVersion(1) < newVersion(9) ]
        mThisVersion = Utils.getAppVersion(context);
        // The "-1" default parses to -1.0, so with no stored version the check passes for any app
        // version of -1 or higher; with app 1.0 and a stored " 9 ", trim gives 9.0, 1.0 < 9.0, and
        // the handler shows the upgrade message and stops.
        mNewVersion = Float.parseFloat(prefs.getString("PREFS_VERSION", "-1").trim());
        if (mThisVersion < mNewVersion) {
            UITools.showToast(context, true, prefs.getString("PREFS_VERSION_MESSAGE", ""));
            return;
        }

        String word = prefs.getString("PREFS_WORD", context.getResources().getString(R.string.default_word));
        // The same form that dbInsertWord stores, so the lookup and update below find its row.
        word = word.replace("<br>", "\n");
        // The current state comes from the preferences, not from the database row, and the update
        // below writes its opposite.
        boolean favorite = prefs.getBoolean("PREFS_WIDGET_FAVORITE", false);
        if (mDebug) Log.v(TAG, "  : word = " + word);
        if (mDebug) Log.v(TAG, "  : favorite = " + favorite);

        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        // Guarantees a row exists before the update; a newly inserted row starts at KEY_FAVORITE
        // "0" and is then set from the preference toggle.
        boolean found = dbFindWord(context, word);
        if (!found) dbInsertWord(context);

        // An exact match, as on the main screen, so a word that differs only in case keeps its own
        // flag.
        String where = "KEY_WORD = ?";
        ContentValues values = new ContentValues();
        // Toggle the favorite.
        if (!favorite) values.put("KEY_FAVORITE", "1");
        else           values.put("KEY_FAVORITE", "0");
        // The row count is only logged; zero matched rows leaves the database unchanged with no
        // error.
        int rows = db.update("words_table", values, where, new String[] { word });

        if (mDebug) Log.e(TAG, "  : rows = " + rows);
        values.clear();
        db.close();

        // Notify widget of the new favorite state.
        Notifications.updateWidget(context);

        String eventId = "FavoriteOff";
        // The event names the new state: a previous favorite of false becomes "FavoriteOn".
        if (!favorite) eventId = "FavoriteOn";
        String[] keys = { "Location", "Word" };
        String[] vals = { "Widget", word };
        Intent svc = new Intent(context, FlurryService.class);
        svc.setAction("ACTION_FLURRY");
        svc.putExtra("EXTRAS_EVENT_ID", eventId);
        svc.putExtra("EXTRAS_KEYS", keys);
        svc.putExtra("EXTRAS_VALUES", vals);
        context.startService(svc);
    }

    // ---------------------------------------------------------------------------------------------
    private void doRandom(Context context) {
        if (mDebug) Log.d(TAG, "doRandom");

        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE", Activity.MODE_PRIVATE);

        // Check version upgrade.
        if (mDebug) Log.w(TAG, "checkEulaDialog: starting...");
        // new users:     [ thisVersion(0) = newVersion(0) ]
        // current users: [ thisVersion(1) = newVersion(1) ]
        // old users:     [ thisVersion(1) < newVersion(9) ]
        mThisVersion = Utils.getAppVersion(context);
        // Same check as in doFavorite, so a stale app version blocks the random request before any
        // network work.
        mNewVersion = Float.parseFloat(prefs.getString("PREFS_VERSION", "-1").trim());
        if (mThisVersion < mNewVersion) {
            UITools.showToast(context, true, prefs.getString("PREFS_VERSION_MESSAGE", ""));
            return;
        }

        String eventId;

        // Mark the widget busy and ask the update service for a random word.
        if (Utils.isNetworkAvailable(context)) {
            Intent intent = new Intent();
            intent.setAction("llc.auroraappdesign.wotd.intent.action.INTENT_WIDGET_BUSY");
            // The busy broadcast goes out before the service starts, so the widget can show its
            // busy state while the word is fetched.
            context.sendBroadcast(intent);

            intent = new Intent(context, UpdateService.class);
            intent.putExtra("EXTRAS_WIDGET_REQUEST", true); // from widget rather than activity
            intent.putExtra("EXTRAS_RANDOM", true);   // get random word
            intent.putExtra("EXTRAS_REFRESH", false); // don't refresh
            intent.putExtra("EXTRAS_GET_TODAYS_WORD", false);
            // This extras combination asks UpdateService for a random word on behalf of the
            // widget, without a refresh and without today's word.
            context.startService(intent);

            eventId = "RandomServer";
        }
        else {
            eventId = "RandomAirplane";
        }

        // Post Flurry event.
        String[] keys = { "Location" };
        String[] values = { "Widget" };
        Intent svc = new Intent(context, FlurryService.class);
        svc.setAction("ACTION_FLURRY");
        svc.putExtra("EXTRAS_EVENT_ID", eventId);
        svc.putExtra("EXTRAS_KEYS", keys);
        svc.putExtra("EXTRAS_VALUES", values);
        context.startService(svc);
    }

    // ---------------------------------------------------------------------------------------------
    private void dbInsertWord(Context context) {
        // Reads the word and its texts from the preferences itself rather than taking them as
        // parameters, using the same defaults as doFavorite.
        SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE", Activity.MODE_PRIVATE);
        String word = prefs.getString("PREFS_WORD", context.getResources().getString(R.string.default_word));
        String definition = prefs.getString("PREFS_DEFINITION", context.getResources().getString(R.string.default_definition));
        String sentence = prefs.getString("PREFS_SENTENCE", context.getResources().getString(R.string.default_sentence));

        // Since it's probably from the database, remove new_line symbol.
        word = word.replace("<br>", "\n");

        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("KEY_WORD", word);
        values.put("KEY_DEFINITION", definition);
        values.put("KEY_SENTENCE", sentence);
        values.put("KEY_FAVORITE", "0");
        // The row id that insert returns, or -1 on failure, is not checked.
        db.insert("words_table", null, values);

        values.clear();
        db.close();
    }

    // ---------------------------------------------------------------------------------------------
    private boolean dbFindWord(Context context, String word) {
        boolean found = false;
        // Only _id is selected, because only whether a row exists matters.
        String[] SELECT = { "_id" };
        String WHERE = "KEY_WORD = ?";
        SQLiteDatabase db = new DbHelper(context).getReadableDatabase();

        if (mDebug) Log.w(TAG, " db = " + db);
        if (mDebug) Log.w(TAG, " Table = words_table");
        if (mDebug) Log.w(TAG, " SELECT = " + SELECT);
        if (mDebug) Log.w(TAG, " WHERE = " + WHERE);

        Cursor cursor = null;
        if (mDebug) Log.w(TAG, "findWord: getting cursor...");
        try {
            // The word is bound as a query argument, so quotes or other SQL characters in it match
            // literally.
            cursor = db.query("words_table", SELECT, WHERE, new String[] { word }, null, null, null);
            if (mDebug) Log.w(TAG, "findWord: cursor rows = " + cursor.getCount());
            // Any count of one or more, including duplicate rows for the same word, counts as
            // found.
            if (cursor != null && cursor.getCount() >= 1) found = true;
        }
        catch (SQLiteException sqle) {
            // A failed query leaves found false, which leads doFavorite to insert the word.
            sqle.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close();
        }

        // Closed only after the finally block has closed the cursor.
        db.close();

        if (mDebug) Log.w(TAG, "findWord: found = " + found);
        return found;
    }

}
