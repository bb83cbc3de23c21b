package llc.auroraappdesign.wotd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import llc.auroraappdesign.utils.Utils;

/**
 * Daily check. If today's word is already held, it reschedules for midnight. Otherwise it starts
 * UpdateService when online and reschedules.
 */
public class NetworkReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkReceiver";
	private boolean mDebug;

	@Override
	public void onReceive(Context context, Intent i) {
		// get debug
		mDebug = Boolean.parseBoolean(context.getResources().getString(R.string.testing));
		// start
		if (mDebug)
			Log.e(TAG, "onReceive: starting...");

		if (mDebug)
			Log.e(TAG, "onReceive: starting...");
		if (mDebug)
			Log.e(TAG, "onReceive: starting...");
		if (mDebug)
			Log.e(TAG, "onReceive: starting...");

		// get most recent date
		SharedPreferences prefs = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		// With no stored date it defaults to today, so a first run is treated as already having
		// today's word.
		String mostRecentDate = prefs.getString("PREFS_MOST_RECENT_DATE", getTodaysDate());
		if (mDebug)
			Log.d(TAG, "onReceive: mostRecentDate = " + mostRecentDate);
		// In testing builds the date is blanked, so every receive tries a fetch.
		if (mDebug) {
			// clear recent date to test update
			mostRecentDate = "";
			if (mDebug)
				Log.e(TAG, " onReceive: TESTING!!! resetting recent date");
		}

		// check most recent date
		if (mDebug)
			Log.d(TAG, "onReceive: getTodaysDate() = " + getTodaysDate());
		// The stored value is written by Utils.getTodaysDate, so it must match the yyyyMMdd format
		// used here or the comparison never holds.
		if (mostRecentDate.equals(getTodaysDate())) {
			// we already have today's word
			if (mDebug)
				Log.i(TAG, "onReceive: ALREADY HAVE TODAY'S WORD! setting alarm for tomorrow...");
			// set alarm
			setAlarm(context, prefs);
			// set most recent entry = today's date
			prefs.edit().putString("PREFS_MOST_RECENT_DATE", Utils.getTodaysDate()).commit();
		} else {
			// check network connection
			if (!isNetworkAvailable(context)) {
				// no connection. just exit
				if (mDebug)
					Log.e(TAG, "onReceive: NO NETWORK AVAILABLE! exiting...");
			} else {
				// call the server for today's quote
				if (mDebug)
					Log.d(TAG, "onReceive: calling the server for today's quote...");
				Intent intent = new Intent(context, UpdateService.class);
				context.startService(intent);
				// set alarm to try again to get today's quote
				setAlarm(context, prefs);
			}
		}

	}

	private void setAlarm(Context context, SharedPreferences prefs) {
		// get time remaining in today
		long timeTillMidnight = 24L - getCurrentHour();
		long minutes = getCurrentMinutes();
		long total = timeTillMidnight * 60L - minutes; // minutes of today
														// remaining
		// get trigger time
		long triggerTime = System.currentTimeMillis() + (total * 60000L);
		// show time
		if (mDebug) {
			prefs.edit().putString("PREFS_ALARM_SET", getTimeFromMs(System.currentTimeMillis())).commit();
			prefs.edit().putString("PREFS_ALARM_TRIGGER", getTimeFromMs(triggerTime)).commit();
		}

		// get alarm manager
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// get pending intent
		Intent intent = new Intent(context, NetworkReceiver.class);
		// The same intent and request code 0 give the same PendingIntent every time, so cancel
		// removes the previous alarm. RTC does not wake the device, so the alarm fires at the next
		// wake after the trigger time.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// cancel existing alarm + set new one
		am.cancel(pi);
		am.set(AlarmManager.RTC, triggerTime, pi);
	}

	private String getTimeFromMs(long ms) {
		SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return df.format(c.getTime());
	}

	private int getCurrentHour() {
		int hour = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
		if (mDebug)
			Log.w(TAG, "getCurrentHour: returning " + hour);
		return hour;
	}

	private int getCurrentMinutes() {
		int minutes = new GregorianCalendar().get(Calendar.MINUTE);
		if (mDebug)
			Log.w(TAG, "getCurrentMinutes: returning " + minutes);
		return minutes;

	}

	private String getTodaysDate() {
		// Locale.US keeps the digits ASCII, so the string compares equal across device locales.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
		return df.format(new Date());
	}

	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
