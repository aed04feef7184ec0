/*
 * Turns the tags read for one item into the owner's track info. Tag values are copied, or blanked
 * when none came back, title and description come from the item, and dialog 2 opens last. The item
 * is captured at construction, so the result goes to the item the lookup was started for.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629004_TrackInfoCallback implements TrackInfoCallback {
    final Audio629004 owner;

    final AudioItem item;

    Audio629004_TrackInfoCallback(Audio629004 audio629004, AudioItem audioItem) {
        this.owner = audio629004;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown. Every trackInfo field is set before
        // showDialog, so dialog 2 reads the new values.
        this.owner.removeDialog(3);
        // pendingTask is cleared at the start, while pendingItem is cleared only just before
        // showDialog(2).
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null track leaves artist, album and year as empty strings rather than null.
        if (track != null) {
            // A tag title wins; an empty one leaves the playlist title.
            if (track.title.length() > 0) {
                this.owner.trackInfoTitle = track.title;
            }
            this.owner.trackInfoArtist = track.artist;
            this.owner.trackInfoAlbum = track.album;
            this.owner.trackInfoYear = track.year;
        } else {
            // Only this null path shows the error toast; the dialog still opens afterwards.
            Toast.makeText(this.owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
