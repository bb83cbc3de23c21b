/*
 * Shows the app's settings screen from R.xml.preferences and wires actions to its preferences by
 * key. onCreate registers this activity as a shared-preference listener and onDestroy removes it,
 * though the callback itself does nothing. The background colour is chosen in
 * BackgroundColorDialog and comes back through onActivityResult, which maps the returned index to
 * a colour resource and saves its ARGB value under pref_background_color. Restoring defaults
 * overwrites that value and the text colour. The ongoing_notification preference shows or hides
 * the ongoing notification through Notifications.
 */
package llc.auroraappdesign.wotd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import llc.auroraappdesign.utils.AppOptions;
import llc.auroraappdesign.utils.Notifications;
import llc.auroraappdesign.utils.UITools;

@SuppressWarnings("deprecation")
public class AppSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "AppSettings";
    /**
     * Set once in onCreate and used here to gate logging.
     */
    private boolean mDebug;
    /**
     * The activity itself, kept so the anonymous listeners can hand it to AppOptions and the
     * toast.
     */
    private Context mContext;

    /**
     * Request code for BackgroundColorDialog, checked again in onActivityResult.
     */
    private static final int REQUEST_BACKGROUND_COLOR = 1;
    /**
     * Key of the int extra that carries the chosen colour index back from BackgroundColorDialog.
     */
    public static final String EXTRAS_IMAGE_NUMBER = "EXTRAS_IMAGE_NUMBER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // True only when the testing string reads "true", ignoring case; any other text turns
        // logging off.
        mDebug = Boolean.parseBoolean(getResources().getString(R.string.testing));
        if (mDebug) Log.w(TAG, "onCreate: starting...");

        // Registered before the preferences load; it must stay paired with the unregister in
        // onDestroy.
        getPreferenceManager().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.preferences);

        // Each lookup is null-checked, so a key missing from the XML just leaves that action
        // unwired. This one runs the same action as pref_more_apps.
        Preference bogus_pref = findPreference("bogus_pref");
        if (bogus_pref != null) {
            bogus_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppOptions.moreApps(mContext);
                    // Returning true marks the click as handled, so no further default handling
                    // runs for it.
                    return true;
                }
            });
        }

        Preference more_apps = findPreference("pref_more_apps");
        if (more_apps != null) {
            more_apps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppOptions.moreApps(mContext);
                    return true;
                }
            });
        }

        Preference rate_app = findPreference("pref_rate_app");
        if (rate_app != null) {
            rate_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppOptions.rateApp(mContext);
                    return true;
                }
            });
        }

        Preference suggestions = findPreference("pref_suggestions");
        if (suggestions != null) {
            suggestions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppOptions.sendEmail(mContext, AppOptions.FEATURE_SUGGESTION);
                    return true;
                }
            });
        }

        Preference creditsInfo = findPreference("pref_credits_info");
        if (creditsInfo != null) {
            creditsInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppOptions.showCreditsDialog(mContext);
                    return true;
                }
            });
        }

        Preference background_color = findPreference("pref_background_color");
        if (background_color != null) {
            background_color.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    selectBackgroundColor();
                    return true;
                }
            });
        }

        Preference restoreDefaults = findPreference("pref_restore_defaults");
        if (restoreDefaults != null) {
            restoreDefaults.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    resetUiColors();
                    return true;
                }
            });
        }

        Preference showOngoing = findPreference("ongoing_notification");
        if (showOngoing != null) {
            showOngoing.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    doOngoingPreference();
                    // For a checkbox-style preference, Android toggles and saves the value before
                    // calling this listener, so doOngoingPreference reads the new state. Returning
                    // false, unlike the other listeners, leaves the click unconsumed.
                    return false;
                }
            });
        }
    }

    /**
     * Opens the colour picker; its answer arrives in onActivityResult under
     * REQUEST_BACKGROUND_COLOR.
     */
    protected void selectBackgroundColor() {
        Intent i = new Intent(AppSettings.this, BackgroundColorDialog.class);
        startActivityForResult(i, REQUEST_BACKGROUND_COLOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as backing out of the dialog, leaves the stored colour
        // unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_BACKGROUND_COLOR) {
            // A missing extra gives index 0, the default widget_color, and indices outside 0 to 8
            // also keep widget_color. For example, 3 selects widget_color_blue.
            int intData = data.getIntExtra(EXTRAS_IMAGE_NUMBER, 0);
            int colorResultId = R.color.widget_color;
            switch (intData) {
                case 0: colorResultId = R.color.widget_color; break;
                case 1: colorResultId = R.color.widget_color_black; break;
                case 2: colorResultId = R.color.widget_color_gray; break;
                case 3: colorResultId = R.color.widget_color_blue; break;
                case 4: colorResultId = R.color.widget_color_green; break;
                case 5: colorResultId = R.color.widget_color_red; break;
                case 6: colorResultId = R.color.widget_color_orange; break;
                case 7: colorResultId = R.color.widget_color_yellow; break;
                case 8: colorResultId = R.color.widget_color_white; break;
            }
            if (MainActivity.mDebug) {
                UITools.showToast(mContext, true, "Color set " + colorResultId);
            }
            // Stores the ARGB value, as pref_text_color does: resource ids may change in an update.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pref_background_color", getResources().getColor(colorResultId)).commit();
        }
    }

    /**
     * Reads the saved ongoing_notification flag, which defaults to false. It shows the
     * notification when the flag is set and cancels it otherwise.
     */
    private void doOngoingPreference() {
        SharedPreferences preferenceGeneral = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferenceGeneral.getBoolean("ongoing_notification", false)) {
            Notifications.showOngoingNotification(this, mDebug);
        } else {
            Notifications.hideOngoingNotification(mContext, mDebug);
        }
    }

    /**
     * Resets both colours to their defaults, widget_color for the background and black for the
     * text, and confirms with a short toast. The ongoing notification setting is left alone.
     */
    protected void resetUiColors() {
        SharedPreferences sharedPreference = getPreferenceManager().getSharedPreferences();
        // These are two separate synchronous commits, each of an ARGB int.
        sharedPreference.edit().putInt("pref_background_color", getResources().getColor(R.color.widget_color)).commit();
        sharedPreference.edit().putInt("pref_text_color", Color.BLACK).commit();
        Toast.makeText(this, "Colors set to default", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDebug) Log.w(TAG, "onResume:");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDebug) Log.w(TAG, "onPause:");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDebug) Log.w(TAG, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        if (MainActivity.mDebug) Log.d(TAG, "onDestroy");
        // Removes the listener added in onCreate before the activity is torn down.
        getPreferenceManager().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

}
