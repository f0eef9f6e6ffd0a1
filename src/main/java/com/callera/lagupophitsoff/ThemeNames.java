package com.callera.lagupophitsoff;

import android.content.Context;

/**
 * The name the share text falls back on when no track is playing: the app's label.
 */
final class ThemeNames {
    private ThemeNames() {
    }

    /** The string resource of the app's label, or 0 when the label is plain text. */
    static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name for an index from getDefaultIndex; any other index gives the app's label. */
    static String getName(Context context, int index) {
        if (index > 0) {
            return context.getString(index);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
