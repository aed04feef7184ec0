/*
 * Opens dialog 2 for an item with no readable tags. Dialog 3 is removed and trackInfoTask and
 * trackInfoItem are cleared. Title and description are taken from the item and all other fields
 * are blanked before the dialog is requested.
 */
package com.alneza.zik;

final class Audio629006_EmptyTrackInfoRunnable implements Runnable {
	final Audio629006 outer;
	final AudioItem item;
	Audio629006_EmptyTrackInfoRunnable(final Audio629006 audio, final AudioItem item) {
		outer = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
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
