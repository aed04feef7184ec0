package com.alneza.zik;

/**
 * Same display as a null TrackInfo result, but pendingItem is cleared before the fields are set.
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
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear  = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Display the dialog.
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
