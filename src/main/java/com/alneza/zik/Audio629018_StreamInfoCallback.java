/*
 * Load callback of a stream status request for Audio629018: onLoaded goes to showTrackInfo, and
 * onError records the text in lastBadHtml for two codes only.
 */
package com.alneza.zik;

/**
 * Bound to the item that was current when the request started.
 */
final class Audio629018_StreamInfoCallback implements com.alneza.zik.StreamStatusTask.LoadCallback {
    final com.alneza.zik.AudioItem item;
    final Audio629018 owner;

    Audio629018_StreamInfoCallback(Audio629018 audio629018, AudioItem audioitem) {
        super();
        owner = audio629018;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        // Passes the loaded info back together with that item.
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text. Other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
