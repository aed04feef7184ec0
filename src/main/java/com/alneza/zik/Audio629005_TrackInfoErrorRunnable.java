/*
 * Failure path for Audio629005's tag lookup. It opens no dialog, leaves every trackInfo field as
 * it was and only shows a long toast.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629005_TrackInfoErrorRunnable implements Runnable {
	final Audio629005 outer;
	Audio629005_TrackInfoErrorRunnable(final Audio629005 audio) {
		outer = audio;
	}
	@Override
	public final void run() {
		// Dismisses dialog 3 before reporting the failure.
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
