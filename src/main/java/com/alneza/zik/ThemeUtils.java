/*
 * Resolves theme attributes for views. getAttrResourceId finds the style that an attribute names,
 * and getThemedContext applies that style. The colour getters then read text colours from the
 * resulting context through one shared lookup.
 */
package com.alneza.zik;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme: a theme attribute leads to a style (such as the toolbar theme), the style
 * to a themed context, and that to the active and the dimmed colour of the toolbar's indicators.
 */
public class ThemeUtils {

    /** The resource id that a theme attribute points to, 0 if the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so an attribute that points at
        // another attribute still yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context wrapped in the given style. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The active colour: the themed primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The dimmed colour for indicators that are off: the themed secondary text colour, else active. */
    public static int getInactiveColor(Context themed, int active) {
        return getColor(themed, android.R.attr.textColorSecondary, active);
    }

    /** The colour value of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // The fallback is used when the theme leaves the attribute unset, so getInactiveColor
        // falls back to the active colour and the other getters fall back to 0.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
