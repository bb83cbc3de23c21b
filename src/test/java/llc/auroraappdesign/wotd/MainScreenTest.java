/*
 * Exercises the controls of MainActivity's main screen. These are the favorite star and the drawer
 * list of favorites, the taps that speak, the quiz panel toggle and the challenge list. They also
 * include the options button and menu key, the keep-screen-on lock, and back. The start helper
 * stores a word whose definition and sentence are the word plus " meaning" and " sentence". It
 * also stores the current What's-new date so no What's-new dialog appears, then builds a fully set
 * up activity. All starts in one test share the prefs file and database, so a later start sees
 * favorites and toggles an earlier one saved.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
    }

    /**
     * For lucid this stores lucid meaning and lucid sentence, which the speech and drawer checks
     * compare against.
     */
    private MainActivity start(String word) {
        prefs().edit().putString("PREFS_WORD", word).putString("PREFS_DEFINITION", word + " meaning")
                .putString("PREFS_SENTENCE", word + " sentence").putString(MainActivity.PREFS_WHATS_NEW_DATE,
                        app.getString(R.string.whats_new_date)).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the resource id the ImageView's drawable was created from, so a test can tell which
     * icon is showing.
     */
    private int drawable(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String word(Activity a) {
        return ((TextView) a.findViewById(R.id.quote_text)).getText().toString();
    }

    @Test
    public void starTogglesTheFavoriteAndTheDrawerListFollows() {
        MainActivity a = start("lucid");
        ListView list = a.getListView();
        // One click puts the on star on both the button and the drawer handle, and makes the word
        // the only drawer item. It also broadcasts UpdateService.INTENT_UPDATE_COMPLETED.
        a.findViewById(R.id.favorite_button).performClick();
        assertEquals(R.drawable.btn_star_big_on, drawable(a, R.id.favorite_button));
        assertEquals(R.drawable.btn_star_big_on, drawable(a, R.id.sliding_drawer_handle_image));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("lucid", list.getAdapter().getItem(0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> UpdateService.INTENT_UPDATE_COMPLETED.equals(i.getAction())));
        // Advancing the main looper by 600 ms puts the app icon back on the handle, so the star
        // there shows only briefly.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(R.drawable.icon, drawable(a, R.id.sliding_drawer_handle_image));

        // A second click unstars the word: the off star shows and the drawer list is empty again.
        a.findViewById(R.id.favorite_button).performClick();
        assertEquals(R.drawable.btn_star_big_off, drawable(a, R.id.favorite_button));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aTapInTheDrawerLoadsThatWordAndSpeaksIt() {
        // The first start stars candor and saves it, so the later start on lucid lists candor at
        // position 0.
        start("candor").findViewById(R.id.favorite_button).performClick();
        // auto_speak is read from the default shared preferences, not from PREFS_FILE.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_speak", true).commit();
        MainActivity a = start("lucid");
        ((SlidingDrawer) a.findViewById(R.id.sliding_drawer)).open();
        ListView list = a.getListView();
        // Tapping item 0 loads candor in full, stores it as PREFS_WORD and shows its star on,
        // since it is a favorite. With auto_speak on, speaking starts by asking for a voice data
        // check.
        list.performItemClick(null, 0, 0);
        assertEquals("candor", word(a));
        assertEquals("candor meaning", ((TextView) a.findViewById(R.id.author_text)).getText().toString());
        assertEquals("candor", prefs().getString("PREFS_WORD", ""));
        assertEquals(R.drawable.btn_star_big_on, drawable(a, R.id.favorite_button));
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aTapOnTheWordSpeaksOnceTheDataCheckPasses() {
        // tap_to_speak makes a tap on the word view speak it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tap_to_speak", true).commit();
        MainActivity a = start("lucid");
        a.findViewById(R.id.quote_text).performClick();
        Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // Speech waits for two things: the check activity must return CHECK_VOICE_DATA_PASS, and
        // the engine must report SUCCESS through onInit. The first three spoken texts are then
        // word, definition and sentence, in that order.
        shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("lucid", "lucid meaning", "lucid sentence"), tts.getSpokenTextList().subList(0, 3));
    }

    @Test
    public void quizButtonHidesAndShowsTheQuizPanelAndItIsRemembered() {
        MainActivity a = start("lucid");
        assertEquals(View.VISIBLE, a.findViewById(R.id.quiz_layout).getVisibility());
        // A click hides the panel as INVISIBLE, not GONE, and swaps the button to the open
        // expander image.
        a.findViewById(R.id.quiz_button).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.quiz_layout).getVisibility());
        assertEquals(R.drawable.expander_open_holo_light, drawable(a, R.id.quiz_button));
        // The hidden state is remembered, so a new start comes up hidden, and one click shows the
        // panel again.
        MainActivity b = start("lucid");
        assertEquals(View.INVISIBLE, b.findViewById(R.id.quiz_layout).getVisibility());
        b.findViewById(R.id.quiz_button).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.quiz_layout).getVisibility());
    }

    @Test
    public void challengeSendsTheChosenTextAndTheLastItemSendsNothing() {
        MainActivity a = start("lucid");
        // The book button opens a seven-item list. Item 0 formats challenge_text_1 with the word
        // and sends it through a chooser.
        a.findViewById(R.id.book_button).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(7, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(String.format(app.getString(R.string.challenge_text_1), "lucid"), send.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.book_button).performClick();
        // Item 6, the last one, still starts a chooser, but its text is empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsButtonAndMenuKeyOpenSettings() {
        MainActivity a = start("lucid");
        // Idling first and finding no started activity means the next one can only come from the
        // click.
        idle();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.options_button).performClick();
        assertEquals(AppSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        View window = a.getWindow().getDecorView();
        // A KEYCODE_MENU down then up on the decor view opens settings, just as the options button
        // does.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertEquals(AppSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keepScreenOnHoldsAWakeLockWhileInFront() {
        // With wake_lock on, setup leaves a held wake lock, and pause releases it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wake_lock", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        c.pause();
        assertFalse(lock.isHeld());
    }

    @Test
    public void backClosesAnOpenDrawerFirstThenLeaves() {
        MainActivity a = start("lucid");
        SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.sliding_drawer);
        drawer.open();
        // The first back press only closes the open drawer. Two seconds of looper time let the
        // drawer finish closing before the checks, and only the second press finishes the
        // activity.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(drawer.isOpened());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
