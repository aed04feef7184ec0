package com.alneza.zik;

final class Audio629014$17 implements Callback {
	final Audio629014 audio;
	final AudioItem item;

	Audio629014$17(Audio629014 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed first. Fields are reset and filled, and views refreshed, before
		// dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfoState();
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.startTrackInfoDialog();
		audio.showDialog(2);
	}
}
