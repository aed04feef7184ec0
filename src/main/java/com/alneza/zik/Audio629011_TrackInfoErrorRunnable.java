/*
 * Failure path for Audio629011's tag lookup. Unlike the callbacks, it neither checks nor clears
 * loadTask and writes no trackInfo field.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629011_TrackInfoErrorRunnable implements Runnable {
    Audio629011_TrackInfoErrorRunnable(final Audio629011 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast instead of dialog 2.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio629011 outer;
}
