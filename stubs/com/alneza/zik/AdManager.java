package com.alneza.zik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad network, which is not part of this project: no ad is loaded and the ad
 * container stays empty.
 */
public class AdManager {

    /** Would load a banner into the container (which may be null); leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would resume loading ads when a screen restarts; does nothing. */
    public static void refresh() {
    }
}
