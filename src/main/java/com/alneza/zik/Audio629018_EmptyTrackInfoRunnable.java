/*
 * Runnable for an Audio629018 item without fetched metadata. It removes dialog 3, clears
 * metadataTask and pendingItem, writes the track info fields from the item alone and opens dialog
 * 2.
 */
package com.alneza.zik;

final class Audio629018_EmptyTrackInfoRunnable implements java.lang.Runnable {
    final com.alneza.zik.AudioItem item;
    final Audio629018 owner;

    Audio629018_EmptyTrackInfoRunnable(Audio629018 audio629018, AudioItem audioitem) {
        super();
        owner = audio629018;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same dialog as the track-info callback, but it fills only title and description. Here
        // pendingItem is cleared before the fields are set.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Cleared so that no values from an earlier item appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so the dialog text starts at the top rather than where an earlier dialog left it.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
