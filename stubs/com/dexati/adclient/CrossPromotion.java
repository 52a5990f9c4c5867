/*
 * Stand-in for the ad client library's cross promotion: shows the icons of the first count
 * promoted apps in the given layout.
 */
package com.dexati.adclient;

import android.app.Application;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CrossPromotion {
    public static void showApps(Application application, LinearLayout layout, int count, String[] names,
            String[] titles, String[] packages, Integer[] icons) {
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(layout.getContext());
            icon.setImageResource(icons[i]);
            layout.addView(icon);
        }
    }
}
