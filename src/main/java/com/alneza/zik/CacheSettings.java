/*
 * Answers whether the audio cache and automatic downloads may be used, judged from the external
 * storage state; auto download is always on.
 */
package com.alneza.zik;

import android.os.Environment;

/**
 * Switches of the audio cache.
 */
public class CacheSettings {
    /**
     * The cache folder is on external storage, so the cache can be used only while it is mounted.
     */
    public static boolean isCacheEnabled() {
        // Any other state, such as read-only or removed, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are started again by the screens' cache sync.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
