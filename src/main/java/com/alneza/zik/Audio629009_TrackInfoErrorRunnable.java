/*
 * Reports a failed lookup twice, with a long toast and with an alert carrying a fixed message. No
 * trackInfo field changes.
 */
package com.alneza.zik;

import android.app.Dialog;
import android.widget.Toast;

final class Audio629009_TrackInfoErrorRunnable implements Runnable {

	final Audio629009 owner;

	Audio629009_TrackInfoErrorRunnable(Audio629009 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		Dialog alertDialog =
			new android.support.v7.app.AlertDialog.Builder(owner)
				.setMessage(owner.getString(R.string.could_not_get_item_message))
				.create();
		// A failure to show the alert is printed, not thrown, so the toast stands on its own.
		try {
			alertDialog.setOwnerActivity(owner);
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
