package com.alneza.zik;

final class Audio629013$16 implements ItemFetcher.ItemCallback {
	
	final Audio629013 owner;
	final AudioItem item;
	
	Audio629013$16(Audio629013 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onSuccess(Result result) {
		Audio629013.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onFailure(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML. All other failures are dropped.
		if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
	}
}
