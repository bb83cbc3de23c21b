/*
 * Fetches a word entry from a web endpoint on each start request, stores it in shared preferences,
 * broadcasts the outcome and schedules the next fetch for the coming midnight. onStartCommand
 * copies the request extras into fields and launches GetWordThread. That task's onPostExecute
 * saves the word, may post notifications and calls setAlarm, then either starts GetAdsThread or
 * stops the service. GetAdsThread fetches version and message data at most once per day and stops
 * the service when it finishes. Both tasks read the outer fields, so the extras must be parsed
 * before the first task is executed.
 */
package llc.auroraappdesign.wotd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import llc.auroraappdesign.utils.Notifications;
import llc.auroraappdesign.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {
	
	private static final String TAG = "UpdateService";
	
	/**
	 * Sent as the word parameter of the request, then overwritten by the WORD value in the reply,
	 * so preferences receive the server's word rather than the requested one.
	 */
	private String mWord;
	/**
	 * Set from Utils.getTodaysDate when a fetch begins; saved as PREFS_DATE and compared
	 * numerically with PREFS_MOST_RECENT_DATE.
	 */
	private String mDate;
	/**
	 * When true, the request URL gets the extra thisWord=true parameter.
	 */
	private boolean mReloadImageRequest;
	/**
	 * When true, the daily notification is skipped even if the app is in the background.
	 */
	private boolean mWidgetRequest;
	
	/**
	 * Guards against overlapping fetches: while it is true, onStartCommand returns without
	 * starting a task.
	 */
	private boolean mRunning;
	
	/**
	 * Read from EXTRAS_GET_TODAYS_WORD with a default of true; decides whether the fetched entry
	 * is also copied to the PREFS_TODAYS_* keys.
	 */
	private boolean mGetTodaysWord;
	
	/**
	 * Gates every log call and stack trace. onCreate replaces it with the parsed R.string.testing
	 * text, so any value other than "true" (ignoring case) turns debug off. In debug mode the
	 * once-per-day ads check is also bypassed.
	 */
	private static boolean mDebug = false;

	

	/**
	 * Intent extra keys for starting this service. Of these, this class reads only
	 * EXTRAS_GET_TODAYS_WORD, EXTRAS_WORD, EXTRAS_UPDATE_REQUEST and EXTRAS_WIDGET_REQUEST.
	 */
	public static final String EXTRAS_GET_TODAYS_WORD = "EXTRAS_GET_TODAYS_WORD";
	public static final String EXTRAS_WORD = "EXTRAS_WORD";
	public static final String EXTRAS_DATE = "EXTRAS_DATE";
	public static final String EXTRAS_PROVIDER = "EXTRAS_PROVIDER";
	public static final String EXTRAS_RANDOM = "EXTRAS_RANDOM";
	public static final String EXTRAS_REFRESH = "EXTRAS_REFRESH";
	public static final String EXTRAS_UPDATE_REQUEST = "EXTRAS_UPDATE_REQUEST";
	public static final String IMAGE_UPDATE_ONLY = "IMAGE_UPDATE_ONLY";
	public static final String EXTRAS_WIDGET_REQUEST = "EXTRAS_WIDGET_REQUEST";
	public static final String WIDGET_ONLY = "WIDGET_ONLY";
	public static final String EXTRAS_WIDGET_WORD = "EXTRAS_WIDGET_WORD";
	public static final String EXTRAS_WIDGET_FAVORITE = "EXTRAS_WIDGET_FAVORITE";
	
	/**
	 * Action broadcast after every word fetch, with INTENT_STATUS set to STATUS_OK or
	 * STATUS_FAILED.
	 */
	public static final String INTENT_UPDATE_COMPLETED = "llc.auroraappdesign.wotd.intent.action.INTENT_UPDATE_COMPLETED";
	public static final String INTENT_WIDGET_BUSY = "llc.auroraappdesign.wotd.intent.action.INTENT_WIDGET_BUSY";
	public static final String INTENT_STATUS = "INTENT_STATUS";
	
	public static final String STATUS_OK = "STATUS_OK";
	public static final String STATUS_FAILED = "STATUS_FAILED";
	
	/**
	 * Keys into the PREFS_FILE preferences, which both tasks write with one commit per key.
	 */
	public static final String PREFS_WORD = "PREFS_WORD";
	public static final String PREFS_DEFINITION = "PREFS_DEFINITION";
	public static final String PREFS_SENTENCE = "PREFS_SENTENCE";
	public static final String PREFS_ALARM_TRIGGER = "PREFS_ALARM_TRIGGER";
	public static final String PREFS_ALARM_SET = "PREFS_ALARM_SET";
	public static final String PREFS_NAGS_WIDGET = "PREFS_NAGS_WIDGET";
	public static final String PREFS_TODAYS_DEFINITION = "PREFS_TODAYS_DEFINITION";
	public static final String PREFS_TODAYS_SENTENCE = "PREFS_TODAYS_SENTENCE";
	public static final String PREFS_DATE = "PREFS_DATE";
	public static final String PREFS_VERSION = "PREFS_VERSION";
	public static final String PREFS_VERSION_MESSAGE = "PREFS_VERSION_MESSAGE";
	public static final String PREFS_MESSAGE_ID = "PREFS_MESSAGE_ID";
	public static final String PREFS_MESSAGE = "PREFS_MESSAGE";
	public static final String PREFS_MESSAGE_URL = "PREFS_MESSAGE_URL";
	public static final String PREFS_MESSAGE_BUTTON_TEXT = "PREFS_MESSAGE_BUTTON_TEXT";
	public static final String PREFS_MOST_RECENT_DATE = "PREFS_MOST_RECENT_DATE";
	public static final String PREFS_TODAYS_WORD = "PREFS_TODAYS_WORD";
	public static final String PREFS_NAGS_APP = "PREFS_NAGS_APP";
	public static final String PREFS_BANNERS_DETAILS = "PREFS_BANNERS_DETAILS";
	public static final String PREFS_TODAYS_PRONUNCIATION = "PREFS_TODAYS_PRONUNCIATION";
	public static final String PREFS_VERSION_LAST_CHECKED = "PREFS_VERSION_LAST_CHECKED";

	public static final String PREFS_FILE = "PREFS_FILE";
	
	public static final String LAST_MESSAGE_SHOWN_ID = "LAST_MESSAGE_SHOWN_ID";

	/**
	 * Task results: any outcome other than NETWORK_STATUS_OK, including a non-200 reply or any
	 * exception, is treated as failure.
	 */
	public static final Integer NETWORK_STATUS_UNKNOWN = 0;
	public static final Integer NETWORK_STATUS_OK = 1;

	public static final int PROVIDER_NET = 0;
	public static final int PROVIDER_KJV = 1;
	public static final int PROVIDER_ASV = 2;
	public static final int PROVIDER_WEB = 3;


	
	/**
	 * Returns no binder, so the service can only be driven by start requests.
	 */
	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate() {
		if (mDebug) Log.d(TAG, "onCreate: starting...");
	
        // Read the debug flag from resources
        mDebug = Boolean.parseBoolean(getResources().getString(R.string.testing));
        if (mDebug) Log.d(TAG, "onCreate: starting...");
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mDebug) Log.d(TAG, "onStartCommand: starting...");
		
		if (mDebug) Log.w(TAG, "onStartCommand: mRunning = " + mRunning);
		
		// A start that arrives while a fetch is pending is dropped, and the extras it carries are
		// ignored.
		if (mRunning) {
			if (mDebug) Log.e(TAG, "onStartCommand: ALREADY RUNNING!");
			return Service.START_STICKY_COMPATIBILITY;
		}
		else {
			mRunning = true;
		}
		
		// A sticky restart after the process was killed delivers no intent: fetch as by default.
		if (intent == null) intent = new Intent();
		mGetTodaysWord = intent.getBooleanExtra(EXTRAS_GET_TODAYS_WORD, true);
		mWord = intent.getStringExtra(EXTRAS_WORD);
		
        // Only the exact value IMAGE_UPDATE_ONLY sets the reload flag.
        if (intent.hasExtra(EXTRAS_UPDATE_REQUEST)) {
        	if (intent.getStringExtra(EXTRAS_UPDATE_REQUEST).equals(IMAGE_UPDATE_ONLY)) {
        		mReloadImageRequest = true;
        	}
        }
        
        if (intent.hasExtra(EXTRAS_WIDGET_REQUEST)) {
        	if (intent.getBooleanExtra(EXTRAS_WIDGET_REQUEST, false)) {
        		mWidgetRequest = true;
        	}
        }
        
        
	    if (mDebug) Log.v(TAG, "onStartCommand: getting a new word...");
		// The empty argument is ignored; every input comes from the fields set above.
		new GetWordThread().execute("");

		// START_STICKY asks the system to restart the service if its process is killed, which is
		// why a null intent is handled above.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mDebug) Log.d(TAG, "onDestroy: ");
		if (mDebug) Log.e(TAG, "onDestroy: ");
	}
	

	private class GetWordThread extends AsyncTask<String, Integer, Integer> {
		private String mDefinition;
		private String mSentence;
		
		@Override
		protected Integer doInBackground(String... params) {
			if (mDebug) Log.v(TAG, "doInBackground: starting...");
			
			// Captured before the network call, so the stored date is the day on which the fetch
			// began.
			mDate = Utils.getTodaysDate();
			
			Integer returnStatus = NETWORK_STATUS_UNKNOWN;
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			String server;
			
			try {
				server = getServer();
				URL url = new URL(server);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				
				if (mDebug) Log.i(TAG, "doInBackground: connection code = " + urlConnection.getResponseCode());
				
				// Any other status code leaves the result at NETWORK_STATUS_UNKNOWN, and nothing
				// is parsed.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStreamReader inputReader = new InputStreamReader(urlConnection.getInputStream());
					reader = new BufferedReader(inputReader, 8192);
					
					StringBuffer sb = new StringBuffer();
					String line;
					// readLine strips line breaks, so the lines are joined with no separators
					// before JSON parsing.
					while ((line = reader.readLine()) != null) { sb.append(line); }
					String content = sb.toString();
					if (mDebug) Log.i(TAG, "doInBackground: received = " + content);
				
					// Expects an object with the string fields WORD, DEFINITION and SENTENCE. A
					// missing field throws JSONException, which is caught below, so the status
					// stays a failure.
					JSONObject jsonObject = new JSONObject(content);
					mWord = jsonObject.getString("WORD");
					mDefinition = jsonObject.getString("DEFINITION");
					mSentence = jsonObject.getString("SENTENCE");
					if (mDebug) Log.w(TAG, "doInBackground: mWord = " + mWord);
					if (mDebug) Log.w(TAG, "doInBackground: mDefinition = " + mDefinition);
					if (mDebug) Log.w(TAG, "doInBackground: mSentence = " + mSentence);
					
					returnStatus = NETWORK_STATUS_OK;
				}				
			} catch (JSONException e) {
				if (mDebug) e.printStackTrace();
			} catch (MalformedURLException e) {
				if (mDebug) e.printStackTrace();
			} catch (IOException e) {
				if (mDebug) e.printStackTrace();
			} catch (Exception e) {
				if (mDebug) e.printStackTrace();
			} finally {
				// The finally block closes the reader and the connection on both the success and
				// the failure path.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						if (mDebug) e.printStackTrace();
					}
				}

				if (urlConnection != null)
					urlConnection.disconnect();
			}
			
			return returnStatus;
		}

		private String getServer() {
			// Example: with mWord "apple" and an image reload request, the query ends in
			// "word=apple&thisWord=true".
			String server = "http://wotd-server.example/swad?wotd=true&word=" + mWord;
			if (mReloadImageRequest) server += "&thisWord=true";
			
			if (mDebug) Log.v(TAG, "getServer: server = " + server);
			return server;
		}

		
		@Override
		protected void onPostExecute(Integer result) {
			if (mDebug) Log.w(TAG, "onPostExecute: result = " + result);
			if (mDebug) Log.w(TAG, "onPostExecute: NETWORK_STATUS_OK = " + NETWORK_STATUS_OK);
			if (mDebug) Log.w(TAG, "onPostExecute: (result == NETWORK_STATUS_OK) = " + (result == NETWORK_STATUS_OK));
			// Runs on the main thread after doInBackground has returned, so the fields that task
			// wrote are visible here.
			Context context = getApplicationContext();

			SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			
			Intent intent = new Intent();
			intent.setAction(INTENT_UPDATE_COMPLETED);
			
			if (result == NETWORK_STATUS_OK) {
				intent.putExtra(INTENT_STATUS, STATUS_OK);
				
				// save info in preferences
				prefs.edit().putString(PREFS_DATE, mDate).commit();
				prefs.edit().putString(PREFS_WORD, mWord).commit();
				prefs.edit().putString(PREFS_DEFINITION, mDefinition).commit();
				prefs.edit().putString(PREFS_SENTENCE, mSentence).commit();

	    		// Both values are parsed as integers. The stored value defaults to "0", so the
	    		// first successful fetch always records its date, and a later stored date is never
	    		// replaced by an earlier one.
	    		if (Integer.parseInt(mDate) > Integer.parseInt(prefs.getString(PREFS_MOST_RECENT_DATE, "0"))) {
	    			prefs.edit().putString(PREFS_MOST_RECENT_DATE, mDate).commit();
	    		}

				if (mGetTodaysWord) {
					prefs.edit().putString(PREFS_TODAYS_WORD, mWord).commit();
					prefs.edit().putString(PREFS_TODAYS_DEFINITION, mDefinition).commit();
					prefs.edit().putString(PREFS_TODAYS_SENTENCE, mSentence).commit();
				}
				
				// Default preferences hold the user's settings and are separate from PREFS_FILE.
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UpdateService.this);
				
				// Example: if the app is in the background, the request is not from the widget and
				// daily_notification is unset (default true), the daily notification is shown.
				final boolean mInForeground = prefs.getBoolean("PREFS_APP_IN_FOREGROUND", false);
				if (mDebug) Log.w(TAG, "onPostExecute: mInForeground = " + mInForeground);
				if (mInForeground || mWidgetRequest) {
					if (mDebug) Log.i(TAG, "onPostExecute: inForeground is true!");
				} else {
					if (mDebug) Log.e(TAG, "onPostExecute: inForeground is false");
					if (settings.getBoolean("daily_notification", true)) {
						Notifications.showNotification(UpdateService.this);
					}
				}

				// Checked separately from the foreground test; it is off unless the user enables
				// it.
				if (settings.getBoolean("ongoing_notification", false)) {
					Notifications.showOngoingNotification(context, mDebug);
				}
			} // OK

			else {
				intent.putExtra(INTENT_STATUS, STATUS_FAILED);
			}
			
			if (mDebug) Log.i(TAG, "sending broadcast...");
			// Sent on success and on failure alike, so listeners always learn that the fetch has
			// ended.
			UpdateService.this.sendBroadcast(intent);

			// Rescheduled after every fetch, successful or not, so a failure waits for the
			// midnight alarm or another start request.
			setAlarm(context, prefs);
			
			// Fetch the ads at most once per day; in debug mode they are fetched every time
			String today = Utils.getTodaysDate();
			if (mDebug) Log.d(TAG, "  : today = " + today);
			String lastAdsUpdated = prefs.getString(PREFS_VERSION_LAST_CHECKED, "");
			if (mDebug) Log.d(TAG, "  : lastAdsUpdated = " + lastAdsUpdated);
			if (mDebug) {
				if (mDebug) Log.e(TAG, "  : CLEARING LAST ADS UPDATE");
				lastAdsUpdated = "";
			}
			// Example: if PREFS_VERSION_LAST_CHECKED already equals today, the ads are skipped and
			// the service stops here; otherwise GetAdsThread stops it when it finishes.
			if (!lastAdsUpdated.equals(today)) {
				if (mDebug) Log.i(TAG, "  : getting the ads...");
				new GetAdsThread().execute("");
			} else {
				if (mDebug) Log.e(TAG, "  : NOT getting the ads");
				stopSelf();
			}

		}
	}

	/**
	 * Fetches version and message data from the ads endpoint and stores it in PREFS_FILE.
	 */
	private class GetAdsThread extends AsyncTask<String, Integer, Integer> {
		/**
		 * Shadows the outer TAG, so log lines from this task carry their own tag.
		 */
		private final String TAG = "GetAdsThread";

		@Override
		protected Integer doInBackground(String... params) {
			if (mDebug) Log.w(TAG, "doInBackground: starting...");
			
			Integer returnStatus = NETWORK_STATUS_UNKNOWN;
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			String server;
			
			try {
				server = getServer();
				URL url = new URL(server);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");

				if (mDebug) Log.i(TAG, "doInBackground: connection code = " + urlConnection.getResponseCode());
				
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					
					InputStreamReader inputReader = new InputStreamReader(urlConnection.getInputStream());
					reader = new BufferedReader(inputReader, 8192);
					
					StringBuffer sb = new StringBuffer();
					String line;
					while ((line = reader.readLine()) != null) { sb.append(line); }
					String content = sb.toString();
					if (mDebug) Log.i(TAG, "doInBackground: received = " + content);
				
					JSONObject root = new JSONObject(content);
					// All fields are read from the nested App object before any commit, so a
					// missing key aborts the task before anything is stored.
					JSONObject app = root.getJSONObject("App");
					String ver_code = app.getString("VER_CODE");
					String ver_msg = app.getString("VER_MSG");

					String message_id = app.getString("NEW_CODE");
					String message = app.getString("NEW_MSG");
					String message_button = app.getString("NEW_BTN");
					String message_url = app.getString("NEW_URL");

					SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					prefs.edit().putString(UpdateService.PREFS_VERSION, ver_code).commit();
					prefs.edit().putString(UpdateService.PREFS_VERSION_MESSAGE, ver_msg).commit();

					prefs.edit().putString(UpdateService.PREFS_MESSAGE_ID, message_id).commit();
					prefs.edit().putString(UpdateService.PREFS_MESSAGE, message).commit();
					prefs.edit().putString(UpdateService.PREFS_MESSAGE_BUTTON_TEXT, message_button).commit();
					prefs.edit().putString(UpdateService.PREFS_MESSAGE_URL, message_url).commit();

					returnStatus = NETWORK_STATUS_OK;
				}
				
			} catch (JSONException e) {
				if (mDebug) e.printStackTrace();
			} catch (MalformedURLException e) {
				if (mDebug) e.printStackTrace();
			} catch (IOException e) {
				if (mDebug) e.printStackTrace();
			} catch (Exception e) {
				if (mDebug) e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						if (mDebug) e.printStackTrace();
					}
				}

				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return returnStatus;
		}

		private String getServer() {
			String server = "http://wotd-server.example/swad?wotd=ads";
			return server;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mDebug) Log.w(TAG, "onPostExecute: result = " + result);
			if (mDebug) Log.w(TAG, "onPostExecute: NETWORK_STATUS_OK = " + NETWORK_STATUS_OK);
			if (mDebug) Log.w(TAG, "onPostExecute: (result == NETWORK_STATUS_OK) = " + (result == NETWORK_STATUS_OK));

			SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

			if (result == NETWORK_STATUS_OK) {
				if (mDebug) Log.i(TAG, "SUCCESS");
				String todaysDate = Utils.getTodaysDate();
				// Today's date is stamped only on success, so a failed fetch is retried after the
				// next word update.
				prefs.edit().putString(PREFS_VERSION_LAST_CHECKED, todaysDate).commit();
			}
            else if (mDebug) Log.e(TAG, "FAILED; will try again on next update");
			// Ends the service at the close of the whole chain, whether the fetch succeeded or
			// failed.
			stopSelf();
		}
	}

    /**
     * Schedules a one-shot broadcast to NetworkReceiver for the next midnight by the device clock
     * and records both times in preferences.
     */
    private void setAlarm( Context context, SharedPreferences prefs) {
        int hoursLeft = 24 - Utils.getCurrentHour();
        int minutesLeft = Utils.getCurrentMinutes();
        // Example: if Utils returns hour 14 and minute 30, hoursLeft is 10 and the delay is (600 −
        // 30) × 60 × 1000 = 34,200,000 ms, which is 9.5 hours. Seconds past the minute are not
        // subtracted, so at 14:30:45 the alarm fires at 00:00:45.
        long triggerTime = (hoursLeft * 60 - minutesLeft) * 60 * 1000;
        long newWordTime = System.currentTimeMillis() + triggerTime;

        // Records when the alarm was set and when it will fire, formatted by Utils.getTimeFromMs.
        prefs.edit().putString(UpdateService.PREFS_ALARM_SET, Utils.getTimeFromMs(System.currentTimeMillis())).commit();
        prefs.edit().putString(UpdateService.PREFS_ALARM_TRIGGER, Utils.getTimeFromMs(newWordTime)).commit();
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NetworkReceiver.class);
        // Every call passes the same request code and intent, so the PendingIntent matches any
        // earlier one. cancel then removes a previously scheduled alarm, leaving at most one
        // pending.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        alarmMgr.cancel(alarmIntent);

        // RTC does not wake the device; if it is asleep at that time, the broadcast is delivered
        // when it next wakes.
        alarmMgr.set(AlarmManager.RTC, newWordTime, alarmIntent);
    }
	
}
