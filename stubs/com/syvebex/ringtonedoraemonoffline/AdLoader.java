/*
 * Stand-in for the ad service, which can't be had here: no ads are shown. loadAd leaves the
 * screen's ad layout empty and gone; refresh does nothing.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
