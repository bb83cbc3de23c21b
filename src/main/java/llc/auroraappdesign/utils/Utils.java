/*
 * Groups stateless static helpers used across the app: version and SDK lookups, time and date
 * strings in fixed formats, network and Wi-Fi checks, cleanup of encoded text, and opening a web
 * page. None of them keeps state between calls, so each can be called from anywhere a Context is
 * at hand. launchWebPage relies on isNetworkAvailable and the UITools toast before it fires its
 * view intent.
 */
package llc.auroraappdesign.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import llc.auroraappdesign.wotd.R;

@SuppressWarnings("SameParameterValue")
public class Utils {
    private static final String TAG = "Utils";

    /**
     * Parses versionName as a float and returns -1 when it can't. For example, "2.1" gives 2.1,
     * while "2.1.3" throws NumberFormatException, which is caught, so the result stays -1.
     */
    public static float getAppVersion(Context context) {
        float appVersion = -1;

        try {
            String s = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appVersion = Float.parseFloat(s.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    public static String getLocalTime() {
        // Gives a twelve-hour clock with an AM/PM marker in US form, for example 3:07 PM.
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.US);
        return dateFormat.format(new Date());
    }

    public static String getLocalTimeZone() {
        // Returns the long name of the device's default zone in the default locale, not an offset
        // or id.
        return TimeZone.getDefault().getDisplayName();
    }

    public static int getRandom(int min, int max) {
        Random rand = new Random();
        // Both ends are inclusive: (2, 5) gives 2 to 5. A max below min makes nextInt throw.
        return rand.nextInt(max - min + 1) + min;
    }

    /**
     * First replaces three fixed percent-encoded sequences with literal characters, then
     * URL-decodes the rest with the platform's default charset, which also turns plus signs into
     * spaces. The debug logs show the string before that final decode.
     */
    public static String decode(boolean debug, String url) {
        if (debug) Log.w(TAG, "decode:  in = " + url);
        String fixedUrl = url;
        fixedUrl = fixedUrl.replace("%CB%88", "\'");
        fixedUrl = fixedUrl.replace("o%CD%9Eo", "oo");
        fixedUrl = fixedUrl.replace("%C9%99", "ə");
        if (debug) Log.w(TAG, "decode: out = " + fixedUrl);
        return URLDecoder.decode(fixedUrl);
    }

    public static String getSafeFilename(String s) {
        String result = s.replace("http://", "");
        result = result.replace("/", "");
        result = result.replace("?", "");
        result = result.replace("#", "");
        result = result.replace(".", "");
        return result;
    }

    public static String getTimeFromMs(long timeInMilliseconds) {
        // Uses the default locale and zone and a 24-hour clock, with no year. For example, 0 ms in
        // a UTC zone gives 01/01 00:00.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMilliseconds);
        return formatter.format(calendar.getTime());
    }

    public static int getCurrentHour() {
        GregorianCalendar calendar = new GregorianCalendar();
        // Returns 0 to 23 in the default time zone.
        return calendar.get(GregorianCalendar.HOUR_OF_DAY);
    }

    public static int getCurrentMinutes() {
        GregorianCalendar calendar = new GregorianCalendar();
        return  calendar.get(GregorianCalendar.MINUTE);
    }

    public static String getTodaysDate() {
        // Returns eight digits, year then month then day, so the strings sort in date order.
        DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return df.format(new Date());
    }

    public static int getSdk() {
        // Parses the string form of the API level into an int.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false when there is no active network or when it is not yet connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isWiFiEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports whether the Wi-Fi radio is switched on, not whether it is connected.
        return wifi.isWifiEnabled();
    }

    /**
     * A null or empty url and a missing connection both end in the same long web_page_unavailable
     * toast. When no app can show the url, the exception is only printed, so the user sees
     * nothing.
     */
    public static void launchWebPage(Context context, String url) {
        if ((url == null) || (url.equals(""))) {
            UITools.showToast(context, true, context.getResources().getString(R.string.web_page_unavailable));
        } else {
            if (!isNetworkAvailable(context)) {
                UITools.showToast(context, true, context.getResources().getString(R.string.web_page_unavailable));
            } else {
                try {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    context.startActivity(viewIntent);
                } catch (ActivityNotFoundException anf) {
                    anf.printStackTrace();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Does the same as UITools.showToast(context, longLength, message), with the duration flag
     * moved last.
     */
    public static void showToast(Context context, String message, boolean longLength) {
        if (longLength) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
