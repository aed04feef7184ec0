/*
 * Completes a track metadata lookup for one item on Audio629019. It removes dialog 3, clears
 * pendingTask and pendingItem, copies artist, album and year from the result, and takes title and
 * description from the item.
 */
package com.alneza.zik;

final class Audio629019_TrackInfoCallback implements TrackInfoCallback {
    final Audio629019 owner;

	final AudioItem item ;

	Audio629019_TrackInfoCallback(Audio629019 owner, AudioItem item) {
		this.owner = owner;
        this.item = item ;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The loading dialog is removed before dialog 2 is shown.
		owner.removeDialog(3);  // track loading dialog
	       owner.pendingTask = null;
	       owner.trackInfoTitle = item.title;
	       // With no track info, artist, album and year are set to empty strings so the dialog
	       // does not show values from an earlier track.
	       if (trackInfo != null) {
	           owner.trackInfoArtist = trackInfo.artist;
	           owner.trackInfoAlbum = trackInfo.album;
	    	   owner.trackInfoYear = trackInfo.year ;
	       } else {
	           owner.trackInfoArtist = "" ;
	           owner.trackInfoAlbum = "" ;
	    	   owner.trackInfoYear = "" ;
	       }
	       // Always cleared, because this path never has stream info.
	       owner.trackInfoShoutcast = "";
	       owner.trackInfoDescription = item.description;
	       // Reset so the dialog opens at the top of its text.
	       owner.trackInfoScrollY = 0;
	       owner.showingTrackInfo = true;
	       owner.pendingItem = null;
	       // Shown last so that the dialog reads the fields set above.
	       owner.showDialog(2);  // track info dialog
    }
}
