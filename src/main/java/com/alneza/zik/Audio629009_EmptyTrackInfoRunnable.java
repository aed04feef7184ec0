/*
 * Handles an item whose asset could not be read. Dialog 3 is removed and the lookup state is
 * cleared. Dialog 2 then opens with only the item's title and description, and an alert naming the
 * item is shown as well.
 */
package com.alneza.zik;

import android.app.Dialog;

final class Audio629009_EmptyTrackInfoRunnable implements Runnable {

	final Audio629009 owner;

	final AudioItem item;

	Audio629009_EmptyTrackInfoRunnable(Audio629009 owner, AudioItem a) {
		super();
		this.owner = owner;
		this.item = a;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The asset could not be opened, which an alert tells on top of the item's own info.
		Dialog alertDialog =
			new android.support.v7.app.AlertDialog.Builder(owner)
				.setMessage(owner.getString(R.string.could_not_open_message, item.title))
				.create();
		// An exception from setOwnerActivity or show is printed, not rethrown, so dialog 2 stays
		// requested.
		try {
			alertDialog.setOwnerActivity(owner);
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
