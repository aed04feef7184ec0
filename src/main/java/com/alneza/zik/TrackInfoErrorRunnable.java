/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.alneza.zik;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Activity owner;
	
	TrackInfoErrorRunnable(Activity v) {
		owner = v;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG)
			.show();
	}
}
