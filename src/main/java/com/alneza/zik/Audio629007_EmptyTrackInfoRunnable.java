/*
 * Clears infoTask and trackInfoItem right after removing dialog 3, so the lookup ends before any
 * field is written. showDialog(2) comes last, after all fields hold the item's values.
 */
package com.alneza.zik;

/**
 * Shows the track info dialog with only the title and description. Artist, album, year and
 * shoutcast are left blank.
 */
final class Audio629007_EmptyTrackInfoRunnable implements Runnable {
	final Audio629007 activity;
	final AudioItem item;
	
	Audio629007_EmptyTrackInfoRunnable (Audio629007 audio629007, AudioItem audioItem) {
		activity = audio629007;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
