/*
 * The start: plays the phone's part (Robolectric is the host) to run the app as a user would.
 * It starts Launch from its launcher intent, runs what the app starts, saves a PNG of each screen
 * under target/screens and prints the texts shown. The word and sound servers are the stand-in in
 * stubs/server. Run with: mvn -q test -Dtest=Start
 */
package llc.auroraappdesign.wotd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import wordserver.WordServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Built as the home screen sends it, so Launch gets the launcher action and category.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Launch.class);
        // setup runs create, start and resume, and the idle after it lets posted work show the
        // eula dialog.
        Activity launch = Robolectric.buildActivity(Launch.class, launcher).setup().get();
        idle();
        // Gives the most recently shown dialog, so it must be read right after the idle that
        // showed it.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        save("1-eula", null, eula);

        System.out.println("[user] presses Accept");
        // The neutral button is the one the run presses as Accept.
        eula.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The intent Launch started is not followed by itself, so MainActivity is built from it
        // here.
        Intent next = shadowOf(launch).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        save("2-main-whats-new", main, whatsNew);
        System.out.println("[user] presses Later");
        whatsNew.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        save("3-main", main, null);

        System.out.println("[user] presses Random");
        // The server starts only here, so the screens before it are drawn with nothing answering.
        // It is stopped after the last screen.
        WordServer server = WordServer.start();
        main.findViewById(R.id.random_button).performClick();
        Host.runStartedServices();
        save("4-main-random-word", main, null);
        server.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window with the dialog's window centred over it, saves and prints it. */
    private void save(String name, Activity activity, AlertDialog dialog) throws Exception {
        // Either argument may be null, but one must be given, since base is taken from whichever
        // is present.
        View screen = activity != null ? activity.getWindow().getDecorView() : null;
        View over = dialog != null ? dialog.getWindow().getDecorView() : null;
        View base = screen != null ? screen : over;
        // At least 1×1, because createBitmap rejects a zero width or height, which a view that was
        // never laid out can report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Dark grey shows wherever neither window draws.
        canvas.drawColor(0xFF303030);
        if (screen != null)
            screen.draw(canvas);
        if (over != null) {
            if (screen != null) {
                // When both windows are drawn, half-transparent black dims the activity and the
                // dialog is centred: a 300-wide dialog on a 1080-wide bitmap moves (1080 − 300) /
                // 2 = 390 right.
                canvas.drawColor(0x80000000);
                canvas.translate((bitmap.getWidth() - over.getWidth()) / 2f, (bitmap.getHeight() - over.getHeight()) / 2f);
            }
            over.draw(canvas);
        }
        // With no basedir property, the screens go under the working directory.
        File dir = new File(System.getProperty("basedir", "."), "target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] " + file);
        if (screen != null)
            printTexts(screen, "  ");
        // The dialog's lines get a bar prefix so they read apart from the screen's lines.
        if (over != null)
            printTexts(over, "  | ");
    }

    private void printTexts(View view, String prefix) {
        // A view that is not VISIBLE is skipped with all its children, and empty TextViews print
        // nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(prefix + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), prefix);
    }
}
