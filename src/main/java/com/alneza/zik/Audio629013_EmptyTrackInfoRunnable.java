/*
 * Runnable that swaps dialog 3 for the track info dialog 2 when an item is shown without fetched
 * metadata. It clears the owner's trackInfoTask and pendingTrackItem, then writes the owner's
 * fields before calling showDialog(2).
 */
package com.alneza.zik;

final class Audio629013_EmptyTrackInfoRunnable implements Runnable {
	
	final Audio629013 owner;
	final AudioItem item;

	Audio629013_EmptyTrackInfoRunnable(Audio629013 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	/**
	 * Shows the dialog with only title and description. The other fields are blanked so stale
	 * values don't appear.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Reset so the new dialog opens at the top of its text.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
	}

}
