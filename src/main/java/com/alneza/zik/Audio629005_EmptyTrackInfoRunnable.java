/*
 * Opens dialog 2 for an item whose tags could not be read, after removing dialog 3 and clearing
 * pendingTask and pendingItem. Only title and description come from the item, every other field is
 * blank, and no toast is shown.
 */
package com.alneza.zik;

final class Audio629005_EmptyTrackInfoRunnable implements Runnable {
	final Audio629005 outer;
	final AudioItem item;
	Audio629005_EmptyTrackInfoRunnable(final Audio629005 audio, final AudioItem item) {
		outer = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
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
