/*
 * Carries one item through a StreamStatusTask request on Audio629006. On success the result and
 * that item go to showTrackInfo, and a failure can only change lastBadHtml.
 */
package com.alneza.zik;

/**
 * Hands a loaded Shoutcast result back to the outer activity for the item captured here.
 */
final class Audio629006_StreamInfoCallback implements StreamStatusTask.LoadCallback {
	final Audio629006 outer;
	final AudioItem item;
	Audio629006_StreamInfoCallback(final Audio629006 audio, final AudioItem item) {
		outer = audio;
		this.item = item;
	}
	@Override
	public final void onLoaded(final ShoutcastInfo shoutcast) {
		outer.showTrackInfo(item, shoutcast);
	}
	@Override
	public final void onError(final String html, final int type) {
		// Only error types -3 and -1 keep the returned HTML; other errors are ignored.
		if ((type == -3) || (type == -1))
			outer.lastBadHtml = html;
	}
}
