/*
 * Routes a StreamStatusTask outcome for the captured item. Success goes to
 * Audio629009.showTrackInfo, and failures with code -3 or -1 store the response in lastBadHtml.
 */
package com.alneza.zik;

final class Audio629009_StreamInfoCallback implements StreamStatusTask.LoadCallback {

	final Audio629009 owner;

	final AudioItem item;

	Audio629009_StreamInfoCallback(Audio629009 owner, AudioItem a) {
		super();
		this.owner = owner;
		this.item = a;
	}

	@Override
	public final void onError(String response, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = response;
		}
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}
}
