package com.alneza.zik;

final class TrackInfoLoadCallback implements LoadCallback {
    final Audio629017 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio629017 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item,info);
    }

    @Override
    public final void onError(String message,int iconType) {
        // Only icon types -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
        if (iconType == -3 || iconType == -1) {
            audio.lastBadHtml = message;
        }
    }
}
