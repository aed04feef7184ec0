package com.alneza.zik;

final class Audio629009_TrackInfoCallback implements TrackInfoCallback {

	final Audio629009 this$0;

	final AudioItem val$a;

	Audio629009_TrackInfoCallback(Audio629009 this$0, AudioItem a) {
		super();
		this.this$0 = this$0;
		this.val$a = a;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$a.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whether or not track info arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingTrackInfoItem = null;
		this$0.showDialog(2);
	}
}
