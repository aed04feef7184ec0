/*
 * Returns the app's label resource id and turns it into text, falling back to the PackageManager
 * label when the id is 0.
 */
package com.alneza.zik;

import android.content.Context;

/**
 * The app name that sharing falls back to ("Listening to ...") when a track gives no text.
 */
public class ColorUtils {

    /** A token for the app's label, used with getLabel; never -1. */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's label for a token from getAccentColor. */
    public static String getLabel(Context context, int id) {
        // labelRes is 0 when the application has no label resource, e.g. when its label is given
        // as a plain string.
        return id != 0 ? context.getString(id)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
