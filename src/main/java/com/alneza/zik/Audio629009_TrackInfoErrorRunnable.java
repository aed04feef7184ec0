package com.alneza.zik;

import android.app.Dialog;
import android.widget.Toast;

final class Audio629009_TrackInfoErrorRunnable implements Runnable {

	final Audio629009 this$0;

	Audio629009_TrackInfoErrorRunnable(Audio629009 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		Dialog alertDialog =
			new android.support.v7.app.AlertDialog.Builder(this$0)
				.setMessage(this$0.getString(R.string.could_not_get_item_message))
				.create();
		try {
			alertDialog.setOwnerActivity(this$0);
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
