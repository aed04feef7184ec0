/*
 * IntentService that loads a saved cache file on its worker thread. It reads the file into a new
 * AudioCacheMap of the default size without a delete callback and registers it with
 * AudioCacheService. It then sends a local broadcast whose action ends in the result, so receivers
 * can filter on it.
 */
package com.alneza.zik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache, registers it under that name
 * (AudioCacheService.registerCache) and reports LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");
        // Stays when the file is missing; no map is created or registered then.
        String result = "FILE_NOT_FOUND";

        if (getFileStreamPath(filename).exists()) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cache.readFrom(this, filename);
                // Registered before LOADED: AudioCacheService fetches it with getCache then
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException e) {
                // A failed read leaves the map unregistered, so a partly read map is never handed
                // out.
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.alneza.zik.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alneza.zik.extra.FILENAME", filename);
        // Passed through unchanged; false when the starting intent lacks it.
        broadcast.putExtra("com.alneza.zik.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.alneza.zik.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
