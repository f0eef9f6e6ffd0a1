/*
 * Reads colours and resources from an Android theme so that player controls match it. A caller
 * wraps a context in a theme overlay with resolveThemeRes, takes the control colour from that
 * themed context with themeColor, and fades it for inactive controls with tintColor.
 * resolveThemeAttr and resolveColor read single attributes. Each TypedArray is recycled in a
 * finally block, so it goes back even when reading a value throws.
 */
package com.callera.lagupophitsoff;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the player controls' colours.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it is unset. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references; resolveAttribute returns false when the theme does
        // not define the attribute, and that case gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through a theme overlay. */
    static Context resolveThemeRes(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour controls take in a theme: its primary text colour. */
    static int themeColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // Black is the fallback when the theme has no primary text colour.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The colour of an inactive control: the colour faded by the theme's disabled alpha. */
    static int tintColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        try {
            // 0.5 is used when the theme gives no disabled alpha.
            float alpha = a.getFloat(0, 0.5f);
            // Only the alpha byte changes: for 0xFF336699 and alpha 0.5, round(255 × 0.5) = 128
            // gives 0x80336699, and an already translucent alpha of 0x40 becomes 0x20.
            return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
        } finally {
            a.recycle();
        }
    }

    /** The colour value of a theme attribute. */
    static int resolveColor(Context context, int attr) {
        // Reads from the given context's own theme, with black when the attribute holds no colour.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
