/*
 * Renders the home-screen widget from values in the private PREFS_FILE preferences: the current
 * word, its definition and sentence, and a book picked at random from a stored JSON list when one
 * exists. onReceive handles the two app-specific broadcasts by rebuilding the views of every
 * instance of this provider. It passes all other broadcasts to the base class, which calls
 * onUpdate for each widget id. buildUpdate does the real work and writes back to the preferences
 * the shown book's URL and whether the word is a favorite. isFavorite answers that second question
 * from the words database.
 */
package llc.auroraappdesign.wotd;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import llc.auroraappdesign.utils.BitmapFromUrl;
import llc.auroraappdesign.utils.DbHelper;
import llc.auroraappdesign.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWidget extends AppWidgetProvider {
	
	/**
	 * Starts false on each instance and is set only by the busy broadcast. While true, buildUpdate
	 * skips the book lookup, shows the refresh icon and gives the random button no click target.
	 */
	private boolean mWidgetBusy;
	/**
	 * Re-read from the testing string resource at the start of every onReceive, so that resource,
	 * not this initializer, decides whether anything is logged.
	 */
	private static boolean mDebug = false;
	
	public static final int ACTION_WIDGET_FAVORITE = 2;
	public static final int ACTION_WIDGET_RANDOM = 3;

	/**
	 * Despite their names, these are used as the actions of the broadcasts sent to
	 * WidgetActionReceiver, not as extra keys.
	 */
	public static final String EXTRAS_WIDGET_ACTION = "EXTRAS_WIDGET_ACTION";
	public static final String EXTRAS_WIDGET_ACTION_BROWSER = "EXTRAS_WIDGET_ACTION_BROWSER";
	public static final String EXTRAS_WIDGET_ACTION_AD_DISPLAYED = "EXTRAS_WIDGET_ACTION_AD_DISPLAYED";
	public static final String EXTRAS_WIDGET_ACTION_FAVORITE = "EXTRAS_WIDGET_ACTION_FAVORITE";
	public static final String EXTRAS_WIDGET_ACTION_AUDIO = "EXTRAS_WIDGET_ACTION_AUDIO";
	public static final String EXTRAS_WIDGET_ACTION_RANDOM = "EXTRAS_WIDGET_ACTION_RANDOM";
	/**
	 * buildUpdate writes the favorite flag under this constant but writes the URL under the
	 * literal "PREFS_WIDGET_URL", so PREFS_WIDGET_URL must keep that exact text.
	 */
	public static final String PREFS_WIDGET_FAVORITE = "PREFS_WIDGET_FAVORITE";
	public static final String PREFS_WIDGET_URL = "PREFS_WIDGET_URL";
	public static final String PREFS_WIDGET_ACTION = "PREFS_WIDGET_ACTION";

	private static final String TAG = "AppWidget";

	@SuppressWarnings("static-access")
	public void onReceive(Context context, Intent intent){

		mDebug = Boolean.parseBoolean(context.getResources().getString(R.string.testing));
		if (mDebug) Log.d(TAG, "onReceive");
		
		String action = intent.getAction();
		if (mDebug) Log.d(TAG, "onReceive: action = " + action);
		// A deletion is forwarded to onDeleted as a one-element array, and only when the extras
		// carry a valid id.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			if (mDebug) Log.d(TAG, "onReceive: sending onDeleted");
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		}
		else if (action.equals("llc.auroraappdesign.wotd.intent.action.INTENT_UPDATE_COMPLETED") ||
				action.equals("llc.auroraappdesign.wotd.intent.action.INTENT_WIDGET_BUSY")) {
			if (mDebug) Log.d(TAG, "onReceive: app widget action is update");
			// The busy action sets the flag before rebuilding. UPDATE_COMPLETED rebuilds with the
			// flag as this instance already has it.
			if (action.equals("llc.auroraappdesign.wotd.intent.action.INTENT_WIDGET_BUSY")) {
				mWidgetBusy = true;
			}
			if (mDebug) Log.d(TAG, "  : mWidgetBusy = " + mWidgetBusy);
			// The ComponentName form of updateAppWidget replaces the views of every placed
			// instance of this provider, so one build serves them all.
			ComponentName thisWidget = new ComponentName(context,
					AppWidget.class);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			appWidgetManager.updateAppWidget(thisWidget,
					buildUpdate(context));

		}
		else {
			// Everything else goes to AppWidgetProvider, which dispatches the standard update,
			// delete and enable broadcasts to their callbacks.
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		if (mDebug) Log.d(TAG, "onUpdate:");
		// The views don't depend on the id, so each instance shows the same word, though each
		// buildUpdate call draws its own random book.
		for (int appWidgetId : appWidgetIds) {
			if (mDebug) Log.d(TAG, "onUpdate: updating widget #" + appWidgetId);
			appWidgetManager.updateAppWidget(appWidgetId, buildUpdate(context));
		}
	}

	/**
	 * One RemoteViews for the whole widget. The definition and sentence end up in author_text and
	 * sentence_text.
	 */
	public RemoteViews buildUpdate(Context context) {
		// Build an update that holds the updated widget contents
		if (mDebug) Log.w(TAG, "buildUpdate:");
		Resources res = context.getResources();
		JSONObject book = null;
		Bitmap bitmap = null;

		// Missing keys fall back to string resources. A "<br>" stored in the word becomes a
		// newline, so it shows as a real line break in the TextView.
		SharedPreferences settings = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		String word = settings.getString("PREFS_WORD", res.getString(R.string.default_word));
		word = word.replace("<br>", "\n");
		String definition = settings.getString("PREFS_DEFINITION", res.getString(R.string.default_definition));
		String sentence = settings.getString("PREFS_SENTENCE", res.getString(R.string.default_sentence));

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.app_widget_layout);

		try {
			String imageURL = null;
			int random;
			String bookURL = null;

			if (mDebug) Log.v(TAG, "  : mWidgetBusy = " + mWidgetBusy);
			if (mDebug) Log.v(TAG, "  : settings is null = " + (settings == null));
			if (mDebug) Log.v(TAG, "  : book array from settings = " + settings.getString("PREFS_BOOKS_LIST", ""));
			// An empty or missing PREFS_BOOKS_LIST leaves book null, so the image and title views
			// keep their layout defaults.
			if (!mWidgetBusy) {
				String bookArrayText = settings.getString("PREFS_BOOKS_LIST", "");
				if (!bookArrayText.equals("")) {
					JSONArray bookArray = new JSONArray(bookArrayText);
					if ((bookArray != null) && (bookArray.length() > 0)) {
						// The bounds passed are 0 and length-1, for example 0 and 2 for a
						// three-book list.
						random = Utils.getRandom(0, (bookArray.length()-1));
						// Each array element is itself JSON text, read with getString and parsed a
						// second time. It needs TITLE, URL and IMAGE keys, or getString throws a
						// JSONException that the catch below absorbs.
						book = new JSONObject(bookArray.getString(random));
						if (mDebug) Log.i(TAG, "  :  url = " + book.getString("URL"));
					}
				}
			}
			if (mDebug) Log.v(TAG, "  : book = " + book);

			if ((book != null) && (!mWidgetBusy)) {
				String bookTitle = book.getString("TITLE");
				bookURL = book.getString("URL");
				imageURL = book.getString("IMAGE");
				bitmap = BitmapFromUrl.getBitmapFromUrl(context, imageURL);
				if (mDebug) Log.v(TAG, "  : bitmap = " + bitmap);
				// The book is shown only if its image loads. Only then are the URL saved, the
				// AD_DISPLAYED broadcast sent and the affiliate area made clickable.
				if (bitmap != null) {
					if (mDebug) Log.e(TAG, "  : url = " + bookURL);
					settings.edit().putString("PREFS_WIDGET_URL", bookURL).commit();
					updateViews.setImageViewBitmap(R.id.image, bitmap);
					updateViews.setTextViewText(R.id.book_text, bookTitle);
					Intent adIntent = new Intent(context, WidgetActionReceiver.class);
					adIntent.setAction(EXTRAS_WIDGET_ACTION_AD_DISPLAYED);
					context.sendBroadcast(adIntent);
					
					Intent urlintent = new Intent(context, WidgetActionReceiver.class);
					urlintent.setAction(EXTRAS_WIDGET_ACTION_BROWSER);
					// All these broadcast PendingIntents use requestCode 0. They stay distinct only because
					// each intent has its own action; sharing an action would make them match.
					// This one has no flags, so it can fire repeatedly.
					PendingIntent urlpendingIntent = PendingIntent.getBroadcast(
							context, 0 /* no requestCode */, urlintent, 0 /* no flags */);
					if (mDebug) Log.i(TAG, "  : setting ad click listener to " + bookURL);
					updateViews.setOnClickPendingIntent(R.id.affiliate_layout, urlpendingIntent);
				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) { 
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


		// The favorite state is recomputed from the database on each build and mirrored into
		// preferences with commit(), which writes synchronously before the views are returned.
		boolean isFavorite = isFavorite(context, word);
		if (isFavorite) {
			updateViews.setImageViewResource(R.id.appwidget_favorite_button, R.drawable.btn_star_big_on);
		}
		else {
			updateViews.setImageViewResource(R.id.appwidget_favorite_button, R.drawable.btn_star_big_off);
		}
		settings.edit().putBoolean(PREFS_WIDGET_FAVORITE, isFavorite).commit();

		Intent favoriteintent = new Intent(context, WidgetActionReceiver.class);
		favoriteintent.setAction(EXTRAS_WIDGET_ACTION_FAVORITE);
		PendingIntent favoritependingIntent = PendingIntent.getBroadcast(
				context, 0 /* no requestCode */, favoriteintent, 0 /* no flags: a refused tap can be repeated */);
		if (mDebug) Log.i(TAG, "  :  setting listener on favorite button...");
		updateViews.setOnClickPendingIntent(R.id.appwidget_favorite_layout, favoritependingIntent);
		
		if (mWidgetBusy) {
			if (mDebug) Log.e(TAG, "  :  NOT setting listener on random button");
			updateViews.setImageViewResource(R.id.appwidget_random_button, R.drawable.refresh_white);
		}
		else {
			updateViews.setImageViewResource(R.id.appwidget_random_button, R.drawable.shuffle_white);
			Intent randomintent = new Intent(context, WidgetActionReceiver.class);
			randomintent.setAction(EXTRAS_WIDGET_ACTION_RANDOM);
			// FLAG_ONE_SHOT lets this PendingIntent fire once. A second tap before the next
			// rebuild sends nothing.
			PendingIntent randompendingIntent = PendingIntent.getBroadcast(
					context, 0 /* no requestCode */, randomintent, PendingIntent.FLAG_ONE_SHOT);
			if (mDebug) Log.i(TAG, "  :  setting listener on random button...");
			updateViews.setOnClickPendingIntent(R.id.appwidget_random_layout, randompendingIntent);
		}

		Intent audiointent = new Intent(context, WidgetActionReceiver.class);
		audiointent.setAction(EXTRAS_WIDGET_ACTION_AUDIO);
		PendingIntent audiopendingIntent = PendingIntent.getBroadcast(context,
				0 /* no requestCode */, audiointent, 0 /* no flags */);
		updateViews.setOnClickPendingIntent(R.id.appwidget_audio_layout, audiopendingIntent);

		updateViews.setTextViewText(R.id.quote_text, word);
		updateViews.setTextViewText(R.id.author_text, definition);
		updateViews.setTextViewText(R.id.sentence_text, sentence);
		// The colours chosen in AppSettings, both stored as ARGB values.
		SharedPreferences colors = PreferenceManager.getDefaultSharedPreferences(context);
		// Both colours come from the default preferences. The background falls back to the
		// widget_color resource and the text to black, and the one text colour is applied to all
		// three text views.
		updateViews.setInt(R.id.word_layout, "setBackgroundColor", colors.getInt("pref_background_color", res.getColor(R.color.widget_color)));
		int textColor = colors.getInt("pref_text_color", Color.BLACK);
		updateViews.setTextColor(R.id.quote_text, textColor);
		updateViews.setTextColor(R.id.author_text, textColor);
		updateViews.setTextColor(R.id.sentence_text, textColor);
		Intent launchIntent = new Intent(context, Launch.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running Launch activity instead of stacking a new
		// one. The EXTRAS_LAUNCH value "widget" tells it where the tap came from.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (mDebug) Log.e(TAG, "buildUpdate: ");
		if (mDebug) Log.e(TAG, "buildUpdate: setting launch intent extra 'widget'");
		launchIntent.putExtra("EXTRAS_LAUNCH", "widget");
		// Not one-shot, so the word area opens the app on every tap; its own requestCode keeps it
		// apart from the notifications' Launch intents (0 and 1), whose extras differ.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, launchIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.word_layout, pendingIntent);
		return updateViews;
	}

	/**
	 * Return true if word is favorite
	 */
	private boolean isFavorite(Context context, String word) {

		if (mDebug) Log.w(TAG, "isFavorite: word = " + word);
		// KEY_FAVORITE is read by index 2 below, so its position in this projection matters.
		String[] projection = { "_id", "KEY_WORD", "KEY_FAVORITE" };
		// An exact match, as on the main screen.
		String selection = "KEY_WORD = ?";
		boolean isFavorite = false;

		// A new helper and database handle are opened on each call and closed before returning.
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] selectionArgs = { word };

		if (mDebug) Log.w(TAG, "  SELECT = " + projection);
		if (mDebug) Log.w(TAG, "   WHERE = " + selection);

		Cursor cursor = null;
		try {
			cursor = db.query("words_table", projection,
					selection, selectionArgs, null, null, null);
			String favorite_value = "0";
			// Only the first matching row counts. No row, or any stored value other than "1" (for
			// example "0"), gives false.
			if ((cursor!= null) && (cursor.getCount() >= 1)) {
				cursor.moveToFirst();
				favorite_value = cursor.getString(2);
			}
			isFavorite = (favorite_value.equals("1"));
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		db.close();
		if (mDebug) Log.w(TAG, "  : found = " + isFavorite);

		return isFavorite;

	}
}
