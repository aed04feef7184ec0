/*
 * Maps the stored player_type preference string to a PlayerType.
 */
package com.alneza.zik;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, read from the default shared preferences.
 */
public class PodcastPreferences {

    /** The player type chosen in settings, by name; STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
