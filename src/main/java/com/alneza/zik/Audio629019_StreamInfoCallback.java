/*
 * Stream status callback for one Audio629019 item: onLoaded forwards the result with that item to
 * showTrackInfo, and onError can only change lastBadHtml.
 */
package com.alneza.zik;

final class Audio629019_StreamInfoCallback implements StreamStatusTask.LoadCallback {
    final Audio629019 owner;

	final AudioItem item ;

	Audio629019_StreamInfoCallback(Audio629019 owner, AudioItem item) {
		this.owner = owner;
        this.item = item ;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
    }
	
	@Override
	public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned HTML. Other failure codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = html;
		}
    }
}
