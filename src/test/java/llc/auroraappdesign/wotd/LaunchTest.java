/*
 * Tests the Launch activity's licence dialog and its update prompt. Each test builds Launch from a
 * launcher intent and takes the dialog it shows. It clicks one button and idles the main looper so
 * that posted work runs. Then it checks the stored flags, the next started activity and whether
 * Launch is finishing. In the licence dialog, the neutral button accepts, the negative button
 * refuses and the positive button opens the privacy page.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private Launch start() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent of a home-screen start. setup drives
        // the activity through create, start and resume, so the dialog is already showing when
        // start returns.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Launch.class);
        ActivityController<Launch> c = Robolectric.buildActivity(Launch.class, i).setup();
        return c.get();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper before the test reads any
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
    }

    @Test
    public void acceptStoresTheEulaAndOpensMainActivity() {
        Launch launch = start();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        click(eula, AlertDialog.BUTTON_NEUTRAL);
        // Accepting also creates the words database, checked here by its file existing.
        assertTrue(prefs().getBoolean(Launch.PREFS_EULA_ACCEPTED, false));
        assertTrue(app.getDatabasePath("words_db").exists());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // a later start goes straight on without the dialog
        ShadowAlertDialog.reset();
        // ShadowAlertDialog.reset cleared the latest dialog, so a null result shows this second
        // start showed none.
        Launch again = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refuseClosesLaunch() {
        Launch launch = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(launch.isFinishing());
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void privacyOpensThePageAndTheDialogComesBack() {
        Launch launch = start();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // The privacy button opens the link without ending the flow. A new licence dialog is shown
        // and Launch keeps running.
        click(eula, AlertDialog.BUTTON_POSITIVE);
        Intent page = shadowOf(launch).getNextStartedActivity();
        assertEquals(app.getString(R.string.privacy_link), page.getDataString());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != eula && again.isShowing());
        assertTrue(!launch.isFinishing());
    }

    @Test
    public void aNewerStoredVersionAsksForTheUpdate() {
        // Setting the EULA flag skips the licence dialog, so the only dialog left is the update
        // prompt. Its message comes from PREFS_VERSION_MESSAGE.
        prefs().edit().putBoolean(Launch.PREFS_EULA_ACCEPTED, true).putString("PREFS_VERSION", "9")
                .putString("PREFS_VERSION_MESSAGE", "Please update").commit();
        Launch launch = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update", shadowOf(dialog).getMessage().toString());
        assertEquals("Update now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Update now opens the store page for this package, built from the rate-apps prefix plus
        // the package name, and finishes Launch.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(launch).getNextStartedActivity();
        assertEquals(app.getString(R.string.market_rate_apps) + app.getPackageName(), store.getDataString());
        assertTrue(launch.isFinishing());
    }
}
