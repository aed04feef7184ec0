package com.alneza.zik;

/**
 * Track properties callback. A null props sets artist, album and year to empty strings. All
 * trackInfo fields must be set before constructTrackInfoReport builds the report from them.
 */
final class Audio629007$17 implements TrackPropertiesListener {
	final Audio629007 activity;
	final AudioItem item;
	
	Audio629007$17 (Audio629007 audio629007, AudioItem audioItem) {
		activity = audio629007;
		item = audioItem;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackPropertiesLoaded(TrackProperties props) {
		activity.removeDialog(3);
		activity.detectMusicNetwork();
		activity.trackInfoTitle = item.title;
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
		activity.constructTrackInfoReport();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
