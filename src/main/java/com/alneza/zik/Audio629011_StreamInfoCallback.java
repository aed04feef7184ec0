/*
 * Delivers a StreamStatusTask outcome for the captured item to Audio629011. A result reaches
 * showTrackInfo only while loadTask is set, and a failure with severity -3 or -1 stores the
 * message in lastHtml.
 */
package com.alneza.zik;

final class Audio629011_StreamInfoCallback implements StreamStatusTask.LoadCallback {
    final Audio629011 outer;
    final AudioItem item;
    Audio629011_StreamInfoCallback(Audio629011 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        // Hands the loaded info for this item back to the outer activity.
        // loadTask is nulled on cancel and in showTrackInfo, so a late callback from a cancelled
        // or finished load does nothing.
        if (outer.loadTask != null) {
            outer.showTrackInfo(item, info);
        }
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
