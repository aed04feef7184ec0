/*
 * Fallback for Audio629011 that ends the lookup by clearing loadTask and pendingItem. It blanks
 * artist, album, year and shoutcast, then requests dialog 2 last.
 */
package com.alneza.zik;

final class Audio629011_EmptyTrackInfoRunnable implements Runnable {
    Audio629011_EmptyTrackInfoRunnable(final Audio629011 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // No track info was found, so show only the item's own title and description
        outer.removeDialog(3);
        // Unlike the tag callback, there is no loadTask check first, so this runs even when
        // loadTask is already null.
        outer.loadTask = null;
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

    final AudioItem item;
    final Audio629011 outer;
}
