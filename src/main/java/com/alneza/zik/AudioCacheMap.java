/*
 * Holds one cache's items in insertion order, capped at maxSize, and stores them in a file.
 * Setters create an item on first use through item(key). Adding beyond the cap drops the oldest
 * entry, deletes its file if it is flagged downloaded, and reports through deleteCallback.
 * setState notifies statusListener, and writeTo and readFrom share one count-prefixed binary
 * format.
 */
package com.alneza.zik;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data of one audio cache: a {@link CacheItem} for each item URI, at most maxSize of them.
 * When the map is full, the oldest item is removed and its downloaded file is deleted.
 * The methods are synchronized, since the services' worker threads use the maps too.
 */
public class AudioCacheMap {
    /**
     * Told of the result when the file of a removed item is deleted.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String filename, boolean success);
    }

    /**
     * Stands for "no map".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Null until set from outside; setState then skips the notification.
     */
    AudioCacheApi.StatusListener statusListener;
    /**
     * May be null; eviction still deletes files but reports nothing.
     */
    DeleteCallback deleteCallback;

    /**
     * Fixed at construction. With 0, as in EMPTY, every put is undone at once: size 1 > 0, so the
     * only entry, the new one, is evicted.
     */
    private final int maxSize;
    // In insertion order, so the oldest item is the one removed when the map is full
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each insertion, including those from putAll. For
            // maxSize 2, adding a third key gives size 3 > 2 and removes the first key inserted.
            // Replacing the value of an existing key keeps its place in the order.
            if (size() <= maxSize)
                return false;

            CacheItem item = eldest.getValue();
            // The downloaded flag decides; whether the file exists is not checked first.
            if (item.downloaded) {
                // File.delete reports failure as false, which is passed on rather than thrown.
                boolean success = new File(item.path).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleteResult(eldest.getKey(), item.fileName, success);
            }
            // At most one entry is evicted per insertion.
            return true;
        }
    };

    AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The folder of the downloaded files: the app's own folder on external storage.
     */
    String getDirectory() {
        // The path is built under the external storage root each time; the folder is not created
        // here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.alneza.zik/files/audio_cache").getPath();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True if the item is flagged downloaded; its file is not checked.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The item, or an empty one if there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers never get null, but the empty item is not put into the map, so changes to it are
        // not kept.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    synchronized String getFilename(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path of the item's file, "" if it has none. A key without an item is taken as a file
     * name in the cache folder: the screens pass CacheItem.fileName.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For a key "song.mp3" with no item, this gives "song.mp3" inside getDirectory().
        return item != null ? item.path : new File(getDirectory(), key).getPath();
    }

    /**
     * A new path in the cache folder, named after the URI's last segment, that neither a file nor
     * an item uses yet.
     */
    synchronized String createPath(String key) {
        // For a URI whose path ends in /b.mp3, name is "b.mp3"; a URI without path segments gives
        // null and falls back to "audio".
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) name = "audio";

        File file = new File(getDirectory(), name);
        // Tries name, then 1_name, 2_name and so on. Nothing is reserved: the path counts as used
        // only once a file exists there or setPath stores it on an item.
        for (int i = 1; isUsed(file); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    /**
     * Called only from createPath, which holds the map's lock while this walks the items.
     */
    private boolean isUsed(File file) {
        if (file.exists())
            return true;
        for (CacheItem item : items.values())
            if (item.path.equals(file.getPath()))
                return true;
        return false;
    }

    // The item of key, created if absent
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // This put counts as an insertion, so it can evict the oldest item.
            items.put(key, item);
        }
        return item;
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // fileName is kept in step with path as its last component; readFrom relies on this
        // because the file stores no name.
        item.fileName = new File(path).getName();
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        // The listener runs inside this synchronized method, so it holds this map's lock during
        // the call.
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        // Both run under one lock, so other threads see progress and state change together; the
        // listener fires after progress is already set.
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * Copies the items of other into this map. Those of other win.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Inserts in other's order. Keys already here keep their position but take other's
            // item, and new keys may evict this map's oldest entries once maxSize is passed,
            // deleting their files.
            items.putAll(other.items);
        }
    }

    /**
     * Writes the items to the app's file filename, the format that readFrom reads.
     */
    synchronized void writeTo(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Format: an int count, then for each item its key, state name, downloaded flag, path
            // and progress. writeUTF accepts at most 65535 encoded bytes per string.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        } finally {
            // Closing also flushes the buffer; without it the last records might not reach the
            // file.
            out.close();
        }
    }

    /**
     * Reads the items that writeTo wrote to the app's file filename into this map.
     */
    synchronized void readFrom(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of 0 or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                // An item already in the map under this key is overwritten in place; new keys are
                // added and may evict older items.
                CacheItem item = item(key);
                // valueOf needs the exact enum name that writeTo stored.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                setPath(key, in.readUTF());
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
    }
}
