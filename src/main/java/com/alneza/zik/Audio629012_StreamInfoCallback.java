/*
 * Passes a StreamStatusTask outcome for the captured item back to Audio629012. lastBadHtml
 * receives the item's uri on a null result, or the content of a -3 or -1 failure.
 */
package com.alneza.zik;

final class Audio629012_StreamInfoCallback implements StreamStatusTask.LoadCallback {
	Audio629012_StreamInfoCallback(Audio629012 parent, AudioItem item) {
		super();
		this._parent = parent;
		this._item = item;
	}

	final private Audio629012 _parent;
	final private AudioItem _item;

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		// A failed fetch, whatever its code, also marks the item's uri as bad.
		if (shoutcastInfo == null) {
			this._parent.lastBadHtml = this._item.uri;
		}
		// showTrackInfo still runs for a null result.
		this._parent.showTrackInfo(this._item, shoutcastInfo);
	}

	@Override
	public final void onError(String content, int status) {
		// Only statuses -3 and -1 keep the content; other errors are ignored.
		if ((status == -3) || (status == -1)) {
			this._parent.lastBadHtml = content;
		}
	}
}
