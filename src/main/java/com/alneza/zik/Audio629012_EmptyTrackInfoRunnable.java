/*
 * Fallback for Audio629012 when an item's tags cannot be read. It removes dialog 3 and clears
 * metadataTask and trackInfoItem. It then writes the item's title and description with every other
 * field blank, and requests dialog 2 last.
 */
package com.alneza.zik;

final class Audio629012_EmptyTrackInfoRunnable implements Runnable {
	Audio629012_EmptyTrackInfoRunnable(Audio629012 parent, AudioItem item) {
		super();
		this._parent = parent;
		this._item = item;
	}

	final private Audio629012 _parent;
	final private AudioItem _item;

	@Override
	public final void run() {
		// Shows the details dialog using only the item's title and description. The pending item is
		// cleared right after the reset, before the new fields are set.
		this._parent.removeDialog(3);
		this._parent.metadataTask = null;
		this._parent.trackInfoItem = null;
		this._parent.trackInfoTitle = this._item.title;
		this._parent.trackInfoArtist = "";
		this._parent.trackInfoAlbum = "";
		this._parent.trackInfoYear = "";
		this._parent.trackInfoShoutcast = "";
		this._parent.trackInfoDescription = this._item.description;
		// Resets the scroll offset so the previous item's position does not carry over.
		this._parent.trackInfoScrollY = 0;
		this._parent.showingTrackInfo = true;
		this._parent.showDialog(2);
	}

}
