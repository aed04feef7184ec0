package com.alneza.zik;

final class Audio629009$18 implements Runnable {

	final Audio629009 this$0;

	final AudioItem val$a;

	Audio629009$18(Audio629009 this$0, AudioItem a) {
		super();
		this.this$0 = this$0;
		this.val$a = a;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio629009.access$5300(this$0);
		Audio629009.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio629009.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
