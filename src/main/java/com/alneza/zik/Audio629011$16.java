package com.alneza.zik;

final class Audio629011$16 implements ShoutcastInfoLoader.LoadCallback {
    final Audio629011 outer;
    final AudioItem item;
    Audio629011$16(Audio629011 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        // Hands the loaded info for this item back to the outer activity.
        Audio629011.access$3300(outer, item, info);
    }

    @Override
    public final void onError(String s, int severity) {
        // Only severities -3 and -1 record the message. All other errors are ignored.
        if (severity == -3 || severity == -1) {
            // Keep the message for these error codes
            outer.lastHtml = s;
        }
    }
}
