/*
 * Gathers the result of one item's tag lookup into Audio629010's trackInfo fields and opens the
 * track info dialog. The item is the one captured at construction.
 */
package com.alneza.zik;

final class Audio629010_TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio629010 outer;
	final AudioItem item;

	Audio629010_TrackInfoCallback(Audio629010 activity, AudioItem item1)
	{
		outer = activity;
		item = item1;
	}

	/**
	 * Closes dialog 3 and stops the lookup. Artist, album and year are blanked when trackInfo is
	 * null, then dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		// The title always stays item.title; tag titles are not used here.
		outer.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// pendingTrackInfoItem stays set until just before showDialog(2), unlike trackInfoTask,
		// which is cleared first.
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
