package com.alneza.zik;

final class Audio629016$17 implements Callback {

    final Audio629016 audio;
    final AudioItem item;

    Audio629016$17(Audio629016 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio629016.access$5300(audio);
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
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio629016.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio629016.access$5500(audio);
        audio.showDialog(2);
    }

}
