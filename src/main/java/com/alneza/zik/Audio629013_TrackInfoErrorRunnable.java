/*
 * Failure path of the track info lookup: it closes dialog 3 and reports the problem without
 * opening dialog 2.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629013_TrackInfoErrorRunnable implements Runnable {
	
	final Audio629013 owner;
	
	Audio629013_TrackInfoErrorRunnable(Audio629013 audio) {
		owner = audio;
	}
	
	@Override	
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
