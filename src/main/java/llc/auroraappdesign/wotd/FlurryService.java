/*
 * Started service that, for an intent with action ACTION_FLURRY, reads an event id plus parallel
 * key and value arrays from the extras, logs them when the testing resource is true, and gathers
 * the pairs into a local map; every start ends with stopSelf(). The debug flag is static, so all
 * instances share the value read on the last onCreate or onStartCommand.
 */
package llc.auroraappdesign.wotd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FlurryService extends Service {
	public static final String ACTION_FLURRY = "ACTION_FLURRY";
	public static final String EXTRAS_EVENT_ID = "EXTRAS_EVENT_ID";
	public static final String EXTRAS_KEYS = "EXTRAS_KEYS";
	public static final String EXTRAS_VALUES = "EXTRAS_VALUES";

	private static final String TAG = "FlurryService";
	private static boolean mDebug;

	@Override
	public void onCreate() {
		mDebug = Boolean.parseBoolean(getResources().getString(R.string.testing));
		// start
		if (mDebug)
			Log.i(TAG, "onCreate: ");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mDebug = Boolean.parseBoolean(getResources().getString(R.string.testing));
		// start
		if (mDebug)
			Log.d(TAG, "onStartCommand: ");

		// get debug
		if (mDebug)
			Log.d(TAG, " : debug = " + mDebug);
		// get id
		String id = getResources().getString(R.string.flurry_key);
		if (mDebug)
			Log.d(TAG, " : flurry id = " + id);

		String action = intent.getAction();
		// Needs a non-null intent and action; for ACTION_FLURRY both arrays must be present,
		// values at least as long as keys, and a repeated key keeps its last value.
		if (action.equals(ACTION_FLURRY)) {
			String eventId = intent.getStringExtra(EXTRAS_EVENT_ID);
			if (mDebug)
				Log.d(TAG, " : eventId = " + eventId);
			String[] keys = intent.getStringArrayExtra(EXTRAS_KEYS);
			String[] values = intent.getStringArrayExtra(EXTRAS_VALUES);
			Map<String, String> params = new HashMap<String, String>();
			for (int i = 0; i < keys.length; i++) {
				if (mDebug)
					Log.d(TAG, " : key " + keys[i] + " = " + values[i]);
				params.put(keys[i], values[i]);
			}
		}
		// stop
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (mDebug)
			Log.d(TAG, "onBind: ");
		return null;
	}

	@Override
	public void onDestroy() {
		// stop
		if (mDebug)
			Log.e(TAG, "onDestroy: ");
	}

}
