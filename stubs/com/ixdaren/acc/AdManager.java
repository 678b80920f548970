package com.ixdaren.acc;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad.
 */
final class AdManager {
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
