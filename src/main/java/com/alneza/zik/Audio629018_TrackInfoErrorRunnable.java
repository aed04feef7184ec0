/*
 * Error path of Audio629018's track info lookup: it closes dialog 3 and tells the user the track
 * info could not be fetched.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629018_TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio629018 owner;

    Audio629018_TrackInfoErrorRunnable(Audio629018 audio629018) {
        super();
        owner = audio629018;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. The toast duration 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
