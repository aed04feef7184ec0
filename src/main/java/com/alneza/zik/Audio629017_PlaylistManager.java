package com.alneza.zik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread. Status is persisted to
 * SharedPreferences so that other components can read it through the static getters without
 * holding this instance.
 */
public class Audio629017_PlaylistManager extends IntentService {

    public Audio629017_PlaylistManager() {
        // The name is used for the worker thread.
        super( "Audio629017_PlaylistManager" );
    }


    // Action values for the intents sent to and from PlaylistManager
    private static final String AC_PLAYLISTS_MANAGER_PREFIX = "com.alneza.zik.Audio629017.PlaylistManager.";
    private static final String AC_LOAD_PLAYLIST = AC_PLAYLISTS_MANAGER_PREFIX + "action.LOAD";
    private static final String AC_EXPAND_PLAYLIST = AC_PLAYLISTS_MANAGER_PREFIX + "action.EXPAND";
    private static final String AC_SAVE_PLAYLIST = AC_PLAYLISTS_MANAGER_PREFIX + "action.SAVE";
    private static final String AC_CANCEL = AC_PLAYLISTS_MANAGER_PREFIX + "action.CANCEL";

    // Action values for the broadcast Intents sent by PlaylistManager
    private static final String SH_PLAYLISTS_MANAGER_BROADCASTS_PREFIX = AC_PLAYLISTS_MANAGER_PREFIX + "broadcast.";
    private static final String SH_PLAYLIST_LOADED = SH_PLAYLISTS_MANAGER_BROADCASTS_PREFIX + "PLAYLIST_LOADED";
    private static final String SH_PLAYLIST_NOT_LOADED = SH_PLAYLISTS_MANAGER_BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String SH_PLAYLIST_EXPANDED = SH_PLAYLISTS_MANAGER_BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
    private static final String SH_PLAYLIST_SAVED = SH_PLAYLISTS_MANAGER_BROADCASTS_PREFIX + "PLAYLIST_SAVED";
    private static final String SH_ERROR = SH_PLAYLISTS_MANAGER_BROADCASTS_PREFIX + "ERROR";

    // Extras values for the intents sent to and from PlaylistManager
    private static final String EX_PLAYLIST_MANAGER_PREFIX = "com.alneza.zik.PlaylistManager.";
    private static final String EX_FILENAME = EX_PLAYLIST_MANAGER_PREFIX + "extra.FILENAME";
    private static final String EX_SAVE_AFTER_EXPANDING = EX_PLAYLIST_MANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EX_FILES_RES_ID = EX_PLAYLIST_MANAGER_PREFIX + "extra.FILES_RES_ID";
    private static final String EX_TITLES_RES_ID = EX_PLAYLIST_MANAGER_PREFIX + "extra.TITLES_RES_ID";
    private static final String EX_DESCRIPTIONS_RES_ID = EX_PLAYLIST_MANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EX_TRACK_TYPES_RES_ID = EX_PLAYLIST_MANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EX_MAX_AGE_MILLSECS = EX_PLAYLIST_MANAGER_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EX_STATUS = EX_PLAYLIST_MANAGER_PREFIX + "extra.STATUS";
    private static final String EX_PLAYLIST_ID = EX_PLAYLIST_MANAGER_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Preference keys share the action prefix.
     */
    private static final String KEY_PREFIX = AC_PLAYLISTS_MANAGER_PREFIX;
    private static final String PREFS_NAME = "com.alneza.zik.Audio629017.PlaylistManager";
    /**
     * Key under which the status enum's name() is stored in PREFS_NAME.
     */
    private static final String STATUS = "STATUS";      // Constant retrieve and save PlaylistManager status

    // Default maximum age of a loaded playlist: 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context any available Context
     * @param fileName the filename of the playlist in internal Storage
     * @return an Intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit component intent, so it is delivered to this service.
        Intent loadIntent = new Intent(AC_LOAD_PLAYLIST, null, context, Audio629017_PlaylistManager.class);
        loadIntent.putExtra(EX_FILENAME, fileName);
        // Any maxAgeMillisecs <= 0 skips the age check in loadPlaylist.
        loadIntent.putExtra(EX_MAX_AGE_MILLSECS, 0L);            // Always load this playlist even if stale
        return loadIntent;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //  Following code is for loading a playlist

    // Manages tasks of loading and saving playlist objects in internal Storage.
    private volatile Playlist.PlaylistStore loader;

    // Manages tasks of building playlist objects.
    private volatile Playlist.PlaylistBuilder expander;

    // Loads a playlist from a file.
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Returns null when the file is stale, missing or unreadable, or when the store reports
        // cancelled or failed. On cancel the status stays as the caller left it (LOADING); a
        // failure sets ERROR_LOADING.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            PlaylistStatus error;
            try {
                // Playlists are considered "stale" after a specified interval of time.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // If the Store has been cancelled or failed, just return null immediately.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // A save time in the future gives a negative age, which counts as stale unless
                    // maxAgeMillisecs <= 0. Example: saved 3,600,000 ms ago with the default
                    // 86,400,000 gives age 3,600,000, which is fresh.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

                        // Otherwise get the playlist from the new loader
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the PLAYLIST_LOADED broadcast is sent in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        // If the playlist is stale, mark it so and return null.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
                setStatus(error);

            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
                setStatus(error);
            }
        }
        return playlist;
    }

    // Reads the saved PlaylistManager status.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when no status was ever saved. A stored string that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    // The current Playlist, shared with other components.
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Saves the PlaylistManager status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Is the PlaylistManager expanding a playlist?
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any component in the app.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Is the PlaylistManager loading or expanding a playlist?
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus runningStatus = getStatus(contextWrapper);
        return runningStatus == PlaylistStatus.LOADING || runningStatus == PlaylistStatus.EXPANDING;
    }

    // Is the PlaylistManager saving or expanding a playlist?
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus runningStatus = getStatus(contextWrapper);
        return runningStatus == PlaylistStatus.SAVING || runningStatus == PlaylistStatus.EXPANDING;
    }

    // Local BroadcastManager to broadcast when we're done
    private LocalBroadcastManager broadcastManager;

    /**
     * Preps the service by getting the reference to the BroadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading or expansion gracefully.
     */
    @Override
    public void onDestroy() {

        // Don't stop saving cold. Wait for saving to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        // Same for a builder still pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Saves the current Playlist.
     *
     * @param fileName name of file to save into.
     */
    // Saves the current Playlist (passed in) to internal Storage
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty fileName falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving now targets this store.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // Status is set before the broadcast, so receivers that read getStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(fileName);
                return;

            // Any failure to save aborts saving
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // There was some problem with the parameter or with saving. Reject saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING as its status. fileName may be null here.
        sendErrorBroadcast(fileName, null);

    }

    // Save the PlaylistManager status
    private void setStatus(PlaylistStatus status) {
        // The field is set first because sendErrorBroadcast and the NOT_LOADED broadcast read it.
        this.status = status;
        saveStatus(STATUS, this.status);
    }

    // Sends a PLAYLIST_SAVED broadcast
    private void sendPlaylistSavedBroadcast(String fileName) {
        // Send a broadcast to let listeners know the playlist is saved
        Intent doneIntent = new Intent();
        doneIntent.setAction(SH_PLAYLIST_SAVED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EX_FILENAME, fileName);
        broadcastManager.sendBroadcast(doneIntent);
    }

    // Saves the PlaylistManager status to preferences so that other components can read it
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                prefsEditor.commit();
            }
        }
    }

    // Sends an ERROR broadcast
    private void sendErrorBroadcast(String fileName, String playlistId) {
        // Send a broadcast to let listeners know something went wrong
        Intent doneIntent = new Intent();
        doneIntent.setAction(SH_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, so setStatus must come before this call.
        doneIntent.putExtra(EX_STATUS, status.name());
        if (fileName != null) {
            doneIntent.putExtra(EX_FILENAME, fileName);
        }
        if (playlistId != null) {
            doneIntent.putExtra(EX_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Handles the Service's Intent later, after it has been received.
     *
     * @param intent a new Intent with a set action, categories, and extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            // For loading a playlist
            if (AC_LOAD_PLAYLIST.equals(action)) {
                // Persisted before work starts, so isLoadingOrExpanding is true during the read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EX_FILENAME);
                // A missing extra means a 24-hour limit. createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EX_MAX_AGE_MILLSECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // cancelled and the store state can be set from the main thread by
                    // onStartCommand while the load runs. The expander check uses whatever builder
                    // the last expand left in the field.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (playlist == null) {
                        // Let listeners know the playlist was not loaded
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(SH_PLAYLIST_NOT_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        doneIntent.putExtra(EX_STATUS, status.name());
                        doneIntent.putExtra(EX_FILENAME, fileName);
                        broadcastManager.sendBroadcast(doneIntent);

                    } else {
                        if (playlist != null) {
                            // Send a broadcast to let listeners know it is loaded
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(SH_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can call
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            doneIntent.putExtra(EX_FILENAME, fileName);
                            doneIntent.putExtra(EX_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                    }
                } else {
                    // No file name to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }

                // Done loading playlist

            // Otherwise for expanding the loaded or saved (fewer tracks) playlist
            } else if (AC_EXPAND_PLAYLIST.equals(action)) {
                // Persisted first, so isExpanding and the combined checks report true during the
                // build.
                setStatus(PlaylistStatus.EXPANDING);

                // Start from the currently loaded playlist
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {

                    // Whether cancelled or not, we need the original playlist ID
                    final String originalPlaylistId = originalPlaylist.id;

                    // Expand the playlist
                    final int filesResId = intent.getIntExtra(EX_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EX_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EX_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EX_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EX_FILENAME);
                    // A null fileName passes this test. Only an explicit empty string blocks
                    // saving.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EX_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylist.id);

                    // We'll need the local resource context if not cancelled
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
                            if (expander != null) {
                                // The four arrays are handed to addTracks in this same order.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's details into the builder, add the local resources, and expand it
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Did expanding or building the Playlist get cancelled?
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);

                    // We successfully expanded the playlist.
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService about the expansion
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify anyone listening that we have successfully expanded the playlist.
                        if (expandedPlaylist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(SH_PLAYLIST_EXPANDED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            doneIntent.putExtra(EX_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }

                        // Save this expanded playlist?
                        if (saveAfterExpanding) {

                            // savePlaylist() rejects a missing fileName
                            savePlaylist(expandedPlaylist, fileName);
                            return;
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                    }

                    // There is no current playlist to expand.
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

                // Done expanding the playlist.

            // Otherwise save the current loaded or expanded playlist
            } else if (AC_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, and sets ERROR_SAVING if there is no current
                // playlist or no fileName.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EX_FILENAME));

            // Otherwise cancel any current loading or expanding
            } else if (AC_CANCEL.equals(action)) {
                // Handle any actual cancellation in onStartCommand()
            }
        }
    }

    // Cancels the Service
    private volatile boolean cancelled;

    /**
     * Cancels the latest command gracefully.
     *
     * @param intent  the Intent after calling startService().
     * @param flags   flags.
     * @param startId id of the  command.
     * @return the value from the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel any current loading or expanding
        if (intent != null && AC_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service runs onDestroy, which cancels again. Intents still queued are
            // not handled.
            stopSelf();
        }
        // Queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
