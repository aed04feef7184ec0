/*
 * Shows Audio629019's track info dialog 2 for an item without fetched metadata. It removes dialog
 * 3, clears pendingTask and pendingItem, and writes the fields the dialog reads.
 */
package com.alneza.zik;

final class Audio629019_EmptyTrackInfoRunnable implements Runnable  {
    final Audio629019 owner;

	final AudioItem item ;

	Audio629019_EmptyTrackInfoRunnable(Audio629019 owner, AudioItem item) {
		this.owner = owner;
        this.item = item ;
	}
	
	@Override
	public final void run() {
		// This is the fallback path when no track info is available. Only the title and
		// description come from the item.
		owner.removeDialog(3);  // track loading dialog
	       // Both pending references are cleared first, so no request stays recorded on the owner.
	       owner.pendingTask = null;
	       owner.pendingItem = null;
	       owner.trackInfoTitle = item.title;
	       owner.trackInfoArtist = "" ;
	       owner.trackInfoAlbum = "" ;
	       owner.trackInfoYear = "" ;
	       owner.trackInfoShoutcast = "";
	       owner.trackInfoDescription = item.description;
	       owner.trackInfoScrollY = 0;
	       owner.showingTrackInfo = true;
	       // All fields are set before the dialog that displays them is shown.
	       owner.showDialog(2);  // track info dialog
    }
}
