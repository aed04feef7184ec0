/*
 * Load callback bound to one item at construction. A loaded result goes, with that item, to the
 * owner's showTrackInfo, while an error only ever touches lastBadHtml.
 */
package com.alneza.zik;

final class Audio629013_StreamInfoCallback implements StreamStatusTask.LoadCallback {
	
	final Audio629013 owner;
	final AudioItem item;
	
	Audio629013_StreamInfoCallback(Audio629013 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML. All other failures are dropped.
		if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
	}
}
