package com.alneza.zik;

/**
 * Forwards stream info results for one item to its owner.
 */
final class TrackInfoLoadCallback implements StreamStatusTask.LoadCallback {
	final TrackInfoHost owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(TrackInfoHost v, AudioItem i) {
		owner = v;
		item = i;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 keep the failed url as the last bad one. Other errors are
		// dropped.
		if (statusCode == -3 || 
			statusCode == -1) {
			owner.setLastBadHtml(html);
		}
	}
}
