/*
 * Failure path for Audio629010's tag lookup that writes no trackInfo field and opens no dialog.
 */
package com.alneza.zik;

import android.widget.Toast;

final class Audio629010_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio629010 outer;

	Audio629010_TrackInfoErrorRunnable(Audio629010 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
