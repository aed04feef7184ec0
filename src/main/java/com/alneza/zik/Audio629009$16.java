package com.alneza.zik;

final class Audio629009$16 implements Callback2.ItemCallback {

	final Audio629009 this$0;

	final AudioItem val$a;

	Audio629009$16(Audio629009 this$0, AudioItem a) {
		super();
		this.this$0 = this$0;
		this.val$a = a;
	}

	@Override
	public final void onResponse(String response, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = response;
		}
	}

	@Override
	public final void onResult(Result result) {
		Audio629009.access$3300(this$0, val$a, result);
	}
}
