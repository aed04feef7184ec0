/*
 * Reports a failed tag lookup for Audio629012 with a long toast only. metadataTask, trackInfoItem
 * and every trackInfo field are left as they were.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629012_TrackInfoErrorRunnable implements Runnable {
	Audio629012_TrackInfoErrorRunnable(Audio629012 parent) {
		super();
		this._parent = parent;
	}

	final private Audio629012 _parent;

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		this._parent.removeDialog(3);
		Toast toast = Toast.makeText(this._parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
