/*
 * Stream status callback for one item on Audio629016. onLoaded hands its result, null included, to
 * showTrackInfo after the null check, and onError changes lastBadHtml only for two statuses.
 */
package com.alneza.zik;

final class Audio629016_StreamInfoCallback implements StreamStatusTask.LoadCallback {

    final Audio629016 audio;
    final AudioItem item;

    Audio629016_StreamInfoCallback(Audio629016 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        // A failed fetch, whatever its code, also marks the item's uri as bad.
        if(info == null)
        audio.lastBadHtml = item.uri;
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String err, int status)
    {
        // Only statuses -3 and -1 keep the error text in lastBadHtml; all other error statuses are
        // dropped.
        if(status == -3 || status == -1)
        audio.lastBadHtml = err;
    }

}
