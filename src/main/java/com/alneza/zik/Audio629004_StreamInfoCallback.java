package com.alneza.zik;

final class Audio629004_StreamInfoCallback implements StreamInfoTask2.LoadCallback {
    final Audio629004 this$0;

    final AudioItem val$item;

    Audio629004_StreamInfoCallback(Audio629004 audio629004, AudioItem audioItem) {
        this.this$0 = audio629004;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String failedURL, int errorCode) {
        // Only error codes -3 and -1 record the failed URL in lastBadHtml; other failures are
        // ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = failedURL;
        }
    }
}
