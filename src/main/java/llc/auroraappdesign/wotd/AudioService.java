/*
 * Plays the pronunciation of the current word, downloaded over HTTP once and cached in app-private
 * storage under a file name derived from its URL. Each start command reads the word from
 * PREFS_FILE. If a playback is already running, it only shows a toast; otherwise it sets the
 * static busy flag and runs PlayAudioThread. The task downloads in the background only when the
 * cache lacks the file, then plays it on the main thread with a MediaPlayer. It reports any
 * failure through a toast and a service event, clears the flag and stops the service.
 */
package llc.auroraappdesign.wotd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import llc.auroraappdesign.utils.UITools;
import llc.auroraappdesign.utils.Utils;

import org.apache.http.util.ByteArrayBuffer;

public class AudioService extends Service {

	private static boolean mDebug = false;
	/**
	 * These are static so the background task reads the context and word set by the service's own
	 * callbacks.
	 */
	private static Context mContext;
	private static boolean mBusy;
	private static String mWord;

	private static final String TAG = "AudioService";

	@Override
	public void onCreate() {

		// debug
		mDebug = Boolean.parseBoolean(getResources().getString(R.string.testing));

		if (mDebug) Log.i(TAG, "onCreate: ");
		mContext = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		mDebug = Boolean.parseBoolean(getResources().getString(R.string.testing));

		if (mDebug) Log.d(TAG, "onStartCommand: ");

		if (mDebug) Log.d(TAG, " : debug = " + mDebug);

		SharedPreferences settings = getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		mWord = settings.getString("PREFS_WORD", getResources().getString(R.string.default_word));
		mWord = mWord.replace("<br>", "\n");

		// mBusy is set before execute and cleared only in onPostExecute, both on the main thread,
		// so at most one download-and-play runs at a time.
		if (mBusy) {
			UITools.showToast(this, false, "Already playing " + mWord);
		}
		else {
			mBusy = true;
			PlayAudioThread playAudio = new PlayAudioThread();
			playAudio.execute("");
		}
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		if (mDebug) Log.d(TAG, "onBind: ");

		// Start-only service: binding returns no interface.
		return null;
	}

	@Override
	public void onDestroy() {
		if (mDebug) Log.e(TAG, "onDestroy: ");
	}

	private class PlayAudioThread extends AsyncTask<String, Integer, Boolean> {

		private final String TAG = "PlayAudioThread";

		private String getServer() {
			String result;

			// The word goes into the path as is, followed by .mp3. Both the cache file name and
			// the download address come from this one string, so they always match.
			result = "https://ssl.gstatic.com/dictionary/static/sounds/de/0/" + mWord + ".mp3";
			if (mDebug) Log.w(TAG, "getServer: " + result);
			return result;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (mDebug) Log.d(TAG, "doInBackground: starting...");
			boolean ret_val = true;
			String fname = Utils.getSafeFilename(getServer());

			if (mDebug) Log.d(TAG, "  fileName = " + fname);

			boolean file_exists = false;
			FileInputStream fis = null;
			// A successful openFileInput is the only test for a cached copy. The stream is closed
			// at once, and the file is reopened later for playback.
			try {
				fis = mContext.openFileInput(fname);
			} catch (Exception e) {
				// file not cached yet
			}
			if (fis != null) {
				file_exists = true;
				try {
					fis.close();
					if (mDebug) Log.i(TAG, "  ALREADY have file");
				} catch (Exception e) {
				}
			}
			if (!file_exists) {
				if (mDebug) Log.e(TAG, "  going to DOWNLOAD file...");
				HttpURLConnection urlConnection = null;
				try {
					URL url = new URL(getServer());					
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoInput(true);
					urlConnection.connect();
					InputStream is = urlConnection.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(8192);
					int current = 0;

					// The response is read byte by byte into a growable buffer and written to the
					// file only after the read completes, so a failed read leaves no cached file
					// behind.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}    
					FileOutputStream fos = mContext.openFileOutput(fname, MODE_PRIVATE);
					fos.write(baf.toByteArray());
					fos.flush();
					fos.close();
					if (is != null) {
						is.close();
					}
					if (mDebug) Log.i(TAG, "  file SAVED: " + fname);
			
				} catch (FileNotFoundException e) {
					// Every failure sets ret_val false, which skips playback and triggers the
					// error report.
					ret_val = false;
					e.printStackTrace();
				} catch (MalformedURLException e) {
					ret_val = false;
					e.printStackTrace();
				} catch (IOException e) {
					ret_val = false;
					e.printStackTrace();
				} catch (Exception e) {
					ret_val = false;
					e.printStackTrace();
				} finally {
					// Also closes the response stream when the read fails partway.
					if (urlConnection != null) urlConnection.disconnect();
				}

			}

			return ret_val;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			
			if (mDebug) Log.w(TAG, "onPostExecute: result = " + result);
			
			boolean AudioOK = false;

			
			if (result) {

				MediaPlayer mediaPlayer = new MediaPlayer();
				try {
					// The cached file is reopened by the same derived name. prepare() runs
					// synchronously here, on the main thread.
					FileInputStream fis = mContext.openFileInput(Utils.getSafeFilename(getServer()));
					mediaPlayer.setDataSource(fis.getFD());
					fis.close(); // the player keeps its own copy of the descriptor
					mediaPlayer.prepare();

					// The player releases itself when the sound ends. If anything fails before
					// start, it is released just below instead.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer player) {
							if (mDebug) Log.v(TAG, "onCompletion");
							player.release();
						}
					});

					if (mDebug) Log.d(TAG, "  : starting sound...");
					mediaPlayer.start();
					AudioOK = true;
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (!AudioOK) mediaPlayer.release();

				
			}

			// A failed download or playback shows a toast and starts a service with an AudioError
			// event whose single key "Word" maps to the word.
			if (!AudioOK) {
				UITools.showToast(mContext, false, "Unable to play " + mWord);
				String[] keys = { "Word" };
				String[] vals = { mWord };
				Intent i = new Intent(mContext, FlurryService.class);
				i.setAction("ACTION_FLURRY");
				i.putExtra("EXTRAS_EVENT_ID", "AudioError");
				i.putExtra("EXTRAS_KEYS", keys);
				i.putExtra("EXTRAS_VALUES", vals);
				mContext.startService(i);
			}
			// The flag is cleared before stopSelf so the next start command can play again.
			mBusy = false;
			if (mDebug) Log.d(TAG, "  : DONE");
			stopSelf();
		}

	}

}
