/*
 * Fallback for an item whose tags could not be read. It removes dialog 3, shows a long error toast
 * and ends the pending lookup. It then opens dialog 2 with just the item's title and description.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629004_EmptyTrackInfoRunnable implements Runnable {
    final Audio629004 owner;

    final AudioItem item;

    Audio629004_EmptyTrackInfoRunnable(Audio629004 audio629004, AudioItem audioItem) {
        this.owner = audio629004;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        this.owner.pendingTask = null;
        // Unlike the tag callback, this path clears pendingItem before the trackInfo fields
        // are reset.
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // On this path artist, album and year are always empty; only title and description come
        // from the item.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resets the stored scroll offset so nothing carries over from the previous item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Runs last, after every trackInfo field holds this item's values.
        this.owner.showDialog(2);
    }
}
