package com.alneza.zik;

import android.widget.Toast;

final class Audio629018_TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio629018 this$0;

    Audio629018_TrackInfoErrorRunnable(Audio629018 audio629018) {
        super();
        this$0 = audio629018;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. The toast duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
