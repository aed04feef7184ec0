/*
 * Error path of Audio629019's track info lookup: it closes dialog 3 and shows a long toast,
 * leaving pendingTask and pendingItem unchanged.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629019_TrackInfoErrorRunnable implements Runnable  {

    final Audio629019 owner;

	Audio629019_TrackInfoErrorRunnable(Audio629019 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// The loading dialog is dismissed before the toast, so that dialog does not stay open
		// after the failure.
		owner.removeDialog(3);  // track loading dialog
       	Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
       	t.show();
    }
}
