/*
 * Builds and cancels the app's two status-bar notifications, and sends a broadcast for the widget.
 * showNotification posts a plain alert under id 0, and hideNotification cancels that id.
 * showOngoingNotification posts a non-dismissable one under id 1, filled from the word and
 * definition saved in the PREFS_FILE preferences, and hideOngoingNotification cancels it. Both
 * posts open Launch when tapped and take their small icon from getNotificationIcon. Because each
 * kind keeps a fixed id, posting it again replaces the one already shown rather than adding a
 * second.
 */
package llc.auroraappdesign.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import llc.auroraappdesign.wotd.Launch;
import llc.auroraappdesign.wotd.R;

public class Notifications {
    private static final String TAG = "Notifications";

    /**
     * Notification id shared by showNotification and hideNotification; it must differ from
     * ONGOING_NOTIFICATION, or posting one notification would replace the other.
     */
    private static final int NEW_QUOTE_NOTIFICATION = 0;

    public static void showNotification(Context context) {
        String appName = context.getResources().getString(R.string.app_name);
        String notifyText = context.getResources().getString(R.string.notification_text);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, Launch.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to a Launch already on top of its task. If a
        // Launch exists lower down, the activities above it are finished, so taps never stack a
        // new copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Uses request code 0 and no flags, so an existing matching PendingIntent is returned as
        // it is.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(getNotificationIcon());
        // The large icon is set only from Lollipop on; earlier versions show just the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        mBuilder.setContentTitle(appName);
        mBuilder.setContentText(notifyText);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        mNotificationManager.notify(NEW_QUOTE_NOTIFICATION, mBuilder.build());
    }

    public static void hideNotification(Context context, boolean debug) {
        if (debug) Log.w(TAG, "hideNotification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NEW_QUOTE_NOTIFICATION);
    }

    /**
     * Serves both as the ongoing notification's id and as its PendingIntent request code.
     */
    private static final int ONGOING_NOTIFICATION = 1;

    public static void showOngoingNotification(Context context, boolean debug) {
        if (debug) Log.w(TAG, "showOngoingNotification");
        String appName = context.getResources().getString(R.string.app_name);
        SharedPreferences settings = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
        // Falls back to the default_word and default_definition strings when nothing has been
        // saved under these keys.
        String word = settings.getString("PREFS_WORD", context.getResources().getString(R.string.default_word));
        // Only the word has <br> turned into line breaks, so a stored value of two parts joined by
        // <br> shows on two lines; the definition is shown as stored.
        word = word.replace("<br>", "\n");
        String definition = settings.getString("PREFS_DEFINITION", context.getResources().getString(R.string.default_definition));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // An ongoing notification can't be swiped away by the user; here it is removed only
        // through hideOngoingNotification.
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(getNotificationIcon());
        mBuilder.setContentTitle(appName);

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.ongoing_notification);
        remoteView.setTextViewText(R.id.quote_text, word);
        remoteView.setTextViewText(R.id.author_text, definition);
        mBuilder.setContent(remoteView);

        Intent resultIntent = new Intent(context, Launch.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("EXTRAS_LAUNCH", "ongoing");

        // Extras don't count when PendingIntents are matched, so this one takes its own request
        // code to keep its "ongoing" extra apart from showNotification's intent to the same target.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, ONGOING_NOTIFICATION,
                resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        mNotificationManager.notify(ONGOING_NOTIFICATION, mBuilder.build());
    }

    public static int getNotificationIcon() {
        // Returns ic_school_black_24dp from Lollipop on and notify_icon before it; both
        // notifications call this, so they always carry the same small icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_school_black_24dp : R.drawable.notify_icon;
    }

    public static void hideOngoingNotification(Context context, boolean debug) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ONGOING_NOTIFICATION);
    }

    /**
     * Sends an implicit broadcast with the INTENT_UPDATE_COMPLETED action and INTENT_STATUS set to
     * WIDGET_ONLY. It posts no notification itself; whatever receiver listens for that action
     * decides what to refresh.
     */
    public static void updateWidget(Context context) {
        Intent i = new Intent();
        i.setAction("llc.auroraappdesign.wotd.intent.action.INTENT_UPDATE_COMPLETED");
        i.putExtra("INTENT_STATUS", "WIDGET_ONLY");
        context.sendBroadcast(i);
    }
}
