/*
 * Receives the StreamStatusTask outcome for the item captured at construction. A loaded
 * ShoutcastInfo goes straight to the owner's showTrackInfo with that item, while a failure at most
 * records the failed URL.
 */
package com.alneza.zik;

final class Audio629004_StreamInfoCallback implements StreamStatusTask.LoadCallback {
    final Audio629004 owner;

    final AudioItem item;

    Audio629004_StreamInfoCallback(Audio629004 audio629004, AudioItem audioItem) {
        this.owner = audio629004;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String failedURL, int errorCode) {
        // Only error codes -3 and -1 record the failed URL in lastBadHtml; other failures are
        // ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = failedURL;
        }
    }
}
