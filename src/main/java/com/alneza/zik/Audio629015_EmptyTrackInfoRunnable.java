/*
 * Fallback used when no metadata is at hand: it clears Audio629015's pendingTask and pendingItem,
 * fills the track info fields from the item alone and opens dialog 2.
 */
package com.alneza.zik;

/**
 * Shows only the item's title and description and blanks every other field.
 */
final class Audio629015_EmptyTrackInfoRunnable
implements Runnable
{
	final Audio629015 audio;
	final AudioItem item;
	
	Audio629015_EmptyTrackInfoRunnable(Audio629015 audio0, AudioItem item0)
	{
		audio = audio0;
		item = item0;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Both pending references are dropped before the fields are written, so no request stays
		// recorded on audio.
		audio.pendingTask = null;
		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// show limited track info
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// This opens the same dialog as the full metadata path.
		audio.showDialog(2);
	}
};
