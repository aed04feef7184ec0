package com.alneza.zik;

import android.widget.Toast;

final class Audio629004_EmptyTrackInfoRunnable implements Runnable {
    final Audio629004 this$0;

    final AudioItem val$item;

    Audio629004_EmptyTrackInfoRunnable(Audio629004 audio629004, AudioItem audioItem) {
        this.this$0 = audio629004;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        this.this$0.pendingTask = null;
        // Unlike the tag callback, this path clears pendingItem before the trackInfo fields
        // are reset.
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // On this path artist, album and year are always empty; only title and description come
        // from the item.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
