package com.alneza.zik;

final class Audio629018_TrackInfoCallback implements com.alneza.zik.TrackInfoCallback {
    final com.alneza.zik.AudioItem val$currItem;
    final Audio629018 this$0;

    Audio629018_TrackInfoCallback(Audio629018 audio629018, AudioItem audioitem) {
        super();
        this$0 = audio629018;
        val$currItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = val$currItem.title;
        // A null result clears artist, album and year, so no values from an earlier item appear.
        if (trackinfo != null) {
            // With a tag title the title is the item title, a blank line, then the tag title.
            if (trackinfo.title.length() > 0) {
                String lines = System.getProperty("line.separator");
                this$0.trackInfoTitle = this$0.trackInfoTitle + lines + lines + trackinfo.title;
            }
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currItem.description;
        this$0.trackInfoScrollY = 0;
        // Set before pendingItem is cleared and showDialog(2) runs.
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
