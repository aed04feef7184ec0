/*
 * Opens dialog 2 for an item with no readable tags. Dialog 3 is removed and trackInfoTask and
 * pendingTrackInfoItem are cleared. Title and description come from the item and every other field
 * is blanked before the dialog is requested.
 */
package com.alneza.zik;

final class Audio629010_EmptyTrackInfoRunnable
	implements Runnable
{

	final Audio629010 outer;
	final AudioItem item;

	Audio629010_EmptyTrackInfoRunnable(Audio629010 activity, AudioItem item1)
	{
		outer = activity;
		item = item1;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
