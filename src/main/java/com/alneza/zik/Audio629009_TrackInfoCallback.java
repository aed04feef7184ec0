/*
 * Copies the tags of the captured item into Audio629009's trackInfo fields, or blanks artist,
 * album and year when none came back. It opens dialog 2 after removing dialog 3.
 */
package com.alneza.zik;

final class Audio629009_TrackInfoCallback implements TrackInfoCallback {

	final Audio629009 owner;

	final AudioItem item;

	Audio629009_TrackInfoCallback(Audio629009 owner, AudioItem a) {
		super();
		this.owner = owner;
		this.item = a;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The title always comes from the item; tag titles are not used.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, whether or not track info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
