/*
 * Leaves the trackInfo fields, infoTask and trackInfoItem as they were, and the toast uses the
 * activity as its context.
 */
package com.alneza.zik;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio629007_TrackInfoErrorRunnable implements Runnable {
	final Audio629007 activity;
	
	Audio629007_TrackInfoErrorRunnable (Audio629007 audio629007) {
		activity = audio629007;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
