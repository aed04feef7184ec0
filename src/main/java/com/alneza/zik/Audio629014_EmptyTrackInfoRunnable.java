/*
 * Shows Audio629014's track info dialog 2 for an item without fetched metadata. It removes dialog
 * 3, clears infoTask and trackInfoItem, and sets every field except title and description to an
 * empty string.
 */
package com.alneza.zik;

final class Audio629014_EmptyTrackInfoRunnable implements Runnable {
	final Audio629014 audio;
	final AudioItem item;

	Audio629014_EmptyTrackInfoRunnable(Audio629014 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		// Unlike the track-info callback, this clears the pending item before the fields are filled.
		// Only title and description come from the item.
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Reset so the dialog text starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
