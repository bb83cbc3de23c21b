/*
 * Shows toasts with a choice of long or short duration; the four-argument overload can also move
 * the toast near the top of the screen.
 */
package llc.auroraappdesign.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class UITools {

    public static void showToast(Context context, boolean longLength, String message) {
        if (longLength) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, boolean longLength, String message, boolean locationTop) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Starts as a short toast and is lengthened only when asked.
        if (longLength) toast.setDuration(Toast.LENGTH_LONG);
        // Sets a top gravity with no horizontal offset, lowered 50 pixels from the edge.
        if (locationTop) toast.setGravity(Gravity.TOP, 0, 50);
        toast.show();
    }


}
