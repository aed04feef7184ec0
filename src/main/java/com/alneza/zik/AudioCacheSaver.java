/*
 * IntentService that saves a registered cache to the app's private files. onStartCommand first
 * puts the service in the foreground. The worker thread then looks up the map by FILENAME, writes
 * it with writeTo, and sends a local broadcast whose action ends in SAVED or ERROR.
 */
package com.alneza.zik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.registerCache) to the app's file
 * of that name and reports SAVED or ERROR with FILENAME. AudioCacheService starts it with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own notification id (AudioService uses 1): stopping it must not remove another
        // service's notification. The channel is the one AudioCacheService creates.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays both when no map is registered under the name and when writing fails.
        String result = "ERROR";

        try {
            if (cache != null) {
                // writeTo holds the map's lock for the whole write, so updates from other threads
                // wait until the file is written.
                cache.writeTo(this, filename);
                result = "SAVED";
            }
        } catch (IOException ignored) {
            // reported as ERROR
        }

        // Unlike the loader's broadcast, no MERGE_AND_DELETE extra is added.
        Intent broadcast = new Intent("com.alneza.zik.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alneza.zik.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
