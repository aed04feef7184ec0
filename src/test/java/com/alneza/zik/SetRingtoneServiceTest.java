/*
 * Runs SetRingtoneService's intent handling directly on a Robolectric-built service, passing an
 * asset item, an asset folder and the alarm ringtone type. It then checks two results: the default
 * alarm URI opens content the same size as the source asset, and exactly one RINGTONE_SET action
 * was broadcast locally.
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void copiesAnAssetSetsTheAlarmAndReportsIt() throws IOException {
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        final List<String> actions = new ArrayList<>();
        // The receiver is registered before onHandleIntent so that it is in place when the
        // broadcast is sent. Each action is appended in order, so a second broadcast would show up
        // in the final string.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET"));

        service.onHandleIntent(new Intent()
                .putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("tone_a.wav", AudioItem.TrackType.ASSET, "Tone A", null))
                .putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", "Audio629004/playlist_1074933_794668_629004")
                .putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        // LocalBroadcastManager delivers through a main-looper handler, so the receiver sees the
        // broadcast only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = service.getContentResolver().openInputStream(alarm);
             InputStream asset = service.getAssets().open("Audio629004/playlist_1074933_794668_629004/tone_a.wav")) {
            // This compares available() counts, a size check rather than a byte comparison. The
            // asset path is the folder extra plus the item's file name.
            assertEquals(asset.available(), copy.available());
        }
        // Exactly one RINGTONE_SET action is expected; a missing or repeated broadcast changes
        // this string.
        assertEquals("[com.alneza.zik.SetRingtoneService.RINGTONE_SET]", actions.toString());
    }
}
