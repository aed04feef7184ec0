/*
 * Shows track info for an AudioItem without any lookup result. Only the item's title and
 * description are used and the other fields are blanked. It clears the pending task and item, then
 * replaces dialog 3 with dialog 2.
 */
package com.alneza.zik;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio629017 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio629017 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()  {
        audio.removeDialog(3);
        audio.currentInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
