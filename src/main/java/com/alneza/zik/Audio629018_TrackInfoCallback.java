/*
 * Builds Audio629018's track info dialog 2 from a metadata lookup for one item. It closes dialog
 * 3, clears metadataTask and pendingItem, and fills the fields. Unlike the other variants, a
 * non-empty tag title is appended to the item's title.
 */
package com.alneza.zik;

final class Audio629018_TrackInfoCallback implements com.alneza.zik.TrackInfoCallback {
    final com.alneza.zik.AudioItem item;
    final Audio629018 owner;

    Audio629018_TrackInfoCallback(Audio629018 audio629018, AudioItem audioitem) {
        super();
        owner = audio629018;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so no values from an earlier item appear.
        if (trackinfo != null) {
            // With a tag title the title is the item title, a blank line, then the tag title.
            if (trackinfo.title.length() > 0) {
                // The platform's line separator is used twice to leave a blank line: for item
                // title "Show" and tag title "Song" with "\n" as separator, trackInfoTitle becomes
                // "Show\n\nSong".
                String lines = System.getProperty("line.separator");
                owner.trackInfoTitle = owner.trackInfoTitle + lines + lines + trackinfo.title;
            }
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so the dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        // Set before pendingItem is cleared and showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
