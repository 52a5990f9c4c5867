/*
 * Stand-in for the ad client library: there is no ad network here, so no ad is ever ready and
 * the show calls do nothing.
 */
package com.dexati.adclient;

import android.app.Activity;
import android.app.Application;

import com.dexati.adclient.model.AdInfo;

public class AdManager {
    public static void init(Activity activity, Application application, AdInfo promoAd, boolean testMode) {
    }

    public static boolean isAdReady(Application application) {
        return false;
    }

    public static void showAd() {
    }

    public static boolean isExitAdReady(Application application) {
        return false;
    }

    public static void showExitAd(Activity activity) {
    }
}
