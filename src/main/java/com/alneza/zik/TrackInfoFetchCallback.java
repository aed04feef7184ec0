/*
 * On receiving track info, clears the owner's metadata task and pending item, copies the item's
 * title and description plus artist, album and year (blank when the info is null) into the owner,
 * then shows dialog 2.
 */
package com.alneza.zik;

final class TrackInfoFetchCallback implements TrackInfoCallback {
	final Audio629008 owner;
	final AudioItem item;
	
	TrackInfoFetchCallback(Audio629008 v, AudioItem i) {
		owner = v;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;

		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear  = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		// Display the dialog.
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
