/*
 * Runs the app's main screen for a word of the day, showing the current word, definition and
 * example sentence, a favorites drawer and a quiz panel. The current word lives in the
 * "PREFS_FILE" preferences under PREFS_WORD, PREFS_DEFINITION and PREFS_SENTENCE, and updateQuote
 * copies it into the mWord, mDefinition and mSentence fields and the text views. A local SQLite
 * table, words_table, holds each word shown plus a "0"/"1" favorite flag, and the favorites list
 * in the drawer is read from it. New words come either from UpdateService, whose completion
 * broadcast is caught by a receiver registered in onResume and unregistered in onPause, or from a
 * random row of the local table when offline. Every path that changes the word writes the
 * preferences first and then calls updateQuote, because updateQuote reads only from the
 * preferences.
 */
package llc.auroraappdesign.wotd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.appbrain.AppBrain;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import llc.auroraappdesign.utils.AppOptions;
import llc.auroraappdesign.utils.DbHelper;
import llc.auroraappdesign.utils.Notifications;
import llc.auroraappdesign.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A ListActivity whose built-in list shows the favorite words, and which serves as the
 * text-to-speech init listener so the engine calls onInit on it once it is ready.
 */
public class MainActivity extends ListActivity implements TextToSpeech.OnInitListener {
	private static final String TAG = "MainActivity";
	
	/**
	 * Intent extra naming where the launch came from; when it is absent, onCreate and onNewIntent
	 * record the launch as "icon".
	 */
	public static final String EXTRAS_LAUNCH = "EXTRAS_LAUNCH";
	
	/**
	 * Set in onCreate from the testing string resource through Boolean.parseBoolean, so any value
	 * other than "true" (in any letter case) turns the debug logs and toasts off. It is static so
	 * the inner adapter and task can read it.
	 */
	public static boolean mDebug = false;
	

	protected static final int QUOTE_SUGGESTION = 1;
	protected static final int FEATURE_SUGGESTION = 2;

	/**
	 * Set true in onResume and false in onPause, and written to the preferences under
	 * PREFS_APP_IN_FOREGROUND each time, so code outside this activity can tell whether the screen
	 * is showing.
	 */
	private static boolean mInForeground = false;
	
	/**
	 * Preference key for whether the quiz panel is expanded; showQuiz reads it with a default of
	 * true, so the panel starts open.
	 */
	private static final String PREFS_QUIZ = "PREFS_QUIZ";

	public static final String PREFS_EULA_ACCEPTED = "prefs_eula_accepted";
	public static final String PREFS_SLIDING_DRAWER_OPEN = "prefs_sliding_drawer_open";
	public static final String PREFS_APP_IN_FOREGROUND = "PREFS_APP_IN_FOREGROUND";
	public static final String PREFS_WHATS_NEW_DATE = "PREFS_WHATS_NEW_DATE";
	public static final String PREFS_BOOKS_LIST = "PREFS_BOOKS_LIST";
	public static final String PREFS_KINDLE_LAYOUT = "prefs_kindle_layout";
	
	/**
	 * Column names of words_table, used as query projections, where clauses and ContentValues
	 * keys; cursor column indexes below follow their order in each projection array.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_WORD = "KEY_WORD";
	public static final String KEY_DEFINITION = "KEY_DEFINITION";
	public static final String KEY_SENTENCE = "KEY_SENTENCE";
	public static final String KEY_FAVORITE = "KEY_FAVORITE";
	public static final String KEY_PRONUNCIATION = "KEY_PRONUNCIATION";

	/**
	 * Device model string, matched by substring against the two device-list string resources in
	 * onCreate.
	 */
	public static final String mModel = Build.MODEL;

	/**
	 * Static, so other classes can read the current word; updateQuote overwrites both from the
	 * preferences each time it runs.
	 */
	public static String mWord;
	public static String mDefinition;
	private String mSentence;
	private boolean mFavorite = false;
	private boolean mQuiz = false;
	private boolean mXLarge = false;

	/**
	 * Screen width and height, first in raw pixels and then divided by density in onCreate, so
	 * they end up in density-independent units.
	 */
	private static float mScreenX = 0;
	private static float mScreenY = 0;
	
	/**
	 * Upper bound, inclusive, for the random _id that BuildDatabase asks for.
	 */
	public static final int NUMBER_OF_WORDS = 31101;
	/**
	 * Request code passed with the text-to-speech data check, matched in onActivityResult.
	 */
	private static final int MY_DATA_CHECK_CODE = 0;
	
	/**
	 * Favorite words in the same order as the list adapter shows them; doFavoriteItem indexes this
	 * by the clicked list position, so it must be rebuilt together with the adapter, as
	 * setupListView does.
	 */
	private ArrayList<String> mWordList;
	
	/**
	 * A new receiver is created in each onResume and unregistered in onPause, so one is registered
	 * only while the activity is resumed.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * While non-null and showing, this dialog also blocks further update requests in
	 * callUpdateService and getRandomWord.
	 */
	private ProgressDialog mProgressDialog;

	private static String mLaunchType;
	
	private ImageButton mFavoriteButton;
	private TextToSpeech mTts;

	/**
	 * Created and acquired in onResume only when the wake_lock setting is on, and released in
	 * onPause.
	 */
	private PowerManager.WakeLock mWakeLock;

	public String mKindleDevices;

	public String mNookDevices;
	
	
	@Override
	public void onAttachedToWindow() {
		/* Make sure image is as good as it gets */
		if (mDebug) {
			Log.w(TAG, "onAttachedToWindow");
		}
		super.onAttachedToWindow();
		Window window = getWindow();

		// Eliminates color distortion
		window.setFormat(PixelFormat.RGBA_8888);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent i = new Intent(this, AppSettings.class);
		startActivity(i);
		return false;
	}


	/**
	 * Runs only when the activity handles the configuration change itself; it inflates the layout
	 * again and rebinds every listener and text through doSetContentView.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		doSetContentView();
	}


	/**
	 * Repeats onCreate's launch-source check for an intent delivered to an instance that is
	 * already running.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		final String LAUNCH_ICON = "icon";

		if (mDebug) Log.w(TAG, "onNewIntent: starting...");

		// Get EXTRAS_LAUNCH to see where I've come from
		if (intent.hasExtra(EXTRAS_LAUNCH))
			mLaunchType = intent.getStringExtra(EXTRAS_LAUNCH);
		else mLaunchType = LAUNCH_ICON;

		if (mDebug) {
			Utils.showToast(MainActivity.this, "Resumed from " + mLaunchType, false);
		}
		super.onNewIntent(intent);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come first, since every later debug check reads mDebug.
		mDebug = Boolean.parseBoolean(getResources().getString(R.string.testing));
		
		if (mDebug) Log.w(TAG, "onCreate: starting...");
		
		final String LAUNCH_ICON = "icon";
		
		// Get EXTRAS_LAUNCH to see where I've come from
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRAS_LAUNCH))
			mLaunchType = intent.getStringExtra(EXTRAS_LAUNCH);
		else mLaunchType = LAUNCH_ICON;
		
		if (mDebug) {
			Utils.showToast(MainActivity.this, "Launched from " + mLaunchType, false);
		}

		mKindleDevices = getResources().getString(R.string.amazon_devices);
		mNookDevices = getResources().getString(R.string.barnes_devices);
		
		// Determine screen size
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;

		if (mDebug) Log.w(TAG, "onCreate: screen density = " + density);

		mScreenX = metrics.widthPixels;
		mScreenY = metrics.heightPixels;
		
		if (mDebug) Log.w(TAG, "onCreate: raw screenX = " + mScreenX + "  screenY = " + mScreenY);
				
		// Adjust screen sizes for a size-independent pixel
		mScreenX = mScreenX / density;
		mScreenY = mScreenY / density;
		// Taking the smaller side makes the check below the same in portrait and landscape.
		float screenWidth  = Math.min (mScreenX, mScreenY);
		
		if (mDebug) Log.w(TAG, "onCreate: density screenX = " + mScreenX + "  screenY = " + mScreenY);
		if (mDebug) Log.w(TAG, "onCreate: density screenWidth = " + screenWidth);

		// Counts as extra large only when the short side is at least 720 units and the model
		// appears in neither device-list resource.
		if (screenWidth >= 720) {
			if (!mKindleDevices.contains(mModel) && !mNookDevices.contains(mModel)) {
				mXLarge = true;
			}
		}
		if (mDebug) Log.w(TAG, "onCreate: mXLarge = " + mXLarge);
		
		// Set Kindle layout based on model
		if (mKindleDevices.contains(mModel) || mNookDevices.contains(mModel)) {
			SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
			prefs.edit().putBoolean(PREFS_KINDLE_LAYOUT, true).commit();
		}
		
		// Get ads ready
		AppBrain.init(this);

		// Inflates the layout and loads the current word before the what's-new check, which may
		// show a dialog over it.
		doSetContentView();
		
		AppOptions.checkWhatsNew(this, false);	
	}

	
	@Override
	public void onResume() {
		if (mDebug) Log.w(TAG, "onResume: starting...");

		super.onResume();

		mInForeground = true;
		
		if (mDebug) Log.w(TAG, "onResume: mInForeground = " + mInForeground);

		// Save
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is saved before the calls below run.
		prefs.edit().putBoolean(PREFS_APP_IN_FOREGROUND, mInForeground).commit();

		Notifications.hideNotification(MainActivity.this, mDebug);
		Notifications.updateWidget(MainActivity.this);


		// Only broadcasts with this exact action reach the receiver below.
		IntentFilter filter = new IntentFilter("llc.auroraappdesign.wotd.intent.action.INTENT_UPDATE_COMPLETED");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mDebug) Log.v(TAG, "onReceive: starting...");
				if (mDebug) Log.v(TAG, "onReceive: intent is null = "+ (intent == null));
				if (intent != null) {
					if (mDebug) Log.i(TAG, "onReceive: intent is NOT null");
					// The progress dialog is dismissed for every non-null broadcast, whatever its
					// status, so it never stays up after the update reports back.
					if (mProgressDialog != null ) mProgressDialog.dismiss();
					
					Bundle extras = intent.getExtras();
					String status = extras.getString("INTENT_STATUS");
					if (mDebug) Log.v(TAG, "onReceive: status = "+ status);

					// STATUS_OK reloads the word, refreshes the ongoing notification and speaks
					// when auto_speak is on; IMAGE_UPDATE_ONLY reloads only the view; WIDGET_ONLY
					// leaves the screen unchanged; any other status shows the update-failed toast.
					if (status.equals("STATUS_OK")) {
						if (mDebug) Log.i(TAG, "onReceive: STATUS_OK");

						updateQuote();
						updateOngoing();
						boolean speak = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_speak", false);		
						if (speak) speakText(true);
					}
					else if (status.equals("WIDGET_ONLY")) {
						if (mDebug) Log.w(TAG, "onReceive: WIDGET_ONLY");
					}
					else if (status.equals("IMAGE_UPDATE_ONLY")) {
						if (mDebug) Log.w(TAG, "onReceive: IMAGE_UPDATE_ONLY");
						updateQuote();
					}
					else {
						if (mDebug) Log.e(TAG, "onReceive: FAILED!");
						Utils.showToast(MainActivity.this, getResources().getString(R.string.update_failed), true);
					}
				}
				else {
					if (mDebug) Log.e(TAG, "onReceive: intent is NULL!");
				}
			}
		};
		registerReceiver(mBroadcastReceiver, filter);

		// Reloads the word and rebuilds the favorites list on every resume, so the screen shows
		// whatever was written to the preferences and the table while the activity was paused.
		updateQuote();
		updateOngoing();
		setupListView();
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean mWake = settings.getBoolean("wake_lock", false);

		// With wake_lock on, a new full wake lock is acquired on each resume and released in
		// onPause. With it off, a lock still held from earlier is released.
		if (mWake) {
			mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "VOTD");
			mWakeLock.acquire();
		}
		else if (mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
			if (mDebug) Log.w(TAG, "onResume: wake lock release");
		}
		else if ((mWakeLock != null && !mWakeLock.isHeld()) || mWakeLock == null) {
			if (mDebug) Log.w(TAG, "onResume: wake lock already released");
		}
		
		if (mDebug) Log.w(TAG, "onResume: DONE");
	}


	@Override
	public void onBackPressed() {
		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		// The first back press only closes an open drawer; a later one shows an interstitial ad
		// and then lets the activity finish as usual.
		if (drawer != null && drawer.isOpened())
			drawer.animateClose();
		else {
			AppBrain.getAds().showInterstitial(this);
			super.onBackPressed();
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		
		if (mDebug) Log.w(TAG, "onPause: mInForeground = " + mInForeground);

		mInForeground = false;
		// Save
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		prefs.edit().putBoolean(PREFS_APP_IN_FOREGROUND, mInForeground).commit();


		// Pairs with the registerReceiver call in onResume.
		unregisterReceiver(mBroadcastReceiver);

		if (mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
			if (mDebug) Log.w(TAG, "onPause: wake lock release");
		}
		else if ((mWakeLock != null && !mWakeLock.isHeld()) || mWakeLock == null) {
			if (mDebug) Log.w(TAG, "onPause: wake lock already released");
		}
	}

	
	@Override
	public void onDestroy() {
		// mTts exists only after a successful data check in onActivityResult, hence the null test.
		if (mTts != null)
			mTts.shutdown();
		super.onDestroy();
		
		if (mDebug) Log.w(TAG, "onDestroy: ");
	}


	/**
	 * Binds every control in the layout that was just set, so it must run after setContentView;
	 * doSetContentView calls it on each layout change.
	 */
	private void setupViews() {
		
		Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "roboto_regular.ttf");
		Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "roboto_bold.ttf");

		// Add listener for favorite button
		mFavoriteButton = (ImageButton) findViewById(R.id.favorite_button);
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite();
			}
		});

		ImageButton audio = (ImageButton) findViewById(R.id.audio_button);
		audio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAudio();
			}
		});

		// Add listener for quote text
		TextView textView = (TextView) findViewById(R.id.quote_text); 
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speakText(false);
			}
		});
		// The word is drawn in the bold font and the definition in the regular font.
		textView.setTypeface(typefaceBold);

		textView = (TextView) findViewById(R.id.pronunciation_text);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ignore
			}
		});
		
		// Add listener for definition
		textView = (TextView) findViewById(R.id.author_text);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing...
			}
		});
		textView.setTypeface(typefaceRegular);

		// The drawer's open and closed state is saved to the preferences on each change.
		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				saveDrawerOpen();
			}
		});
		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				saveDrawerClose();
			}
		});

		ImageButton quiz = (ImageButton) findViewById(R.id.quiz_button);
		quiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleQuiz();
			}
		});
		
		// Restores the quiz panel state from the preferences each time the views are rebuilt.
		showQuiz();
		
		View refresh = findViewById(R.id.refresh_button);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTodaysWord();
			}
		});

		View random = findViewById(R.id.random_button);
		random.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRandomWord();
			}
		});

		View share = findViewById(R.id.book_button);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChallenge();
			}
		});
		
		View options = findViewById(R.id.options_button);
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, AppSettings.class);
				startActivity(i);
			}
		});
	}

	
	/**
	 * Builds seven share choices: four string templates with the word formatted in, "word:
	 * definition", the example sentence, and a literal placeholder that doChallengeItem
	 * recognizes.
	 */
	protected void showChallenge() {
		final CharSequence[] items = {
		        String.format(getResources().getString(R.string.challenge_text_1), mWord),
		        String.format(getResources().getString(R.string.challenge_text_2), mWord),
		        String.format(getResources().getString(R.string.challenge_text_3), mWord),
		        String.format(getResources().getString(R.string.challenge_text_4), mWord),
		        mWord + ": " + mDefinition,
		        mSentence,
		        "(Type your own challenge)"
		};
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
		mDialog.setIcon(getResources().getDrawable(R.drawable.icon));
		mDialog.setTitle(getResources().getString(R.string.challenge_title));
		mDialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped row, so it maps straight into items.
				doChallengeItem(items[which]);
			}
		});
		final AlertDialog mAlertDialog = mDialog.create();
		mAlertDialog.setButton(getResources().getString(R.string.dialog_cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		mAlertDialog.show();
	}

	
	protected void doChallengeItem(CharSequence text) {
		// The placeholder row sends empty text so the user writes the message in the chosen app;
		// every other row is sent as shown.
		if (text.equals("(Type your own challenge)"))
			text = "";

		final String emailSubject = (getResources().getString(R.string.app_name) + " " + 
				getResources().getString(R.string.challenge_subject) + "!");

		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		try {
			// The chooser lists every app that takes a plain-text send; when none can start, a
			// toast is shown in place of the chooser.
			startActivity(Intent.createChooser(sendIntent, 
					getResources().getString(R.string.challenge_title)));
		} catch (ActivityNotFoundException ex) {
			Utils.showToast(MainActivity.this, "Unable to send challenge.", true);
		}
	}


	/**
	 * Flips the flag and commits it before calling showQuiz, because showQuiz reads the state back
	 * from the preferences rather than from the field.
	 */
	protected void toggleQuiz() {
		if (mQuiz)
			mQuiz = false;
		else mQuiz = true;

		// Save new state
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
		prefs.edit().putBoolean(PREFS_QUIZ, mQuiz).commit();

		showQuiz();
	}

	
	private void showQuiz() {
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
		mQuiz = prefs.getBoolean(PREFS_QUIZ, true);

		ImageButton quiz = (ImageButton) findViewById(R.id.quiz_button);
		Animation anim;

		// Open shows the collapse icon and slides the panel in; closed shows the expand icon and
		// makes it INVISIBLE, which keeps its space in the layout.
		if (mQuiz) {
			quiz.setImageDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
			anim = AnimationUtils.loadAnimation(this, R.anim.slide_top_to_bottom);
			findViewById(R.id.quiz_layout).setAnimation(anim);
			findViewById(R.id.quiz_layout).setVisibility(View.VISIBLE);
		}
		else {
			quiz.setImageDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
			anim = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
			findViewById(R.id.quiz_layout).setAnimation(anim);
			findViewById(R.id.quiz_layout).setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Flips the favorite flag, shows the matching star on the drawer handle, saves the flag to the
	 * table, refreshes the widget and rebuilds the favorites list. dbSetFavorite must run before
	 * setupListView because the list is read from the table.
	 */
	private void toggleFavorite() {
		ImageView mDrawerHandle = (ImageView) findViewById(R.id.sliding_drawer_handle_image);
		
		if (mFavorite) {
			mFavorite = false;
			mDrawerHandle.setImageDrawable(getResources().getDrawable(R.drawable.btn_star_big_off));
		}
		else {
			mFavorite = true;
			mDrawerHandle.setImageDrawable(getResources().getDrawable(R.drawable.btn_star_big_on));
		}
		
		updateFavorite();
		dbSetFavorite();
		Notifications.updateWidget(MainActivity.this);
		setupListView();
		
		// Wait a half second, then reset the drawer handle image
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				((ImageView) findViewById(R.id.sliding_drawer_handle_image)).
				setImageDrawable(getResources().getDrawable(R.drawable.icon));

			}
		}, 500);
	}
	
	private void updateFavorite() {
		if (mFavorite)
			mFavoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_star_big_on));
		else
			mFavoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_star_big_off));

	}

	
	/**
	 * Speaks when the caller forces it with doSpeak or when tap_to_speak is on. On the first call
	 * there is no engine yet, so this only starts the data check, and speech happens later when
	 * onInit calls back with doSpeak true.
	 */
	protected void speakText(boolean doSpeak) {
		// Get tap_to_speak status, then call for speech
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean speak = settings.getBoolean("tap_to_speak", false);

		if (doSpeak || speak) {
			if (mTts == null) {
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
			}
			else {
				mTts.setLanguage(Locale.UK);
				// Make speaking a little slower
				mTts.setSpeechRate(0.75f);

				// QUEUE_FLUSH drops anything still being spoken; the definition and sentence are
				// then queued after the word, so the three are heard in order.
				mTts.speak(mWord, TextToSpeech.QUEUE_FLUSH, null);
				mTts.speak(mDefinition, TextToSpeech.QUEUE_ADD, null);
				mTts.speak(mSentence, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the voice data check passes, the engine is created with this activity as its
		// listener; otherwise the platform's data installer is started, and nothing is spoken this
		// time.
		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				mTts = new TextToSpeech(this, this);
			}
			else {
				// Launch install if it isn't installed
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	@Override
	public void onInit(int status) {
		if (mDebug) Log.i(TAG, "onInit: TTS is ready!");
	
		// Calls speakText with doSpeak true, so the pending word is spoken without checking
		// tap_to_speak again.
		speakText(true);
	}


	private void saveDrawerOpen() {
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
		prefs.edit().putBoolean(PREFS_SLIDING_DRAWER_OPEN, true).commit();
	}

	
	private void saveDrawerClose() {
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
		prefs.edit().putBoolean(PREFS_SLIDING_DRAWER_OPEN, false).commit();
	}
	
	
	/**
	 * When the last loaded date matches today, today's word is restored from the preferences
	 * without the network; on any other date UpdateService is asked for today's word. A missing
	 * date defaults to today, so that case also takes the local path.
	 */
	protected void getTodaysWord() {
		if (mDebug) Log.d(TAG, "getTodaysWord: current word is " + MainActivity.mWord);

		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		String mostRecentDate = prefs.getString("PREFS_MOST_RECENT_DATE", Utils.getTodaysDate());
		
		if (mostRecentDate.equals(Utils.getTodaysDate())) {
			// We have already loaded todays word once today, redo it instead of calling whole service
			String todaysWord = prefs.getString("PREFS_TODAYS_WORD", 
					getResources().getString(R.string.default_word));
			// When today's word is already showing, only a toast is shown. Otherwise today's three
			// values are copied into the current-word keys before updateQuote, which reads those
			// keys.
			if (mWord.equals(todaysWord)) {
				Utils.showToast(MainActivity.this, getResources().getString(R.string.showing_todays_word_already), false);
			}
			else {
				// Set the todays word as the current word
				mWord = prefs.getString("PREFS_TODAYS_WORD", getResources().getString(R.string.default_word));
				mDefinition = prefs.getString("PREFS_TODAYS_DEFINITION",  
						getResources().getString(R.string.default_definition));
				mSentence = prefs.getString("PREFS_TODAYS_SENTENCE", 
						getResources().getString(R.string.default_sentence));
				prefs.edit().putString("PREFS_WORD", mWord).commit();
				prefs.edit().putString("PREFS_DEFINITION", mDefinition).commit();
				prefs.edit().putString("PREFS_SENTENCE", mSentence).commit();
				mFavorite = dbIsFavorite();
				updateOngoing();
				Notifications.updateWidget(MainActivity.this);
				updateQuote();
			}
		}
		else {
			callUpdateService(false, false, true);
		}
	}
	
	
	/*********************
	 * Starts UpdateService to fetch a new word, showing a progress dialog meanwhile
	 */
	private void callUpdateService(boolean random, boolean refresh, boolean todaysWord) {
		if (mDebug) Log.w(TAG, "callUpdateService: random = " + random);
		if (mDebug) Log.w(TAG, "callUpdateService: refresh = " + refresh);
		
		// A showing progress dialog means a request is already running, so a second tap returns
		// early and no second request starts.
		if (mProgressDialog != null && mProgressDialog.isShowing()) 
			return;
			
		// Don't call service if not connected
		if (!isNetworkAvailable()) {
			Utils.showToast(MainActivity.this, 
					getResources().getString(R.string.check_network_connection), true);
			return;
		}

		// Call to update random quote from service
		Intent intent = new Intent(MainActivity.this, UpdateService.class);
		intent.putExtra("EXTRAS_RANDOM", random);
		intent.putExtra("EXTRAS_REFRESH", refresh);
		intent.putExtra("EXTRAS_GET_TODAYS_WORD", todaysWord);
		String refreshingText = getResources().getString(R.string.dialog_refreshing_text);
		// The dialog message is the refreshing text unless random is set, in which case the
		// randomizing text is used.
		String randomizingText = refreshingText;
		if (random)
			randomizingText = getResources().getString(R.string.dialog_randomizing_text);
		
		mProgressDialog = new ProgressDialog(MainActivity.this);
		mProgressDialog.setTitle(getResources().getString(R.string.dialog_waiting_text));
		mProgressDialog.setMessage(randomizingText);
		mProgressDialog.setButton(getResources().getString(R.string.dialog_cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// The back key cannot dismiss the dialog; its Cancel button only closes the dialog and
		// does not stop the started service, whose broadcast later dismisses it in the receiver.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		if (mDebug) Log.w(TAG, "callUpdateService: mInForeground = " + mInForeground);

		startService(intent);
	}

	
	private void doSetContentView() {
		if (mDebug) Log.w(TAG, "onCreate: mModel = " + mModel);		

		String bannersDetails = getSharedPreferences("PREFS_FILE", MODE_PRIVATE).getString("PREFS_BANNERS_DETAILS", null);
		if (bannersDetails != null) {
			JSONArray managerAdsArray;
			try {
				managerAdsArray = new JSONArray(bannersDetails);
				if (managerAdsArray.length() > 0) {
					int i = Utils.getRandom(0, managerAdsArray.length()-1);
					bannersDetails = managerAdsArray.getString(i);
				}
			} catch (JSONException e) {
				if (mDebug) e.printStackTrace();
			}		
		}	

		// The order matters: the layout must exist before setupViews binds to it and before
		// updateQuote fills its text views.
		setContentView(R.layout.main);
		setupViews();
		updateQuote();
	}


	/**
	 * Must run after setContentView, since it writes into the text views. It reads the current
	 * word from the preferences, with resource defaults when a key is missing; only the word has
	 * "<br>" turned into line breaks.
	 */
	protected void updateQuote() {
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		mWord = prefs.getString("PREFS_WORD", getResources().getString(R.string.default_word));
		mWord = mWord.replace("<br>", "\n");
		mDefinition = prefs.getString("PREFS_DEFINITION", getResources().getString(R.string.default_definition));
		mSentence = prefs.getString("PREFS_SENTENCE", getResources().getString(R.string.default_sentence));

		// Makes sure the word has a row, so the favorite toggle and dbIsFavorite have a row to
		// match. The match is on the word after the "<br>" replacement.
		if (!dbFindWord()) dbInsertWord();
		((TextView) findViewById(R.id.quote_text)).setText(mWord); 
		((TextView) findViewById(R.id.author_text)).setText(mDefinition);
		((TextView) findViewById(R.id.sentence_text)).setText(mSentence);
		// The favorite state always comes from the table, overriding whatever the caller set
		// before.
		mFavorite = dbIsFavorite();
		updateFavorite();
	}

	
	/**
	 * Returns true when at least one row's word exactly equals mWord. Any exception is logged and
	 * gives false, which makes updateQuote try an insert.
	 */
	private boolean dbFindWord() {
		if (mDebug) Log.w(TAG, "dbFindWord");

		Cursor cursor = null;

		String[] TO = { KEY_ID };
		String WHERE = KEY_WORD + " = ?";
		String[] WHERE_ARGS = { mWord };

		DbHelper mDbHelper = new DbHelper(this);

		SQLiteDatabase db = null;
		boolean found = false;

		// Check the cursor for specified word
		try {
			db = mDbHelper.getReadableDatabase();
			cursor = db.query("words_table", TO, WHERE, WHERE_ARGS, null, null, null);

			if (cursor != null && cursor.getCount() >= 1) {
				// Found the word
				found = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}

		if (mDebug) Log.w(TAG, "dbFindWord: found = " + found);
		return found;
	}

	
	/**
	 * Picks any row of words_table at random and makes it the current word; on an empty table
	 * nothing changes. Example: with 5 rows, getRandom(0, 4) picks a position from 0 to 4.
	 */
	private void dbGetRandomWord() {
		Cursor cursor = null;
		String[] FROM = { KEY_ID, KEY_WORD, KEY_DEFINITION, KEY_SENTENCE,
				KEY_FAVORITE, KEY_PRONUNCIATION };

		if (mDebug) Log.w(TAG, "dbGetRandomWord: getting cursor...");
		
		DbHelper mDbHelper = new DbHelper(this);

		SQLiteDatabase db = null;

		if (mDebug) Log.w(TAG, " db = " + db);
		if (mDebug) Log.w(TAG, " Table = words_table");
		if (mDebug) Log.w(TAG, " SELECT = " + FROM);

		// Check the cursor for random word
		try {
			db = mDbHelper.getReadableDatabase();

			cursor = db.query("words_table", FROM, null, null, null, null, null);

			if (mDebug) Log.w(TAG, "findWord: cursor rows = " + cursor.getCount());

			if (cursor != null && cursor.getCount() >= 1) {
				cursor.moveToPosition(getRandom(0, cursor.getCount()-1));
				
				// Set the current quote
				mWord = cursor.getString(1);
				mDefinition = cursor.getString(2);
				mSentence = cursor.getString(3);

				// The row is written to the current-word preference keys because updateQuote,
				// called at the end, reloads the word from there and recomputes mFavorite from the
				// table.
				SharedPreferences prefs = getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
				prefs.edit().putString("PREFS_WORD", mWord).commit();
				prefs.edit().putString("PREFS_DEFINITION", mDefinition).commit();
				prefs.edit().putString("PREFS_SENTENCE", mSentence).commit();
				
				String fave = cursor.getString(4);
				if (fave.equals("1")) mFavorite = true;
				else mFavorite = false;
				
				
				// Set ongoing here in case I needed mFavorite
				updateOngoing();
				Notifications.updateWidget(MainActivity.this);
				
				// Update view with new word
				updateQuote();
			}
		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
	}
	

	/**
	 * Shows the ongoing notification only when the setting is on; when it is off, nothing here
	 * hides one that is already showing.
	 */
	void updateOngoing() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean mOngoing = settings.getBoolean("ongoing_notification", false);

		if (mOngoing) {
			Notifications.showOngoingNotification(MainActivity.this, mDebug);
		}
	}


	/**
	 * Returns a value in from..to, both ends included. Example: getRandom(1, 31101) computes
	 * nextInt(31101), giving 0..31100, plus 1, giving 1..31101. to must be at least from, or
	 * nextInt throws.
	 */
	private int getRandom(int from, int to){
		Random r = new Random();
		return r.nextInt(to - from + 1) + from;
	}


	/**
	 * Adds a row for the current word with favorite "0" and no pronunciation; it does not check
	 * for duplicates, which updateQuote does first through dbFindWord.
	 */
	private void dbInsertWord() {
		if (mDebug) Log.w(TAG, "insertWord: mWord = " + mWord);

		DbHelper mDbHelper = new DbHelper(this);
		SQLiteDatabase db = null;

		// Get a writable database
		try {
			db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_WORD, mWord);
			values.put(KEY_DEFINITION, mDefinition);
			values.put(KEY_SENTENCE, mSentence);
			values.put(KEY_FAVORITE, "0");
			db.insert("words_table", null, values);
			values.clear();
		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (db != null) db.close();
		}
	}

	
	/**
	 * Updates the row whose word is exactly mWord, the row that dbFindWord looks for.
	 */
	private void dbSetFavorite() {
		if (mDebug) Log.w(TAG, "dbSetFavorite: mWord = " + mWord);
		if (mDebug) Log.w(TAG, "dbSetFavorite: mFavorite = " + mFavorite);

		DbHelper mDbHelper = new DbHelper(this);
		SQLiteDatabase db = null;

		// Update the favorite value in the database
		try {
			db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			if (mFavorite)
				values.put(KEY_FAVORITE, "1");
			else values.put(KEY_FAVORITE, "0");
			
			// Every row whose word equals mWord is updated; rows is 0 when none match, and then
			// nothing is stored.
			int rows = db.update("words_table", values, KEY_WORD + " = ?", new String[] { mWord });
			
			if (mDebug) Log.w(TAG, "dbSetFavorite: rows = " + rows);
			
			values.clear();
		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (db != null) db.close();
		}
	}

	
	/**
	 * Reads the favorite column (index 2 of TO) from the first row that matches mWord; it returns
	 * false when there is no such row, the column is anything but "1", or the query throws.
	 */
	private boolean dbIsFavorite() {
		
		if (mDebug) Log.w(TAG, "dbIsFavorite: mWord = " + mWord);
		
		String[] TO = { KEY_ID, KEY_WORD, KEY_FAVORITE
		};
		String WHERE = KEY_WORD + " = ?";
		String[] WHERE_ARGS = { mWord };
		
		Cursor mCursor = null;
		DbHelper mDbHelper;
		SQLiteDatabase db = null;
		boolean isFavorite = false;
		String fave = "0";

		// Check the cursor for specified word
		try {
			mDbHelper = new DbHelper(this);
			db = mDbHelper.getReadableDatabase();

			mCursor = db.query("words_table", TO, WHERE, WHERE_ARGS, null, null, null);

			if (mCursor != null && mCursor.getCount() >= 1) {
				mCursor.moveToFirst();
				fave = mCursor.getString(2);
			}
			if (fave.equals("1")) isFavorite = true;
			else isFavorite = false;

		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (mCursor != null) mCursor.close();
			if (db != null) db.close();
		}

		return isFavorite;
	}


	/**
	 * Does nothing once the agreement has been accepted. The dialog cannot be cancelled, and any
	 * dismissal without the accepted flag saved finishes the activity.
	 */
	void showEulaDialog() {

		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
		boolean eulaAccepted = prefs.getBoolean(PREFS_EULA_ACCEPTED, false);

		if (eulaAccepted) return;

		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
		final AlertDialog mAlertDialog = mDialog.setIcon(getResources().getDrawable(R.drawable.icon))
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(String.format(getResources().getString(R.string.eula), 
						getResources().getString(R.string.app_name)))
						.setCancelable(false)
						.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The flag is committed synchronously before cancel runs the
								// dismiss listener, so the listener sees it as accepted and keeps
								// the activity open.
								setEulaAccepted();
								dialog.cancel();
							}
						})
						.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.finish();
							}
						}).create();
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
				boolean eulaAccepted = prefs.getBoolean(PREFS_EULA_ACCEPTED, false);
				if (!eulaAccepted)
					MainActivity.this.finish();
			}
		});
		mAlertDialog.show();
	}

	
	private void setEulaAccepted() {
		if (mDebug) Log.w(TAG, "setEulaAccepted: starting...");
		SharedPreferences prefs = getSharedPreferences("PREFS_FILE", MODE_PRIVATE);
		prefs.edit().putBoolean(PREFS_EULA_ACCEPTED, true).commit();

		// Starts the background task right after the agreement is accepted.
		loadDb();
	}

	
	void loadDb() {
		if (mDebug) Log.w(TAG, "loadDb: starting...");
		new BuildDatabase().execute("");
	}

	
	/*
	 * This is an AsyncTask
	 */
	private class BuildDatabase extends AsyncTask<String, Integer, Integer> {
		private final String TAG = "BuildDatabase";
		
		@Override
		protected Integer doInBackground(String... params) {
			if (mDebug) Log.w(TAG, "doInBackground: starting...");
						
			if (mDebug) Log.w(TAG, "  : getting a specific row...");
			String FROM[] = { KEY_ID, 
					KEY_WORD, 
					KEY_DEFINITION, 
					KEY_SENTENCE, 
					KEY_FAVORITE
			};
			
			// Selects a single row by a random _id; for example, a draw of 42 gives the clause
			// "_id = 42".
			String WHERE = "_id = " + getRandom(1, NUMBER_OF_WORDS);
			Cursor cursor = dbSetupQuery(FROM, WHERE, null, null, null, null);
			
			if (mDebug) Log.w(TAG, "  cursor = " + cursor);
				
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mDebug) Log.w(TAG, "onPostExecute: done.");
		}
	}

	
	/**
	 * Ignored while an update is in progress. Online it asks UpdateService for a random word;
	 * offline it picks a random row from the local table and explains that in a toast.
	 */
	private void getRandomWord() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) 
			return;

		if (isNetworkAvailable())
			callUpdateService(true, false, false);
		else {
			dbGetRandomWord();
			Utils.showToast(MainActivity.this, 
					getResources().getString(R.string.random_no_network), 
					true);
		}
	}

		
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = 
				(ConnectivityManager) this.getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as not
		// connected.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		if (activeNetwork != null) {
			// Connected to the internet!
			isConnected = activeNetwork.isConnected();
		}
		return isConnected;
	}
	
	
	/**
	 * Runs a query on words_table with the given clauses. Both the cursor and the database are
	 * closed in the finally block before the return, and the returned reference is null when the
	 * query threw.
	 */
	private Cursor dbSetupQuery(String[] FROM, String WHERE, String[] ARGS, 
			String GROUPBY, String HAVING, String ORDERBY) {
		if (mDebug) Log.w(TAG, "runQuery: declaring mDbHelper...");
		Cursor cursor = null;
		SQLiteDatabase db = null;
		DbHelper mDbHelper = new DbHelper(this);

		if (mDebug) Log.w(TAG, "runQuery: getting a read-only database...");

		// Check the cursor
		try {
			db = mDbHelper.getReadableDatabase();

			if (mDebug) Log.w(TAG, " db = " + db);
			if (mDebug) Log.w(TAG, " Table = words_table");
			if (mDebug) Log.w(TAG, " FROM = " + FROM);
			if (mDebug) Log.w(TAG, " SELECT = " + WHERE);
			
			if (mDebug) Log.w(TAG, "runQuery: getting cursor...");

			cursor = db.query("words_table", FROM, WHERE, ARGS, GROUPBY, HAVING, ORDERBY);

			if (mDebug) Log.w(TAG, "runQuery: cursor rows = " + cursor.getCount());
			
			if (mDebug) Log.w(TAG, "runQuery: managing...");
			
			
		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}

		if (mDebug) Log.w(TAG, "runQuery: done.");

		return cursor;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		if (mDebug) Log.w(TAG, "onStart: ");
	}

	
	@Override
	public void onStop() {
		super.onStop();
		if (mDebug) Log.w(TAG, "onStop: ");
	}

	
	/**
	 * Any orientation other than landscape, including undefined, reports "portrait".
	 */
	String getOrientation() {
		if (getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE)
			return "landscape";

		return "portrait";
	}

	
	private void doAudio() {

		// Starts AudioService, then sends an "AudioClicked" event to FlurryService with parallel
		// arrays, where KEYS[i] pairs with VALUES[i].
		Intent intentService = new Intent(this, AudioService.class);

		startService(intentService);

		final String [] KEYS = {"Location", "Word"};
		final String [] VALUES = {"App", mWord};

		Intent intentFlurry = new Intent(MainActivity.this, FlurryService.class);
		intentFlurry.setAction("ACTION_FLURRY");
		intentFlurry.putExtra("EXTRAS_EVENT_ID", "AudioClicked");
		intentFlurry.putExtra("EXTRAS_KEYS", KEYS);
		intentFlurry.putExtra("EXTRAS_VALUES", VALUES);
		startService(intentFlurry);	
	}

	
	/**
	 * Adapts the favorite word list to single-text rows; a null list is shown as empty.
	 */
	private class FavoritesListAdapter extends BaseAdapter {
		private final ArrayList<String> mList;
		private final LayoutInflater mInflater;
			
		public FavoritesListAdapter(Context context, ArrayList<String> list) {
			// Get the data
			mList = list;
			
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return (mList == null) ? 0 : mList.size();			
		}

		public Object getItem(int position) {
			return (mList == null) ? null : mList.get(position);
		}

		/**
		 * The row id is just the position, since the list holds plain strings.
		 */
		public long getItemId(int position) {
			return (mList == null) ? 0 : position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mDebug) Log.e(TAG, "ShowListAdapter.getView: position = " + position);

			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.favorites_list_item, null);

				// Creates a ViewHolder and stores a reference to the child view
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			else {
				// Get the ViewHolder back to get fast access to the TextView
				holder = (ViewHolder) convertView.getTag();
			}

			String text = (String) getItem(position);
			// A null entry leaves the row's text unchanged, so a recycled row would keep the text
			// of its earlier word.
			if (text != null) {
				holder.text.setText(text);
			}

			return convertView;			
		}
		
		// View lookup cache
		private class ViewHolder {	
			TextView text;
		}
	}
	
	
	/**
	 * Reads every favorite row into a fresh mWordList and sets a new adapter. The adapter is set
	 * even with no rows, so the drawer list empties when nothing is a favorite.
	 */
	private void setupListView() {
		if (mDebug) Log.d(TAG, "setupListView");
		
		Cursor cursor = null;

		String[] FROM = { KEY_ID, 
				KEY_WORD,
				KEY_DEFINITION,
				KEY_SENTENCE,
				KEY_FAVORITE,
				KEY_PRONUNCIATION
		};
		// The ORDER BY is inside the selection string, which the query appends after WHERE, so
		// favorites come out sorted alphabetically by word. LIKE 1 matches the stored "1".
		final String QUERY_FAVORITES = "KEY_FAVORITE LIKE 1 ORDER BY " + MainActivity.KEY_WORD + " ASC";
		final String [] WHERE_ARGS = null;

		DbHelper mDbHelper = new DbHelper(this);
		SQLiteDatabase mDb = null;

		mWordList = new ArrayList<String>();

		// Check the cursor
		try {
			mDb = mDbHelper.getReadableDatabase();
			cursor = mDb.query("words_table", FROM, QUERY_FAVORITES, WHERE_ARGS, null, null, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				if (mDebug) Log.i(TAG, "setupListView: cursor rows = " + cursor.getCount());
				
				// Initialize the ListView adapter
				if (cursor.moveToFirst()) {
					while ( !cursor.isAfterLast()) {
						// Store the word
						if (MainActivity.mDebug) Log.d(TAG, "    " + cursor.getString(1));
						// Column 1 is KEY_WORD in FROM, so only the word text goes into the list.
						mWordList.add(cursor.getString(1));
						cursor.moveToNext();
					}
				}
			}
			else {
				if (mDebug) Log.e(TAG, "  Cursor is empty or null");
			}
			
			setListAdapter(new FavoritesListAdapter(MainActivity.this, mWordList));
		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) cursor.close();
			if (mDb != null) mDb.close(); 
		}
		
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if (mDebug) Log.d(TAG, "onListItemClick: position = " + position);
		
		doFavoriteItem(position);
	}
	
	
	/**
	 * Closes the drawer, looks up the clicked favorite by its word, and makes the first matching
	 * row the current word, just as dbGetRandomWord does. It then refreshes the view, notification
	 * and widget, and speaks when auto_speak is on.
	 */
	protected void doFavoriteItem(int position) {
		if (mDebug) Log.d(TAG, "doFavoriteItem: position = " + position);
		if (mDebug) Log.d(TAG, "doFavoriteItem: item = " + mWordList.get(position));
		
		// Close drawer
		final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		drawer.animateClose();
		
		Cursor cursor = null;

		final String[] FROM = { KEY_ID, 
				KEY_WORD, 
				KEY_DEFINITION, 
				KEY_SENTENCE, 
				KEY_FAVORITE,
				KEY_PRONUNCIATION
		};
		final String WHERE = KEY_WORD + " = ?";
		// mWordList and the adapter come from the same setupListView pass, so the clicked position
		// names the word on that row.
		final String[] WHERE_ARGS = { mWordList.get(position) };

		DbHelper mDbHelper = new DbHelper(this);
		SQLiteDatabase db = null;

		// Check the cursor for specified word
		try {
			db = mDbHelper.getReadableDatabase();
			cursor = db.query("words_table", FROM, WHERE, WHERE_ARGS, null, null, null);

			if (MainActivity.mDebug) Log.w(TAG, "doFavoriteItem: cursor rows = " + cursor.getCount());

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				mWord = cursor.getString(1);
				mDefinition = cursor.getString(2);
				mSentence = cursor.getString(3);

				// Written to the current-word keys first, because updateQuote below reloads the
				// word from there.
				SharedPreferences prefs = getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
				prefs.edit().putString("PREFS_WORD", mWord).commit();
				prefs.edit().putString("PREFS_DEFINITION", mDefinition).commit();
				prefs.edit().putString("PREFS_SENTENCE", mSentence).commit();
				
				String fave = cursor.getString(4);
				if (fave.equals("1")) mFavorite = true;
				else mFavorite = false;

				// Update with word clicked
				updateQuote();
				updateOngoing();
				Notifications.updateWidget(this);
				
				if(PreferenceManager.getDefaultSharedPreferences(this).
						getBoolean("auto_speak", false)) {
					speakText(true);
				}
			}
		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
	}
	
}
