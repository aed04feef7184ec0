/*
 * Ties a stream status request to one item. onLoaded passes the result with that item to
 * Audio629015.showTrackInfo; onError only updates lastBadHtml.
 */
package com.alneza.zik;

/**
 * Load callback that forwards stream track info for one item to audio.
 */
final class Audio629015_StreamInfoCallback
implements StreamStatusTask.LoadCallback
{
	final Audio629015 audio;
	final AudioItem item;
	
	Audio629015_StreamInfoCallback(Audio629015 audio0, AudioItem item0)
	{
		audio = audio0;
		item = item0;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result0)
	{
		// The item is the one given at construction, not whatever audio shows now.
		audio.showTrackInfo(item, result0);
	}
	/**
	 * Any other error code is dropped without effect.
	 */
	@Override
	public final void onError(String result0, int result1)
	{
		// remember the error text only for these two error codes
		if (result1 == -3 || result1 == -1)
		{
			audio.lastBadHtml = result0;
		}
	}
};
