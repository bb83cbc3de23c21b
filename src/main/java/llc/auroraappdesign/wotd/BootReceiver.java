/*
 * On each broadcast it receives, re-posts the ongoing notification, but only when the
 * ongoing_notification preference is on; that setting defaults to off.
 */
package llc.auroraappdesign.wotd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import llc.auroraappdesign.utils.Notifications;

public class BootReceiver extends BroadcastReceiver {
   
   public boolean mDebug = false;
   
   private static final String TAG = "BootReceiver";

   @Override
    public void onReceive(Context context, Intent intent) {

      // The debug flag is read from the testing resource and passed on to the notification helper.
      mDebug = Boolean.parseBoolean(context.getResources().getString(R.string.testing));

      if (mDebug) Log.e(TAG, "onReceive: starting...");
      if (mDebug) Toast.makeText(context, "Booting!!", Toast.LENGTH_LONG).show();
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      if (sp.getBoolean("ongoing_notification", false)) {
         Notifications.showOngoingNotification(context, mDebug);
      }
   }
}
