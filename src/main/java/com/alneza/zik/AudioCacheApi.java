/*
 * Interface through which clients act on cache items keyed by the URI string fromUri. They can
 * start or cancel downloads, read an item's state, path and name, and set its status, downloaded
 * flag and progress.
 */
package com.alneza.zik;

import android.app.PendingIntent;

/**
 * What a client of the bound {@link AudioCacheService} can do with the cache. Keys are item URIs.
 */
public interface AudioCacheApi {
    /**
     * Told of every state change of a cache item.
     */
    interface StatusListener {
        /**
         * AudioCacheMap.setState calls this after storing the new state, on the caller's thread
         * and while it holds the map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }

    void setCacheKey(String key);

    String getCacheDirectory();

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteFromCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean hasCachedFile(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setDownloadFlag(String fromUri, boolean downloaded);

    void setProgress2(String fromUri, int progress);

    void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheState newState);

    void mergeAndDelete(String fromUri);
}
