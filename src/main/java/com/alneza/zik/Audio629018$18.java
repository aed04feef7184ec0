package com.alneza.zik;

final class Audio629018$18 implements java.lang.Runnable {
    final com.alneza.zik.AudioItem val$currItem;
    final Audio629018 this$0;

    Audio629018$18(Audio629018 audio629018, AudioItem audioitem) {
        super();
        this$0 = audio629018;
        val$currItem = audioitem;
    }

    @Override
    public final void run() {
        // Same dialog as the track-info callback, but it fills only title and description. Here
        // access$5500 runs before the fields are set.
        this$0.removeDialog(3);
        Audio629018.access$5300(this$0);
        Audio629018.access$5500(this$0);
        this$0.trackInfoTitle = val$currItem.title;
        // Cleared so that no values from an earlier item appear.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currItem.description;
        Audio629018.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
