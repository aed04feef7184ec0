package com.alneza.zik;

final class Audio629018_EmptyTrackInfoRunnable implements java.lang.Runnable {
    final com.alneza.zik.AudioItem val$currItem;
    final Audio629018 this$0;

    Audio629018_EmptyTrackInfoRunnable(Audio629018 audio629018, AudioItem audioitem) {
        super();
        this$0 = audio629018;
        val$currItem = audioitem;
    }

    @Override
    public final void run() {
        // Same dialog as the track-info callback, but it fills only title and description. Here
        // pendingItem is cleared before the fields are set.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$currItem.title;
        // Cleared so that no values from an earlier item appear.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
