/*
 * Applies the tag result for one item to Audio629006 and opens dialog 2. The title prefers a
 * non-empty tag title over the item's. Artist, album and year are copied or blanked, and the
 * shoutcast text is always cleared.
 */
package com.alneza.zik;

final class Audio629006_TrackInfoCallback implements TrackInfoCallback {
	final Audio629006 outer;
	final AudioItem item;
	Audio629006_TrackInfoCallback(final Audio629006 audio, final AudioItem item) {
		outer = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 opens.
		outer.removeDialog(3);
		// trackInfoTask is cleared here, while trackInfoItem stays set until just before
		// showDialog(2).
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year overwritten by empty
		// strings so no earlier track's values remain.
		if (trackInfo != null) {
			// A tag title wins; an empty one leaves the playlist title.
			if (trackInfo.title.length() > 0) {
				outer.trackInfoTitle = trackInfo.title;
			}
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
