/*
 * Holds the mutable record of one cached item: a state, a downloaded flag and the file it was
 * saved to, with path and progress visible only within the package.
 */
package com.alneza.zik;

/**
 * One entry of an {@link AudioCacheMap}: the state of an item URI and of its downloaded file.
 */
public class CacheItem {
    /**
     * The names go out in AudioCacheService's STATUS_CHANGE broadcast.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new or empty item starts at NONE with no file.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    // Name of the downloaded file, the last segment of path
    public String fileName = "";
    // Full path of the downloaded file and the stored progress, kept by AudioCacheMap
    String path = "";
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
