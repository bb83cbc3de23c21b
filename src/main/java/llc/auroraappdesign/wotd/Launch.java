/*
 * Entry screen with no layout that gates startup: onCreate records the launch type, then
 * checkEulaDialog either shows the licence dialog or goes on to checkForUpdates. An accepted
 * licence leads to checkDb, while checkForUpdates either blocks on an update dialog or also calls
 * checkDb, which queries favourites and then calls launchApp to open MainActivity and finish.
 * State is shared through the PREFS_FILE preferences and the mCheckingPrivacy flag that the
 * privacy button sets and the dismiss listener reads.
 */
package llc.auroraappdesign.wotd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import llc.auroraappdesign.utils.DbHelper;
import llc.auroraappdesign.utils.UITools;
import llc.auroraappdesign.utils.Utils;

public class Launch extends Activity {
	public static final String PREFS_EULA_ACCEPTED = "prefs_eula_accepted";

	private static final String TAG = "Launch";

	private Context mContext;
	/**
	 * Passed on unchanged to MainActivity as EXTRAS_LAUNCH; "icon" when the starting intent has no
	 * such extra.
	 */
	private String mLaunchType;
	private float mThisVersion;
	private float mNewVersion;
	/**
	 * True only between a press of the privacy button and the next dismissal, so the dismiss
	 * listener shows the licence dialog again instead of closing.
	 */
	private boolean mCheckingPrivacy;
	private boolean mDebug;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get debug
		mDebug = Boolean.parseBoolean(getResources().getString(R.string.testing));
		if (mDebug)
			Log.w(TAG, "onCreate: starting...");
		// no layout
		// keep a context
		mContext = this;
		// get launch type
		Intent i = getIntent();
		if (i.hasExtra("EXTRAS_LAUNCH")) {
			mLaunchType = i.getStringExtra("EXTRAS_LAUNCH");
		} else {
			mLaunchType = "icon";
		}
		// show eula dialog or check for updates
		checkEulaDialog();
	}

	/**
	 * Resets the privacy flag each time so a re-shown dialog starts clean; with no stored
	 * acceptance (default false) the dialog is shown and the flow continues from its buttons.
	 */
	private void checkEulaDialog() {
		if (mDebug)
			Log.w(TAG, "checkEulaDialog: starting...");
		mCheckingPrivacy = false;

		// get eula accepted
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
		boolean eulaAccepted = prefs.getBoolean(PREFS_EULA_ACCEPTED, false);
		// check eula accepted
		if (eulaAccepted) {
			// check for updates
			checkForUpdates();
		} else {
			// dialog details
			AlertDialog.Builder details = new AlertDialog.Builder(this);
			details.setIcon(getResources().getDrawable(R.drawable.icon)).setTitle(getResources().getString(R.string.app_name))
					.setMessage(String.format(getResources().getString(R.string.eula), getResources().getString(R.string.app_name)))
					.setCancelable(true).setPositiveButton(getResources().getString(R.string.privacy), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showPrivacy();
						}
					}).setNeutralButton("Accept", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							setEulaAccepted();
							dialog.cancel();
						}
					}).setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			AlertDialog alert = details.create();
			// Each button press also dismisses the dialog, so this runs after each: privacy
			// re-opens it, Accept finds the stored flag and does nothing, and Refuse or cancelling
			// without accepting ends the activity.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
					if (mCheckingPrivacy) {
						checkEulaDialog();
					} else {
						boolean eulaAccepted = prefs.getBoolean(PREFS_EULA_ACCEPTED, false);
						if (!eulaAccepted) {
							finish();
						}
					}
				}
			});
			alert.show();
		}
	}

	protected void showPrivacy() {
		mCheckingPrivacy = true;
		Utils.launchWebPage(this, getResources().getString(R.string.privacy_link));
	}

	private void setEulaAccepted() {
		if (mDebug)
			Log.w(TAG, "setEulaAccepted: starting...");
		// set eula accepted
		getSharedPreferences("PREFS_FILE", MODE_PRIVATE).edit().putBoolean(PREFS_EULA_ACCEPTED, true).commit();
		// check database
		checkDb();
	}

	private void checkForUpdates() {
		// get preferences service
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
		// get app versions
		mThisVersion = Utils.getAppVersion(mContext);
		// The stored version defaults to "-1", so before any value is saved no update is prompted;
		// for example this version 1.2 against a stored "1.3" shows the dialog. A non-numeric
		// stored string throws NumberFormatException.
		mNewVersion = Float.parseFloat(prefs.getString("PREFS_VERSION", "-1").trim());
		// check versions
		if (mThisVersion < mNewVersion) {
			// update needed
			String message = prefs.getString("PREFS_VERSION_MESSAGE", "");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(getResources().getString(R.string.app_name));
			// Not cancellable and with one button, so the user can only leave through the store
			// page, which also finishes this activity.
			builder.setCancelable(false);
			builder.setMessage(message);
			builder.setPositiveButton("Update now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					// send to market update app
					String base = getResources().getString(R.string.market_rate_apps);
					String url = base + mContext.getPackageName();
					launchWebPage(url);
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// check database
			checkDb();
		}

	}

	private void launchWebPage(String webPage) {
		if (mDebug)
			Log.d(TAG, "launchWebPage: url = " + webPage);
		// An empty URL and a missing network show the same unavailable toast; launch failures are
		// caught and only logged when testing.
		if (webPage == null || webPage.equals("")) {
			// show toast
			UITools.showToast(Launch.this, true, getResources().getString(R.string.web_page_unavailable));
		} else {
			// check for network connection
			if (Utils.isNetworkAvailable(this)) {
				// launch web page
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webPage));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException anf) {
					if (mDebug)
						Log.e(TAG, "launchWebPage: EXCEPTION! ActivityNotFoundException");
				} catch (Exception e) {
					if (mDebug)
						Log.e(TAG, "launchWebPage: EXCEPTION! Exception");
					if (mDebug)
						e.printStackTrace();
				}
			} else {
				// show toast
				UITools.showToast(Launch.this, true, getResources().getString(R.string.web_page_unavailable));
			}
		}
	}

	private void checkDb() {
		if (mDebug)
			Log.w(TAG, "checkDb: starting...");
		// columns to get
		String[] columns = new String[] { "_id", "KEY_WORD", "KEY_FAVORITE" };
		// get db & check for favorites
		DbHelper dh = new DbHelper(this);
		SQLiteDatabase db = dh.getWritableDatabase();
		// The ORDER BY is appended to the selection text, and LIKE 1 matches rows whose favourite
		// column is 1.
		String where = "KEY_FAVORITE LIKE 1 ORDER BY KEY_WORD ASC";
		Cursor c = db.query("words_table", columns, where, null, null, null, null);
		if (mDebug)
			Log.w(TAG, "checkDb: cursor rows = " + c.getCount());
		// Only the row count is used, for logging; the cursor and database are closed before
		// moving on.
		c.close();
		db.close();
		// launch main activity
		launchApp();

	}

	private void launchApp() {
		if (mDebug)
			Log.w(TAG, "launchApp: starting...");
		// launch main activity
		Intent i = new Intent(this, MainActivity.class);
		// If MainActivity is already in the task, activities above it are cleared and the existing
		// instance receives the intent instead of a new one being created.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("EXTRAS_LAUNCH", mLaunchType);
		startActivity(i);
		if (mDebug)
			Log.w(TAG, "launchApp: DONE!");
		finish();
	}
}
