/*
 * Error path of Audio629015's track info lookup; unlike the other paths it leaves pendingTask and
 * pendingItem as they are.
 */
package com.alneza.zik;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of track info.
 */
final class Audio629015_TrackInfoErrorRunnable
implements Runnable
{
	final Audio629015 audio;
	
	Audio629015_TrackInfoErrorRunnable(Audio629015 audio0)
	{
		audio = audio0;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
