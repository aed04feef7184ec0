/*
 * Fills Audio629007's trackInfo fields from the tags of the captured item and opens dialog 2,
 * after removing dialog 3 and clearing infoTask.
 */
package com.alneza.zik;

/**
 * Track properties callback. A null props sets artist, album and year to empty strings. All
 * trackInfo fields must be set before showDialog builds the dialog from them.
 */
final class Audio629007_TrackInfoCallback implements TrackInfoCallback {
	final Audio629007 activity;
	final AudioItem item;
	
	Audio629007_TrackInfoCallback (Audio629007 audio629007, AudioItem audioItem) {
		activity = audio629007;
		item = audioItem;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo props) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// The title always stays item.title here; a tag title is never used.
		if (props != null) {
			activity.trackInfoArtist = props.artist;
			activity.trackInfoAlbum = props.album;
			activity.trackInfoYear = props.year;	
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// trackInfoItem is cleared only now, just before the dialog opens.
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}

}
