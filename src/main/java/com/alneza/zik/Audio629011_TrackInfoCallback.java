/*
 * Applies a tag result for the captured item to Audio629011 and opens dialog 2, but only while
 * loadTask is still set. Artist, album and year come from the tags or are blanked, and the title
 * always stays item.title.
 */
package com.alneza.zik;

final class Audio629011_TrackInfoCallback implements TrackInfoCallback {
    final Audio629011 outer;
    final AudioItem item;
    Audio629011_TrackInfoCallback(Audio629011 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A late callback from a cancelled or finished load does nothing.
        if (outer.loadTask == null) {
            return;
        }
        // Dialog 3 is dismissed before dialog 2 opens. All trackInfo fields must be set before
        // showDialog reads them.
        outer.removeDialog(3);
        // Nulling loadTask here makes any later call for the same load stop at the guard above.
        outer.loadTask = null;
        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // Set the values to empty and proceed
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This is always cleared here, whether or not track info was found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        // Set before showDialog so the dialog is built in track-info mode.
        outer.showingTrackInfo = true;
        // pendingItem is cleared only after the fields are written.
        outer.pendingItem = null;

        outer.showDialog(2);
    }
}
