/*
 * Resolves the app's display label for the share text, using the label's string resource when the
 * manifest gives one and otherwise loading the label through the package manager.
 */
package com.callera.lagupophitsoff;

import android.content.Context;

/**
 * The name the share text falls back on when no track is playing: the app's label.
 */
final class AppName {
    private AppName() {
    }

    /** The string resource of the app's label, or 0 when the label is plain text. */
    static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label for a resource from getResId; 0 gives the app's plain-text label. */
    static String get(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
