/*
 * A null layout is left alone; any other layout is emptied before it is hidden.
 */
package com.callera.lagupophitsoff;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here. It shows no ads: the banner space
 * stays empty and hidden.
 */
final class AdManager {
    private AdManager() {
    }

    /** Loads a banner into the layout; the stand-in keeps the layout hidden. */
    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Resumes ads after the screen comes back; the stand-in has none to resume. */
    static void resume() {
    }
}
