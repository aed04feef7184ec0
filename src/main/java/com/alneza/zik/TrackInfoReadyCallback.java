/*
 * Receives a TrackInfo lookup result, copies it into Audio629017's track-info fields and replaces
 * dialog 3 with dialog 2. The title and description always come from the AudioItem.
 */
package com.alneza.zik;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio629017 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio629017 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.currentInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping values from an earlier
        // track.
        if (info!=null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
