/*
 * Completes a metadata lookup for one item on Audio629015: it removes dialog 3, clears pendingTask
 * and pendingItem, writes every track info field, resets the scroll and then shows dialog 2.
 */
package com.alneza.zik;

/**
 * Fills the track info fields from the loaded metadata and shows dialog 2.
 */
final class Audio629015_TrackInfoCallback
implements TrackInfoCallback
{
	final Audio629015 audio;
	final AudioItem item;
	
	Audio629015_TrackInfoCallback(Audio629015 audio0, AudioItem item0)
	{
		audio = audio0;
		item = item0;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result0)
	{
		audio.removeDialog(3);
		audio.pendingTask = null;

		audio.trackInfoTitle = item.title;
		
		// A null result still shows the title and description, with the other fields blank.
		if (result0 != null)
		{
			audio.trackInfoArtist = result0.artist;
			audio.trackInfoAlbum = result0.album;
			audio.trackInfoYear = result0.year;
			// Both branches set shoutcast and description the same way; only artist, album and
			// year depend on the result.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
		}

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Pending track info is cleared before the dialog is shown.
		audio.pendingItem = null;
		audio.showDialog(2);
	}
};
