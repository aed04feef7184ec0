package com.alneza.zik;

final class Audio629016$16 implements ItemLoader.ItemCallback {

    final Audio629016 audio;
    final AudioItem item;

    Audio629016$16(Audio629016 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(Result result)
    {
        Audio629016.access$3300(audio, item, result);
    }

    @Override
    public final void onItemError(String err, int status)
    {
        // Only statuses -3 and -1 keep the error text in lastBadHtml; all other error statuses are
        // dropped.
        if(status == -3 || status == -1)
        audio.lastBadHtml = err;
    }

}
