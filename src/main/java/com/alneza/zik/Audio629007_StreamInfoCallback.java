/*
 * Passes a StreamStatusTask result for the captured item to Audio629007.showTrackInfo.
 */
package com.alneza.zik;

/**
 * Fetch callback for shoutcast properties. Only error codes -3 and -1 keep the returned HTML;
 * other codes are ignored. A null or empty result also marks the item's location as bad.
 */
final class Audio629007_StreamInfoCallback implements StreamStatusTask.LoadCallback {
	final Audio629007 activity;
	final AudioItem item;
	
	Audio629007_StreamInfoCallback (Audio629007 audio629007, AudioItem audioItem) {
		activity = audio629007;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastProperties) {
		// The empty test compares references, so only the very object ShoutcastInfo.empty()
		// returns matches. In either case showTrackInfo is still called, null included.
		if (shoutcastProperties == null || shoutcastProperties == ShoutcastInfo.empty())
			activity.lastBadHtml = item.uri;
		activity.showTrackInfo(item, shoutcastProperties);
	}
	
	@Override
	public final void onError(String lastHtml, int ecode) {
		if (ecode == -3 || ecode == -1) 
			activity.lastBadHtml = lastHtml;
	}
}
