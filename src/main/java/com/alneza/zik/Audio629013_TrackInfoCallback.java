/*
 * Turns the result of a track metadata lookup for one item into Audio629013's track info dialog 2.
 * It removes dialog 3, clears trackInfoTask and pendingTrackItem, and writes title, artist, album,
 * year, shoutcast and description fields on the owner, which the dialog then reads.
 */
package com.alneza.zik;

final class Audio629013_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio629013 owner;
	final AudioItem item;
	
	Audio629013_TrackInfoCallback(Audio629013 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/**
	 * Dialog 3 is removed first. A null trackInfo blanks artist, album and year so values from an
	 * earlier track don't show.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}

		// This path never carries stream data, so the shoutcast field is always emptied.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Reset so the dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		
		// Fields and views are filled before the dialog is shown.
		owner.showDialog(2); // track info dialog		
	}
}
