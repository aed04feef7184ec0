/*
 * Reports a failed tag lookup with a toast alone: no trackInfo field is written and dialog 2 is
 * not opened.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629004_TrackInfoErrorRunnable implements Runnable {
    final Audio629004 owner;

    Audio629004_TrackInfoErrorRunnable(Audio629004 audio629004) {
        this.owner = audio629004;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before showing the long failure toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
