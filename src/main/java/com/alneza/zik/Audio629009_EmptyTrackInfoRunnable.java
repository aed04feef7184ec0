package com.alneza.zik;

import android.app.Dialog;

final class Audio629009_EmptyTrackInfoRunnable implements Runnable {

	final Audio629009 this$0;

	final AudioItem val$a;

	Audio629009_EmptyTrackInfoRunnable(Audio629009 this$0, AudioItem a) {
		super();
		this.this$0 = this$0;
		this.val$a = a;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfoItem = null;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The asset could not be opened, which an alert tells on top of the item's own info.
		Dialog alertDialog =
			new android.support.v7.app.AlertDialog.Builder(this$0)
				.setMessage(this$0.getString(R.string.could_not_open_message, val$a.title))
				.create();
		try {
			alertDialog.setOwnerActivity(this$0);
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
