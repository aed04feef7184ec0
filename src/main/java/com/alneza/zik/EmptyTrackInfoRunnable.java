package com.alneza.zik;

/**
 * Same display as a null TrackInfo result, but hideTrackInfo() runs before the fields are set.
 */
final class EmptyTrackInfoRunnable implements Runnable {
	final Audio629008 owner;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio629008 v, AudioItem i) {
		owner = v;
		item = i;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearLoadingState();
		owner.hideTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear  = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Display the dialog.
		owner.refreshTrackInfo();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
