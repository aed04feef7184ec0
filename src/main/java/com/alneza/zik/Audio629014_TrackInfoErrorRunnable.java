/*
 * Error path of Audio629014's track info lookup: it closes dialog 3 and shows a long toast.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629014_TrackInfoErrorRunnable implements Runnable {
	final Audio629014 audio;

	Audio629014_TrackInfoErrorRunnable(Audio629014 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows only a long toast; no track-info dialog opens.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
