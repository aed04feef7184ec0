/*
 * Writes the tag result for the captured item into Audio629012's trackInfo fields and opens dialog
 * 2. metadataTask is cleared at the start and trackInfoItem just before the dialog.
 */
package com.alneza.zik;

final class Audio629012_TrackInfoCallback implements TrackInfoCallback {
	Audio629012_TrackInfoCallback(Audio629012 parent, AudioItem item) {
		super();
		this._parent = parent;
		this._item = item;
	}

	final private Audio629012 _parent;
	final private AudioItem _item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		this._parent.removeDialog(3);
		this._parent.metadataTask = null;
		this._parent.trackInfoTitle = this._item.title;
		// A null result leaves artist, album and year empty; title and description always come
		// from the item.
		if (trackInfo != null) {
			this._parent.trackInfoArtist = trackInfo.artist;
			this._parent.trackInfoAlbum = trackInfo.album;
			this._parent.trackInfoYear = trackInfo.year;
		} else {
			this._parent.trackInfoArtist = "";
			this._parent.trackInfoAlbum = "";
			this._parent.trackInfoYear = "";
		}

		// The shoutcast text is always blanked, so none is left from an earlier item.
		this._parent.trackInfoShoutcast = "";
		this._parent.trackInfoDescription = this._item.description;
		this._parent.trackInfoScrollY = 0;
		this._parent.showingTrackInfo = true;
		this._parent.trackInfoItem = null;
		// Requested last, once every field holds this item's values.
		this._parent.showDialog(2);
	}

}
