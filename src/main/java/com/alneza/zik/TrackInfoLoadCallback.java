package com.alneza.zik;

/**
 * Forwards stream info results for one item to its owner.
 */
final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
	final Audio629008 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio629008 v, AudioItem i) {
		owner = v;
		item = i;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		owner.showTrackInfoDialog(item, info);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		// Keep the error text for these failure codes.
		if (statusCode == -3 || 
			statusCode == -1) {
			owner.lastErrorHtml = html;
		}
	}
}
