package com.mivorio.dev662530.app850641;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad, and the ad container stays hidden.
 */
public class AdHelper {
    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.Slot.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.Slot slot) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back; there is no ad to reload. */
    public static void resume() {
    }
}
