/*
 * Shows Audio629016's track info dialog 2 for an item when no metadata is used. It removes dialog
 * 3, clears pendingTask and pendingItem, then fills the fields before showing the dialog.
 */
package com.alneza.zik;

final class Audio629016_EmptyTrackInfoRunnable implements Runnable {

    final Audio629016 audio;
    final AudioItem item;

    Audio629016_EmptyTrackInfoRunnable(Audio629016 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        // Used when no track info is available: the title and description come from the item and
        // the other fields are left empty.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the dialog opens at the top of the text.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
