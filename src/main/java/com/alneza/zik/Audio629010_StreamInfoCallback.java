/*
 * Carries one item through a StreamStatusTask request on Audio629010. On success the result and
 * that item go to showTrackInfo, and on failure only lastErrorHtml can change.
 */
package com.alneza.zik;

final class Audio629010_StreamInfoCallback
	implements StreamStatusTask.LoadCallback
{

	final Audio629010 outer;
	final AudioItem item;

	Audio629010_StreamInfoCallback(Audio629010 activity, AudioItem item1)
	{
		outer = activity;
		item = item1;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int httpStatusCode)
	{
		// Only status codes -3 and -1 keep the error HTML. Other errors are dropped.
		if(httpStatusCode == -3 || httpStatusCode == -1)
		{
			outer.lastErrorHtml = html;
		}
	}
}
