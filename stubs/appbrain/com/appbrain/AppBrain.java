/*
 * Stand-in for the AppBrain ad SDK, which no package registry serves. It holds only the members
 * that MainActivity calls, shows no ad and contacts no ad service.
 */
package com.appbrain;

import android.content.Context;

public class AppBrain {

    private static final Ads ADS = new Ads();

    public static void init(Context context) {
    }

    public static Ads getAds() {
        return ADS;
    }

    public static class Ads {
        /** Shows nothing and answers that no interstitial was shown. */
        public boolean showInterstitial(Context context) {
            return false;
        }
    }
}
