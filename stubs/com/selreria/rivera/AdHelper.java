package com.selreria.rivera;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * screens' ad container empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void resetAdState() {
    }

    public static void showContentAd(Activity activity, LinearLayout container) {
    }
}
