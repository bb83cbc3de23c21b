/*
 * Builds the app's menu, sharing, what's-new, message and credits dialogs, and turns the user's
 * choices into intents. showOptions and shareTextPrompt list resource labels, and a tap passes the
 * tapped label to doOptionsItem or shareText, which pick the action by comparing that label with
 * the same resources again. checkWhatsNew and checkNewMessage share the private PREFS_FILE
 * preferences. The first records the what's-new date it last showed, and once that date is current
 * it hands off to the second, which shows a stored message only when its id differs from the last
 * one shown. Every share path builds its text from MainActivity.mWord and
 * MainActivity.mDefinition.
 */
package llc.auroraappdesign.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import llc.auroraappdesign.wotd.AppSettings;
import llc.auroraappdesign.wotd.MainActivity;
import llc.auroraappdesign.wotd.R;

/**
 * Application options / menu items
 */
public class AppOptions {

    private final static String TAG = "AppOptions";

    /**
     * The only feature code that sendEmail acts on; any other value makes sendEmail do nothing.
     */
    public final static int FEATURE_SUGGESTION = 2;

    public static void showOptions(final Context context) {
        // The order here sets the order of the menu rows only, because the click handler passes
        // the label text, not the index, on to doOptionsItem.
        final CharSequence[] items = { context.getResources().getString(R.string.options_suggest_text),
                context.getResources().getString(R.string.options_market_text),
                context.getResources().getString(R.string.options_more_apps_text),
                context.getResources().getString(R.string.options_settings_text),
                context.getResources().getString(R.string.options_whats_new_text),
                context.getResources().getString(R.string.options_about_text) };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(context.getResources().getDrawable(R.drawable.icon));
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The label is looked up in the same array the list was built from, so it always
                // equals one of the resource strings compared in doOptionsItem.
                doOptionsItem(context, items[item]);
            }
        });
        // The cancel button is added to the created dialog rather than to the builder, which
        // already holds the item list.
        final AlertDialog dialog = builder.create();
        // Cancel dialog
        dialog.setButton(context.getResources().getString(R.string.dialog_cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int arg1) {
                d.cancel();
            }
        });
        dialog.show();
    }

    private static void doOptionsItem(final Context context, CharSequence item) {

        // The cast holds because the items handed in come from getString calls.
        final String text = (String) item;

        // Each branch compares against a fresh resource lookup, so two menu labels with the same
        // text would always run the first matching branch, and a label that matches none does
        // nothing.
        if (text.equals(context.getResources().getString(R.string.options_suggest_text))) {
            sendEmail(context, FEATURE_SUGGESTION);
        } else if (text.equals(context.getResources().getString(R.string.options_market_text))) {
            rateApp(context);
        } else if (text.equals(context.getResources().getString(R.string.options_more_apps_text))) {
            // For example, when market_more_apps_show_all is the string "true", the URL is
            // market_more_apps, then market_publisher, then "&showAll=1"; any other value leaves
            // off the suffix, which makes the result the same URL that moreApps opens.
            String url = context.getResources().getString(R.string.market_more_apps) + context.getResources().getString(R.string.market_publisher)
                    + (context.getResources().getString(R.string.market_more_apps_show_all).equals("true") ? "&showAll=1" : "");
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (text.equals(context.getResources().getString(R.string.options_settings_text))) {
            context.startActivity(new Intent(context, AppSettings.class));
        } else if (text.equals(context.getResources().getString(R.string.options_whats_new_text))) {
            // Passing true skips the stored-date check, so choosing the menu item always shows the
            // dialog.
            checkWhatsNew(context, true);
        } else if (text.equals(context.getResources().getString(R.string.options_about_text))) {
            showCreditsDialog(context);
        }
    }

    /**
     * Shows the what's new dialog unless it was already shown for the current date, in which case
     * any pending message is checked instead.
     * @param context
     * @param force show the dialog even if it was already shown
     */
    public static void checkWhatsNew(final Context context, boolean force) {
        
        // The cast requires the caller's context to be a MainActivity instance.
        final MainActivity activity = (MainActivity) context;
        
        SharedPreferences settings = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
        
        // When the check is not forced and the stored date equals the whats_new_date resource, the
        // dialog was already shown for this date, so control goes to checkNewMessage instead and
        // no what's-new dialog appears.
        if (!force && settings.getString("PREFS_WHATS_NEW_DATE", "").equals(context.getResources().getString(R.string.whats_new_date))) {
            // Passes the already loaded preferences, so checkNewMessage does not need to open the
            // file again.
            checkNewMessage(context, settings, false);
            return;
        } else {
            // remember the what's new date as shown
            settings.edit().putString("PREFS_WHATS_NEW_DATE", context.getResources().getString(R.string.whats_new_date)).commit();
        }

        // The text view gets a fixed white background and black text, so the dialog reads the same
        // whatever the theme's colours are.
        final TextView mTextView = new TextView(context);
        mTextView.setTextSize(18);
        mTextView.setText(context.getResources().getString(R.string.whats_new_text));
        mTextView.setBackgroundColor(Color.WHITE);
        mTextView.setTextColor(Color.BLACK);
        mTextView.setPadding(9, 5, 9, 5);

        // Rate and Suggest run their action before closing the dialog, and Later only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(context.getResources().getDrawable(R.drawable.icon))
        .setTitle(context.getResources().getString(R.string.app_name))
        .setView(mTextView)
        .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                rateApp(context);
                dialog.cancel();
            }
        })
        .setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        })
        .setNegativeButton("Suggest", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sendEmail(context, FEATURE_SUGGESTION);
                dialog.cancel();
            }
        })
        ;
        
        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /** 
     * Check for important messages to bring to the user
     * @param context
     */
    private static void checkNewMessage(final Context context, SharedPreferences preferences, boolean force) {
        
        // Callers may pass null, and then the same PREFS_FILE preferences that checkWhatsNew uses
        // are opened here.
        if(preferences == null){
            preferences = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
        }

        // The message id, its text, button label and URL are only read from these preferences and
        // are never written in this class.
        String currentId = preferences.getString("PREFS_MESSAGE_ID", "");

        // Show if this message is new or unread OR if forced
        if (!force && currentId.equals(preferences.getString("LAST_MESSAGE_SHOWN_ID", ""))) {
            // When neither id has been stored, the two defaults match, so nothing is shown.
            return;
        }

        // Set this message as read
        preferences.edit().putString("LAST_MESSAGE_SHOWN_ID", currentId).commit();

        // With no stored URL, the button opens the same rating page that rateApp builds, which is
        // market_rate_apps followed by the package name.
        final String messageUrl = preferences.getString("PREFS_MESSAGE_URL", context.getResources().getString(
                R.string.market_rate_apps)
                + context.getPackageName());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.app_name);
        builder.setMessage(preferences.getString("PREFS_MESSAGE", ""));
        // The button only launches the page; closing the dialog is left to AlertDialog's default
        // button handling.
        builder.setNeutralButton(preferences.getString("PREFS_MESSAGE_BUTTON_TEXT", ""), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.launchWebPage(context, messageUrl);
            }
        });
        
        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /** Shows the dialog with one "Ok" button
     * @param context
     */
    public static void showCreditsDialog(final Context context) {

        // The version name is the first value put into the credits format string.
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, no credits dialog is shown; the stack trace is
            // printed only when MainActivity.mDebug is set.
            if (MainActivity.mDebug)
                e.printStackTrace();
            return;
        }

        String date = "\u00A9" + (new GregorianCalendar()).get(Calendar.YEAR) + " " + context.getResources().getString(R.string.publisher_name);

        final Spanned mCredits = Html.fromHtml(String.format(context.getResources().getString(R.string.credits), version, date,
                context.getResources().getString(R.string.publisher_name), context.getResources().getString(R.string.publisher_email_address),
                context.getResources().getString(R.string.privacy_link)));

        // A spannable copy lets Linkify add clickable spans to the text once the TextView holds
        // it.
        final Spannable mSpanCredits = Spannable.Factory.getInstance().newSpannable(mCredits);

        final TextView mTextView = new TextView(context);
        mTextView.setTextSize(18);
        mTextView.setText(mSpanCredits);
        // This runs after setText, because Linkify scans the text the view already holds.
        Linkify.addLinks(mTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS); // Linkify web URLs, e-mail addresses and phone numbers
        mTextView.setTextColor(mTextView.getTextColors().getDefaultColor());
        mTextView.setBackgroundColor(Color.WHITE);
        // The black set here replaces the colour set two lines above, which matches the white
        // background.
        mTextView.setTextColor(Color.BLACK);
        mTextView.setPadding(9, 5, 9, 5);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(context.getResources().getDrawable(R.drawable.icon))
        .setTitle(context.getResources().getString(R.string.app_name))
        .setView(mTextView).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /** Sends a feature-specific e-mail with a subject.
     * @param context
     */
    public static void sendEmail(final Context context, final int feature) {
        // The feature check below guards both the extras and the chooser, so for any feature other
        // than FEATURE_SUGGESTION the intent is built but never started.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");

        // Feature-specific email
        if (feature == FEATURE_SUGGESTION) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] { context.getResources().getString(R.string.feature_email_address) });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    context.getResources().getString(R.string.feature_email_subject) + " " + context.getResources().getString(R.string.app_name));
            context.startActivity(Intent.createChooser(emailIntent, "Email"));
        }
    }

    /**
     * Opens a share chooser with the given message as the body and the app name plus share_text_2
     * as the subject; a missing handler is reported through UITools.showToast.
     */
    private static void shareApp(final Context context, final String message) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.share_text_2));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_title)));
        } catch (ActivityNotFoundException e) {
            UITools.showToast(context, true, "Unable to share app.");
        }
    }

    public static void shareTextPrompt(final Context context) {
        // The labels are the Facebook, e-mail, text-message and more options, and the tapped label
        // is matched in shareText.
        final CharSequence[] items = { context.getResources().getString(R.string.options_share_facebook_text),
                context.getResources().getString(R.string.options_share_email_text), context.getResources().getString(R.string.options_share_to_text_text),
                context.getResources().getString(R.string.options_share_to_more_text) };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(context.getResources().getDrawable(R.drawable.icon));
        builder.setTitle(context.getResources().getString(R.string.options_share_text_text));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                shareText(context, (String) items[item]);
            }
        });
        final AlertDialog dialog = builder.create();
        // Cancel dialog
        dialog.setButton(context.getResources().getString(R.string.dialog_cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int arg1) {
                d.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Only the e-mail and text-message labels have their own branches; every other label, the
     * Facebook one included, falls through to shareMore.
     */
    public static void shareText(final Context context, String text) {
        if (text.equals(context.getResources().getString(R.string.options_share_email_text))) {
            shareEmail(context);
        } else if (text.equals(context.getResources().getString(R.string.options_share_to_text_text))) {
            shareToText(context);
        } else {
            shareMore(context);
        }
    }

    /** Used explicitly for sharing to email */
    private static void shareEmail(final Context context) {
    	
        // The body is the current word followed by its definition in parentheses, taken from
        // MainActivity's static fields.
        final String message = MainActivity.mWord + " ("+MainActivity.mDefinition+")";
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        // Leaves the recipient field empty, so the user fills it in.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.share_verse_email_subject) + " "
                + context.getResources().getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            // Starts the intent directly, without a chooser, and a missing handler ends in a toast
            // instead of an exception.
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to share to email", Toast.LENGTH_LONG).show();
        }
    }
    
    private static void shareToText(final Context context) {
        final String message = MainActivity.mWord + " ("+MainActivity.mDefinition+")";

        // This view intent, with the SMS/MMS directory type and the sms_body extra, opens a
        // messaging app with the body filled in.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("sms_body", message);
        smsIntent.setType("vnd.android-dir/mms-sms");
        try {
            context.startActivity(smsIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "Set your default text messaging app", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }
    
    /** Launch generic share intent */
    private static void shareMore(final Context context) {
        final String message = MainActivity.mWord + " ("+MainActivity.mDefinition+")";
        
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, message);
        try {
            // The chooser lets the user pick any app that takes plain text.
            context.startActivity(Intent.createChooser(i, "Share"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to share", Toast.LENGTH_LONG).show();
        }
    }

    public static void moreApps(final Context context) {
        // The same base URL as the menu's more-apps item, but without the optional showAll
        // parameter.
        String url = context.getResources().getString(R.string.market_more_apps) + context.getResources().getString(R.string.market_publisher);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Rate this app on the Google Play Market.
     * @param context
     */
    public static void rateApp(final Context context) {
        final String packageName = context.getPackageName();
        // The market_rate_apps prefix followed by this package's name, the same value
        // checkNewMessage uses when no message URL is stored.
        final String RATE_THIS_APP = context.getResources().getString(R.string.market_rate_apps) + packageName;

        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RATE_THIS_APP)));
    }
}
