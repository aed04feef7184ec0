/*
 * Records a finished download in an audio cache on IntentService's worker thread, one request at a
 * time. onStartCommand puts the service in the foreground before the queued intent runs.
 * onHandleIntent then takes the registered cache for the file name, or rebuilds one from the file,
 * updates the entry and writes the whole map back. It always ends with exactly one local
 * broadcast, SAVED or ERROR.
 */
package com.alneza.zik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the item KEY (a URI) as downloaded to PATH in the cache AUDIO_CACHE_FILENAME,
 * the registered one or else the one in the app's file of that name, and saves that cache to its
 * file. Reports SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 * AudioCacheService starts it with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own notification id, distinct from those of AudioService, AudioCacheService and
        // AudioCacheSaver
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        // The superclass queues the intent for onHandleIntent and stops the service once its queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alneza.zik.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alneza.zik.extra.KEY");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";

        // A registered cache is changed in place, so its other holders see the new entry; without
        // one, a fresh map of the default size starts from the file if it exists, else empty.
        try {
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists())
                    cache.readFrom(this, filename);
            }
            cache.setPath(key, intent.getStringExtra("com.alneza.zik.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.writeTo(this, filename);
        } catch (IOException e) {
            // Any IOException from reading or writing the cache file turns the result into ERROR.
            result = "ERROR";
        }

        // The action ends in SAVED or ERROR, so a receiver filters on one of the two names.
        Intent broadcast = new Intent("com.alneza.zik.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
