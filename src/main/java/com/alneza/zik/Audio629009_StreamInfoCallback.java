package com.alneza.zik;

final class Audio629009_StreamInfoCallback implements StreamInfoTask2.LoadCallback {

	final Audio629009 this$0;

	final AudioItem val$a;

	Audio629009_StreamInfoCallback(Audio629009 this$0, AudioItem a) {
		super();
		this.this$0 = this$0;
		this.val$a = a;
	}

	@Override
	public final void onError(String response, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = response;
		}
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		this$0.showTrackInfo(val$a, result);
	}
}
