/*
 * Completes a track metadata lookup for one item on Audio629014. It clears infoTask and
 * trackInfoItem, copies artist, album and year from the result, takes title and description from
 * the item, and opens dialog 2, which reads these fields.
 */
package com.alneza.zik;

final class Audio629014_TrackInfoCallback implements TrackInfoCallback {
	final Audio629014 audio;
	final AudioItem item;

	Audio629014_TrackInfoCallback(Audio629014 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed first. Fields are reset and filled, and the scroll reset, before
		// dialog 2 is shown.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			// A null result still shows the dialog, with empty artist, album and year rather than
			// null.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Emptied on this path whether or not a result arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
