package com.alneza.zik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is the main entry point for accessing data in the audio file cache.
 * Its onBind returns an instance of ServiceBinder, which can be accessed via service connection.
 * This class provides an instance of AudioCacheMap to manage the cache. A key is set via the bound
 * service interface; if no cache is registered for that key, its data is loaded from the file of the same name.
 * When downloads have finished and the cache has changed since it was last saved, the cache is saved
 * to a file with the name of the current cache key.
 *
 * The cache stores its data using {@link CacheItem} objects.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * An empty string means no key is set. Data collected then is merged into the first keyed
     * cache.
     */
    private String currentKey = "";     // currently loaded cache key
    /**
     * An empty string means no load is waiting.
     */
    private String pendingLoad = "";    // a cache to be loaded after current save is complete

    // Cache info is stored in the currentMap, which is a local AudioCacheMap
    private AudioCacheMap currentMap;
    // Caches that have been created or loaded and which may need to be saved later (registered via registerCache)
    private static Map<String, AudioCacheMap> caches;    // registry of all active AudioCacheMap instances

    // Dynamic receiver for messages from FileDownloader
    private FileDownloaderReceiver downloaderReceiver;

    // Dynamic receiver for messages from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;

    // the filename that is currently being saved
    private String savingFilename;

    // Dynamic receiver for messages from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;

    // the filename that is currently being loaded
    private String loadingFilename;

    // Dynamic receiver for messages from AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Local broadcast manager
    @SuppressWarnings({"WeakerAccess", "SyntheticAccessorCall"})
    LocalBroadcastManager broadcastManager;

    // App-level receiver for change in CacheItem data
    private AudioCacheApi.StatusListener listener;

    private long lastSaveTime;
    private long lastChangeTime;

    // App-level callback for items that are automatically (internally) removed from the cache
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String filename, boolean success) {
            if (success)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };

    // Local listener to relay status change messages from the cache
    private AudioCacheApi.StatusListener broadcastListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            // Every status change marks the cache as changed. The next saveIfChanged then writes
            // it.
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.alneza.zik.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.alneza.zik.extra.STATUS", newState.name());
            statusIntent.putExtra("com.alneza.zik.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);

            if (listener != null)
                listener.onStatusChanged(key, newState);
        }
    };
    //**********************************************************************************************

    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Set<String> pendingDownloads;   // downloads started by this service that have not finished yet
    //**********************************************************************************************

    public AudioCacheService() {
        // The map is created here, before onCreate. onCreate replaces it only if it is null or
        // EMPTY.
        currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    /**
     * Every AudioCacheMap created in this class gets this size.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Pass the service as an argument to the ServiceBinder object so that the caller can access the service
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification channel needs to be created for the foreground download notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel; // create the foreground download notification channel
            androidChannel = new NotificationChannel("audio_cache",
                    AudioCacheService.this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            androidChannel.setShowBadge(false);
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);

            notificationManager.createNotificationChannel(androidChannel);
        }

        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

        // Status changes from the map now turn into STATUS_CHANGE broadcasts and update
        // lastChangeTime.
        currentMap.statusListener = broadcastListener;

        // The null checks keep each receiver from being registered twice.
        if (downloaderReceiver == null) {
            // Dynamically register the receiver for messages from FileDownloader
            IntentFilter downloaderFilter = new IntentFilter("com.alneza.zik.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.alneza.zik.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alneza.zik.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.alneza.zik.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alneza.zik.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            // Dynamically register the receiver for messages from AudioCacheSaver
            IntentFilter cacheSaverFilter = new IntentFilter("com.alneza.zik.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.alneza.zik.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.alneza.zik.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, cacheSaverFilter);
                // An empty savingFilename never blocks startSave, because startSave only accepts
                // non-empty filenames.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Dynamically register the receiver for messages from AudioCacheLoader
            IntentFilter cacheLoaderFilter = new IntentFilter("com.alneza.zik.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.alneza.zik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderFilter.addAction("com.alneza.zik.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.alneza.zik.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, cacheLoaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Dynamically register the receiver for messages from AudioCacheUpdater
            IntentFilter updaterFilter = new IntentFilter("com.alneza.zik.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.alneza.zik.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.alneza.zik.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    @SuppressWarnings("SyntheticAccessorCall")
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so the final save is not blocked by a save of
            // the same name that is still running. The saver receiver has already been
            // unregistered, so that save's result is not handled by this instance.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving after the receivers are removed means lastSaveTime is not updated for this save.
        // The instance is being destroyed and does not read it again.
        saveIfChanged();

        // Maps stay in the static caches registry after the service is gone. Dropping the
        // callbacks keeps them from calling back into this destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.alneza.zik.AudioCache.action.START")) {
            //nothing to do here
        } else if (action.equals("com.alneza.zik.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");

            // An empty filename falls back to the current key. If both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
                filename = currentKey;

            boolean onlyIfChanged = intent.getBooleanExtra("com.alneza.zik.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing has changed.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.alneza.zik.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
                filename = currentKey;

            startLoad(filename);
        } else if (action.equals("com.alneza.zik.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.alneza.zik.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.alneza.zik.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alneza.zik.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alneza.zik.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alneza.zik.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.alneza.zik.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.alneza.zik.extra.FROM_URI");
            deleteFromCache(fromUri);
        }

        // The service is not restarted with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients unbound.
        return true; // truthy value will ensure that onRebind is called
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //**********************************************************************************************

    final void startLoad(String filename) {
        // A null or empty filename is ignored, and so is a load for the filename already being
        // loaded. loadingFilename is reset by the loader's CANCELLED, FILE_NOT_FOUND and ERROR
        // broadcasts, and by LOADED when the filename is the current key.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Load the previously saved data for the given filename
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.alneza.zik.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(pendingLoad))
                pendingLoad = "";  // service is loading this request - clear the outstanding request
        }
    }

    /**
     * caches is static, so registrations outlive any single service instance and are shared with
     * every user of getCache. A null cache removes the entry, because ConcurrentHashMap does not
     * accept null values. A null or empty key is ignored.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();

            if (caches != null) {
                if (cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any cache is registered, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;

        if (key != null && key.length() > 0 && caches != null)
            cache = caches.get(key);

        return cache;
    }

    /**
     * Returns the stored not-found flag. It is false for a null or empty key and for keys never
     * marked.
     */
    private static boolean isMarkedNotFound(Context context, String key) {
        boolean found = false;

        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null)
                found = prefs.getBoolean("notfound_" + key, false);
        }

        return found;
    }

    /**
     * apply() writes the flag asynchronously. Nothing in this class sets it back to false.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The builder is created once and reused, so later setContentText and setProgress calls change
     * the same notification. The channel id must match the one created in onCreate.
     * setOnlyAlertOnce stops progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Only one save per filename can be in flight. A second save of the same name while
     * savingFilename still holds it is dropped, not queued. A null or empty filename, or a null
     * cache, is ignored.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
            // The cache is registered before the saver is started, so the saver can find it by
            // filename when it runs.
            registerCache(filename, cache);     // register the cache that will be used by the service when it runs
            cacheSaverIntent.putExtra("com.alneza.zik.extra.FILENAME", filename);
            savingFilename = filename;

            // On Android O and later a service started this way must call startForeground soon
            // after it starts, or the system stops the app.
            ContextCompat.startForegroundService(this, cacheSaverIntent);
        }
    }

    /**
     * For an unregistered key, a new empty map is registered under it and its saved data is
     * loaded. The LOADED broadcast for that key calls switchCache again, and if a different map is
     * registered by then, the current map is merged into it. For a registered key, the callbacks
     * are replaced so they point at this service instance.
     */
    private void switchCache(String key, boolean allowFilenameReuse) {
        AudioCacheMap cache = getCache(key);

        if (cache == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentMap.statusListener = broadcastListener;
            registerCache(key, currentMap);
            startLoad(key);
        } else {
            // replace the callbacks to ensure that they are not stale
            cache.deleteCallback = deleteCallback;
            cache.statusListener = broadcastListener;

            // merge the current data into the registered cache if requested
            if (allowFilenameReuse && currentMap != null && cache != currentMap) {
                cache.merge(currentMap);
            }

            // switch to the registered cache
            currentMap = cache;
        }

        // currentKey changes only after currentMap has been replaced, so a key never pairs with
        // the previous map.
        currentKey = key;
    }

    /**
     * Saves under currentKey. With no key set, startSave ignores the request.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long currentTime = System.currentTimeMillis();

            startSave(currentKey, currentMap);
        }
    }

    @SuppressWarnings("SyntheticAccessorCall")
    private void saveCurrentCache() {
        // Re-registering first makes sure the saver finds this map under currentKey, even if
        // another map was registered under that name.
        registerCache(currentKey, currentMap);
        saveCache(currentKey);
    }

    private void saveCache(String key) {
        startSave(key, currentMap);
    }

    private boolean hasChangedSinceSave() {
        // Both times start at 0, so nothing counts as changed until a status change or load sets
        // lastChangeTime. The test is strict: equal millisecond values count as unchanged.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * A set, so adding the same URI twice keeps one entry. The handlers set the field back to null
     * when it becomes empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) { return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key); }
    /**
     * Every call raises activeDownloads and posts the notification under the same id, so a new
     * download replaces the current notification instead of adding another.
     */
    private void startDownloadForeground(Notification pendingNotification) {
        activeDownloads++;
        // Let Android know that this service is now a foreground service
        startForeground(R.id.audio_download_notification, pendingNotification);
    }
    //**********************************************************************************************
    //********** Broadcast Messages ****************************************************************
    //**********************************************************************************************

    @SuppressWarnings("SyntheticAccessorCall")
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alneza.zik.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alneza.zik.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.alneza.zik.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @SuppressWarnings("SyntheticAccessorCall")
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alneza.zik.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alneza.zik.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.alneza.zik.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alneza.zik.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alneza.zik.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.alneza.zik.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @SuppressWarnings("SyntheticAccessorCall")
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alneza.zik.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alneza.zik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alneza.zik.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Errors sent through this method carry an empty FILE extra.
        broadcastIntent.putExtra("com.alneza.zik.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alneza.zik.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alneza.zik.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.alneza.zik.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alneza.zik.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alneza.zik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //******************************************************************************************************************
    //********** Bound Service Client API ******************************************************************************
    //********** These methods implement the AudioCacheApi interface ***************************************************
    //******************************************************************************************************************

    /**
     * Switch the cache data set to the one identified by the provided key and load any data from the file of the same name.
     * If the current cache is not associated with a key, then the current data is not saved but merged into the new cache.
     * Otherwise the current cache is saved before switching.
     * If key is set to the current key then the current cache data will not be cleared and no data will be loaded.
     * @param key: A unique identifier to associate with the cache data set, must not be null or an empty string.
     */
    public final void setCacheKey(String key) {
        // key must not be null. An empty key is ignored.
        if (key.length() > 0) {
            if (currentMap != null) {
                if (key.equals(currentKey))
                    return;

                // With no current key the current data is not saved. It is merged into the cache
                // for the new key.
                if (currentKey == null || currentKey.length() <= 0) {
                    // No current key: carry the current data over into the new cache
                    switchCache(key, true);
                    return;
                }

                // The old cache is saved under the old key before currentKey changes.
                saveCurrentCache();
            }

            // Also reached when currentMap is null. In that case nothing is saved before
            // switching.
            switchCache(key, false);
        }
    }

    /**
     * Get the name of the folder used for caching downloaded files.
     * @return single string containing the name of the folder where files are cached.
     */
    public final String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();

        return "";
    }

    /**
     * Download the file at the given location and cache it using the current key.
     * @param fromUri The URI to download
     * @return true if the download was initiated, is already pending or the file is already cached; false otherwise
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Download the file at the given location and cache it using the current key.
     * @param fromUri The URI to download
     * @param overwrite Download the file again even if it is already in the cache
     * @param autoplay Start playback immediately after the file is downloaded
     * @param autoplayIntent Pending intent target to start playback
     * @return true if the download was initiated, is already pending or the file is already cached; false otherwise
     */
    @SuppressWarnings("UnusedReturnValue")
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already downloading returns true at once, without another foreground
        // notification or activeDownloads increment.
        if (isPending(fromUri))
            return true;

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // An item counts as already cached only when it is flagged cached and its file still
            // exists. Otherwise the code falls through and downloads it again to a new path.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String path = currentMap.getPath(fromUri);

                // verify that the file actually exists, might be cleaned up without updating the cache state
                if ((new File(path)).exists()) {
                    // Tell everybody that the file is already in the cache
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // When the cache is unavailable the item state is left unchanged and the method
            // returns false.
            if (CacheSettings.isCacheEnabled()) {
                currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Create the cache folder
                (new File(currentMap.getDirectory())).mkdirs();

                // Get a filename for the download
                String tempPath = currentMap.createPath(fromUri);
                currentMap.setPath(fromUri, tempPath);

                // Only audio content is accepted
                String accept = "audio/*";

                // Set up the intent with intent extras
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.alneza.zik.extra.TO_PATH", currentMap.getPath(fromUri));
                downloadIntent.putExtra("com.alneza.zik.extra.ACCEPT_HEADER", accept);
                downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.alneza.zik.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloadIntent.putExtra("com.alneza.zik.extra.TIMESTAMP", System.currentTimeMillis());
                // currentKey travels with the request, so the downloader's broadcasts can be
                // matched to the cache they belong to even after the key changes.
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached-file check above is skipped.
                downloadIntent.putExtra("com.alneza.zik.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html"); // unacceptable type
                downloadIntent.putStringArrayListExtra("com.alneza.zik.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // The URI is marked pending after the downloader is started. The DOWNLOADING
                // broadcast also adds it; the set ignores the duplicate.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Cancel a download. Only items that are queued or being downloaded are cancelled.
     * @param fromUri URI to cancel download.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(fromUri);

            // Only QUEUED and DOWNLOADING items are cancelled. For any other state nothing is
            // sent.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.alneza.zik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.alneza.zik.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.alneza.zik.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache key is sent with the cancel so the CANCELLED broadcast can be matched
                // the same way as other download results.
                cancelIntent.putExtra("com.alneza.zik.extra.AUDIO_CACHE_FILENAME", currentKey);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete a downloaded file from the cache.
     * If unable to delete the file, an error message "unable to delete file %s " is broadcast.
     * If the file doesn't exist anymore, only the cache state is updated.
     * @param fromUri Name of file to delete.
     * @return true if the delete process was initiated; false if unable to do it for any reason including a bad input
     */
    public final boolean deleteFromCache(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // Returns true whenever the item is flagged cached, including when its path is empty
            // and nothing is deleted.
            if (CacheSettings.isCacheEnabled() && currentMap.isCached(fromUri)) {
                final String path = currentMap.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // The file is deleted asynchronously. On success the item stays in the map
                        // with its downloaded flag cleared and its state set to READY.
                        new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    currentMap.setDownloaded(fromUri, false);
                                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // file already doesn't exist - update cache
                        currentMap.setDownloaded(fromUri, false);
                        currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Get the CacheItem for fromUri
     * @param fromUri URI to look up
     * @return CacheItem for fromUri, or an empty CacheItem if there is no cache
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (currentMap != null)
            return currentMap.getItem(fromUri);

        return CacheItem.empty();
    }

    /**
     * Check if the cache has an entry for fromUri
     * @param fromUri URI to look up
     * @return false if there is no cache
     */
    public final boolean isDownloaded(String fromUri) {
        if (currentMap != null)
            return currentMap.contains(fromUri);
        return false;
    }

    /**
     * Check if the file for fromUri is marked as cached
     * @param fromUri URI to look up; does not check whether the file exists
     * @return false if there is no cache
     */
    public final boolean hasCachedFile(String fromUri) {
        if (currentMap != null)
            return currentMap.isCached(fromUri);
        return false;
    }

    /**
     * Get the file path of fromUri; the file may not currently exist
     * @param fromUri URI to look up
     * @return File path of the cached file, or an empty string if there is no cache
     */
    public final String getFilePath(String fromUri) {
        if (currentMap != null)
            return currentMap.getPath(fromUri);
        return "";
    }

    /**
     * Get the filename of fromUri
     * @param fromUri URI to look up
     * @return Filename of the cached file, or an empty string if there is no cache
     */
    public final String getFileName(String fromUri) {
        if (currentMap != null)
            return currentMap.getFilename(fromUri);
        return "";
    }

    /**
     * Set the state of a cached item
     * @param fromUri URI or key to look up
     * @param state new state to set
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (currentMap != null)
            currentMap.setState(fromUri, state);
    }

    /**
     * Set a flag indicating if a cache item was downloaded successfully
     * @param fromUri URI from the download request
     * @param downloaded true if the file was downloaded, false otherwise
     */
    public final void setDownloadFlag(String fromUri, boolean downloaded) {
        if (currentMap != null)
            currentMap.setDownloaded(fromUri, downloaded);
    }

    /**
     * Set the download progress value
     * @param fromUri URI or key to look up
     * @param progress progress value
     */
    public final void setProgress2(String fromUri, int progress) {
        if (currentMap != null)
            currentMap.setProgress(fromUri, progress);
    }

    /**
     * Set the cache item's state and progress
     * @param fromUri URI or key to look up
     * @param progress progress value
     * @param newState new CacheItem state
     */
    public final void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheState newState) {
        if (currentMap != null)
            currentMap.setProgressAndState(fromUri, progress, newState);
    }

    /**
     * Load the cache saved under the given key, merge it into the current cache and delete its file.
     * @param fromUri key of the cache to merge
     */
    public final void mergeAndDelete(String fromUri) {
        // fromUri must not be null. Nothing is loaded for a name marked as not found, or for the
        // current key, since its cache is already in memory.
        if (fromUri.length() > 0 && !isMarkedNotFound(this, fromUri) && !fromUri.equals(currentKey)) {
            // Load the requested data for the given filename, merging it in and deleting the loaded file
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.alneza.zik.extra.FILENAME", fromUri);
            loaderIntent.putExtra("com.alneza.zik.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    // Internal class for handling status changes from the AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alneza.zik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.alneza.zik.extra.KEY");

                if (cacheKey != null && cacheKey.length() > 0) {
                    String path = intent.getStringExtra("com.alneza.zik.extra.PATH");

                    if (intent.getBooleanExtra("com.alneza.zik.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.alneza.zik.extra.AUTOPLAY_INTENT");

                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // This exception is thrown if the pendingIntent has already been canceled.
                            }
                        }
                    }

                    // cacheKey here is the downloaded item's URI, because FileDownloaderReceiver
                    // sends the URI as KEY. If the DOWNLOADED handler already removed it from
                    // pendingDownloads, this branch is skipped, so one download never lowers
                    // activeDownloads twice.
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(cacheKey, path);

                        // activeDownloads is clamped at 0. When the last download finishes, the
                        // cache is saved before the foreground notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save the current list of filenames if needed
                            saveIfChanged();
                            stopForeground(true);    // removes the foreground notification
                        }
                    } else {
                        // A download this instance was not tracking is still announced, but
                        // activeDownloads is left unchanged.
                        broadcastDownloaded(cacheKey, path);
                    }
                }
            } else if ("com.alneza.zik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.alneza.zik.extra.KEY");

                if (cacheKey != null && cacheKey.length() > 0 && isPending(cacheKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // save the current list of filenames if needed
                        saveIfChanged();
                        stopForeground(true);    // removes the foreground notification
                    }
                }
            } else if ("com.alneza.zik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.alneza.zik.extra.KEY");

                if (cacheKey != null && cacheKey.length() > 0 && isPending(cacheKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // save the current list of filenames if needed
                        saveIfChanged();
                        stopForeground(true);    // removes the foreground notification
                    }
                }
            }
        }
    }

    // Internal class for handling status changes from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the cache key that was current when the download was requested. After
            // setCacheKey switches keys, results for older downloads arrive with keyIsCurrent
            // false.
            String cacheKey = intent.getStringExtra("com.alneza.zik.extra.AUDIO_CACHE_FILENAME");
            boolean keyIsCurrent = (cacheKey != null && cacheKey.equals(currentKey));

            if ("com.alneza.zik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.alneza.zik.extra.FROM_URI");
                // A result is applied to the current map only if it was requested under the
                // current key or the current map already has an entry for the URI.
                if (fromUri != null && fromUri.length() > 0 && (keyIsCurrent || currentMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.alneza.zik.extra.TO_PATH");
                    currentMap.setState(fromUri,CacheItem.CacheState.DOWNLOADING);

                    // Track the download as pending
                    addPendingDownload(fromUri);

                    Intent mediaBrowserIntent = new Intent();
                    mediaBrowserIntent.setAction("com.alneza.zik.AudioCache.broadcast.DOWNLOADING");
                    mediaBrowserIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mediaBrowserIntent.putExtra("com.alneza.zik.extra.FROM_URI", fromUri);
                    mediaBrowserIntent.putExtra("com.alneza.zik.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(mediaBrowserIntent);
                }
            }

            if ("com.alneza.zik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alneza.zik.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (keyIsCurrent || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.alneza.zik.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setState(fromUri,CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.alneza.zik.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.alneza.zik.extra.AUTOPLAY_INTENT");

                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // This exception is thrown if the pendingIntent has already been canceled.
                                }
                            }
                        }

                        // Update the foreground notification state for the finished download
                        boolean wasPending = keyIsCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save the current list of filenames if needed
                                saveIfChanged();
                                stopForeground(true);    // removes the foreground notification
                            }
                        }
                    }

                    // Only runs when the download was requested under a cache key other than the
                    // current one. It can run after the block above, when the current map also
                    // holds the URI. Either way the item is recorded in the cache it was requested
                    // for, through AudioCacheUpdater.
                    if (!keyIsCurrent) {
                        // Add this item to the target cache
                        String toPath = intent.getStringExtra("com.alneza.zik.extra.TO_PATH");

                        if (cacheKey != null && !cacheKey.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Let the AudioCacheUpdater mark the item as downloaded in the cache it belongs to
                            Intent updaterIntent = new Intent("com.alneza.zik.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras are copied first so that the three explicit
                            // values below replace any extras of the same name.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.alneza.zik.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            // KEY carries the item's URI, not a cache key.
                            // AudioCacheUpdaterReceiver gets it back in the KEY extra of the
                            // SAVED, CANCELLED and ERROR broadcasts and matches it against
                            // pendingDownloads.
                            updaterIntent.putExtra("com.alneza.zik.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.alneza.zik.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.alneza.zik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.alneza.zik.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (keyIsCurrent || currentMap.contains(fromUri))) {
                    // Byte counts are cast to int for the notification, so sizes above
                    // Integer.MAX_VALUE (about 2 GiB) wrap. When the total is 0, setProgress(0, 0,
                    // false) shows no progress bar.
                    long newProgress = intent.getLongExtra("com.alneza.zik.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.alneza.zik.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.alneza.zik.extra.TO_PATH");
                    String title = "";

                    // Show only the file name in the notification
                    if (path != null) {
                        title = path;

                        // Keeps only the last path segment: "/dir/song.mp3" gives "song.mp3". A
                        // backslash is tried only when there is no slash. A path with neither is
                        // shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0) title = path.substring(index + 1);
                    }

                    Notification pendingNotification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)totalSize, (int)newProgress, false)
                            .build();

                    // This uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, pendingNotification);
                }
            } else if ("com.alneza.zik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alneza.zik.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (keyIsCurrent || currentMap.contains(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (keyIsCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save the current list of filenames if needed
                            saveIfChanged();
                            stopForeground(true);    // removes the foreground notification
                        }
                    }
                }
            } else if ("com.alneza.zik.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alneza.zik.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (keyIsCurrent || currentMap.contains(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    // Error message passed by FileDownloader, if any
                    String errorMessage = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.alneza.zik.AudioCache.broadcast.ERROR");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.alneza.zik.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(cacheIntent);
                    } else {
                        broadcastError();
                    }

                    if (keyIsCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save the current list of filenames if needed
                            saveIfChanged();
                            stopForeground(true);    // removes the foreground notification
                        }
                    }
                }
            }
        }
    }

    // Internal class for handling status changes from the AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alneza.zik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");

                // Only the result for the filename currently being saved is handled. Other results
                // are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is taken when the SAVED broadcast arrives, not when the save
                    // started.
                    lastSaveTime = System.currentTimeMillis();

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.alneza.zik.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.alneza.zik.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(cacheIntent);

                    savingFilename = "";

                    // Start a load that was requested while saving
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);    // also clears pendingLoad if it matches
                        pendingLoad = "";
                    }
                }
            } else if ("com.alneza.zik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Start a load that was requested while saving
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);     // also clears pendingLoad if it matches
                        pendingLoad = "";
                    }
                }
            } else if ("com.alneza.zik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Start a load that was requested while saving
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);     // also clears pendingLoad if it matches
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    // Internal class for handling status changes from the AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alneza.zik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alneza.zik.extra.MERGE_AND_DELETE", false);

                    if (!mergeAndDelete) {
                        // A LOADED result is applied only if its filename is still the current
                        // key. Loads that finish after a key switch are ignored.
                        if (filename.equals(currentKey)) {
                            // Switch to the loaded cache, merging the current data into it
                            boolean allowFilenameReuse = true;
                            switchCache(filename, allowFilenameReuse);

                            // If the filename of the pending load is the same as the one just loaded, then clear the outstanding request
                            if (filename.equals(pendingLoad))
                                pendingLoad = "";

                            // The merged data counts as changed, so the next saveIfChanged writes
                            // it under the current key.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    } else if (filename.length() > 0 && !filename.equals(currentKey)) {
                        AudioCacheMap cache = getCache(filename);

                        if (cache != null) {
                            // Replace the callbacks to ensure that they are not stale
                            cache.deleteCallback = deleteCallback;
                            cache.statusListener = broadcastListener;

                            // Merge the current data into the loaded cache
                            if (cache != currentMap && currentMap != null) {
                                cache.merge(currentMap);
                            }

                            // Switch to the merged cache
                            currentMap = cache;

                            // Register the merged cache under the current key
                            registerCache(currentKey, currentMap);

                            // delete the loaded file from disk, and forget about it
                            File mapFile = getFileStreamPath(filename);
                            String filepath = mapFile.getAbsolutePath();
                            if (mapFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // The result is ignored
                                    }
                                }).execute(filepath);
                            }

                            // prevent needless attempts to reload the deleted file
                            markNotFound(AudioCacheService.this, filename);

                            // Remove the registration for the deleted file
                            if (filename.length() > 0 && caches != null)
                                caches.remove(filename);

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            } else if ("com.alneza.zik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.alneza.zik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.alneza.zik.extra.MERGE_AND_DELETE", false);
                // a missing cache file to be merged is remembered so that it is not requested again
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.alneza.zik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alneza.zik.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alneza.zik.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are not broadcast and not marked as not found, so a
                // later mergeAndDelete for the same name tries again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}
