/*
 * Error path of Audio629016's track info lookup: it closes dialog 3 and shows a long failure
 * toast.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629016_TrackInfoErrorRunnable implements Runnable {

    final Audio629016 audio;

    Audio629016_TrackInfoErrorRunnable(Audio629016 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
