/*
 * Stream status callback for one Audio629014 item: onLoaded forwards the result with that item to
 * showTrackInfo, and onError only writes lastBadHtml.
 */
package com.alneza.zik;

final class Audio629014_StreamInfoCallback implements StreamStatusTask.LoadCallback {
	final Audio629014 audio;
	final AudioItem item;

	Audio629014_StreamInfoCallback(Audio629014 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 keep the page in lastBadHtml; other codes leave it unchanged.
		if (statusCode == -3
		|| statusCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
