/*
 * Completes a track metadata lookup for one item on Audio629016. It removes dialog 3, clears
 * pendingTask and pendingItem, copies artist, album and year from the result, takes title and
 * description from the item, and opens dialog 2.
 */
package com.alneza.zik;

final class Audio629016_TrackInfoCallback implements TrackInfoCallback {

    final Audio629016 audio;
    final AudioItem item;

    Audio629016_TrackInfoCallback(Audio629016 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.pendingTask = null;
        // Every track info field is set before showDialog(2), so the dialog reads the values for
        // this item.
        audio.trackInfoTitle = item.title;
        // if the trackinfo is not null
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            // With no info, artist, album and year become empty strings, never null.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // No stream data arrives on this path, so the shoutcast field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

}
