/*
 * Robolectric tests that open the options and share dialogs of AppOptions from a running
 * MainActivity and check the intent that each list item starts. Each helper runs a prompt and
 * clicks one item on the latest shown dialog. It then reads the next activity that MainActivity
 * started. The constructor first seeds the stored word and definition, so the share text is known
 * in advance.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import llc.auroraappdesign.utils.AppOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppOptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity main;

    /**
     * Prefs are committed before the activity is built because MainActivity reads them during
     * setup. Storing the current What's-new date marks that dialog as already seen, so it does not
     * become the latest dialog.
     */
    public AppOptionsTest() {
        app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit().putString("PREFS_WORD", "lucid")
                .putString("PREFS_DEFINITION", "clear")
                .putString(MainActivity.PREFS_WHATS_NEW_DATE, app.getString(R.string.whats_new_date)).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The dialog must be taken right after the prompt runs, since getLatestAlertDialog returns
     * whatever was shown last. The result is null when the item starts no activity.
     */
    private Intent choose(Runnable prompt, int item) {
        prompt.run();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    private Intent option(int item) {
        return choose(() -> AppOptions.showOptions(main), item);
    }

    private Intent share(int item) {
        return choose(() -> AppOptions.shareTextPrompt(main), item);
    }

    @Test
    public void everyOptionDoesItsJob() {
        // Item 0 starts a chooser, so the email intent itself sits in the chooser's EXTRA_INTENT
        // extra.
        Intent suggest = option(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.feature_email_address), suggest.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.market_rate_apps) + app.getPackageName(), option(1).getDataString());
        assertEquals(app.getString(R.string.market_more_apps) + app.getString(R.string.market_publisher), option(2).getDataString());
        assertEquals(AppSettings.class.getName(), option(3).getComponent().getClassName());

        // Items 4 and 5 start no activity. The only check is that clicking one brings up a dialog
        // other than the options list.
        AppOptions.showOptions(main);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(4);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != options);
        AppOptions.showOptions(main);
        options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(5);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != options);
    }

    @Test
    public void sharingSendsWordAndDefinition() {
        // Share items are counted from 1 here. Each one sends the word followed by the definition
        // in parentheses, so lucid and clear give lucid (clear). The SMS item puts the text in
        // sms_body, and item 3 wraps the send intent in a chooser.
        Intent email = share(1);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("lucid (clear)", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("lucid (clear)", share(2).getStringExtra("sms_body"));
        Intent more = share(3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lucid (clear)", more.getStringExtra(Intent.EXTRA_TEXT));
    }
}
