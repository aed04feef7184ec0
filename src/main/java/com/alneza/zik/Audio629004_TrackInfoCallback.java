package com.alneza.zik;

import android.widget.Toast;

final class Audio629004_TrackInfoCallback implements TrackInfoCallback {
    final Audio629004 this$0;

    final AudioItem val$item;

    Audio629004_TrackInfoCallback(Audio629004 audio629004, AudioItem audioItem) {
        this.this$0 = audio629004;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown. Every trackInfo field is set before
        // showDialog, so dialog 2 reads the new values.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null track leaves artist, album and year as empty strings rather than null.
        if (track != null) {
            // A tag title wins; an empty one leaves the playlist title.
            if (track.title.length() > 0) {
                this.this$0.trackInfoTitle = track.title;
            }
            this.this$0.trackInfoArtist = track.artist;
            this.this$0.trackInfoAlbum = track.album;
            this.this$0.trackInfoYear = track.year;
        } else {
            Toast.makeText(this.this$0, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
