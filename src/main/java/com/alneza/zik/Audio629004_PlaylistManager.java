/*
 * Runs playlist loading, expansion and saving one request at a time on the service's worker
 * thread, choosing the work by the intent's action string (LOAD, EXPAND or SAVE). LOAD goes
 * through loadPlaylist, EXPAND through expand and then optionally savePlaylist, and each success
 * replaces the static currentPlaylist that callers read through getCurrentPlaylist. Every step
 * records its PlaylistStatus both in the volatile field and in SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can query progress from any context. Results
 * go out as local broadcasts, so onCreate must have set broadcastManager first. CANCEL is acted on
 * in onStartCommand on the main thread, where it flags the service and cancels whatever loader or
 * expander is in flight; onDestroy cancels them as well.
 */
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

public class Audio629004_PlaylistManager extends IntentService {
    /**
     * Static so it outlives one service instance and is shared with callers; SAVE and EXPAND read
     * it, and successful LOAD or EXPAND requests and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel in-flight work.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio629004_PlaylistManager() {
        super("Audio629004_PlaylistManager");
    }

    /**
     * Puts a max age of 0, and loadPlaylist only tests staleness when the max age is above 0, so
     * loads started this way never come back STALE.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.alneza.zik.Audio629004.PlaylistManager.action.LOAD", null, context,
                Audio629004_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or leaves the status unchanged for a cancelled load. The store
     * goes into the loader field so a CANCEL arriving mid-load can flip its state.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Read before load so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, so whatever the
                // caller set (LOADING) stays. A failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // loaded a playlist that hasn't been cancelled and has
                    // not experienced an io error
                    long playlistAge = now - loader.timestamp;
                    // check to see if plist is too old and, if so, don't use
                    // it.
                    if (maxAgeMilliSecs > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        // Example: with a max age of 86400000 and a stored timestamp 25 hours ago,
                        // the age is 90000000, which is larger, so the result is STALE and null. A
                        // timestamp in the future gives a negative age and is treated as stale
                        // too.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service is told before onHandleIntent sets currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads SharedPreferences rather than the field, so it works from any context and needs no
     * running service instance. It returns UNKNOWN when no status has been stored yet, and valueOf
     * depends on storeStatus having written an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus
                status =
                PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences("com.alneza.zik.Audio629004.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String stringStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(stringStatus);
            }
        }
        return status;
    }

    /**
     * Broadcast actions are this prefix plus a suffix, e.g.
     * "com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_SAVED". Receivers must
     * match the full string.
     */
    public static String getActionPrefix() {
        String prefix = "com.alneza.zik.Audio629004.PlaylistManager.";
        return prefix;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls to ERROR_SAVING plus
     * an error broadcast carrying that filename when it is non-null. A successful save returns
     * early after the PLAYLIST_SAVED broadcast, and an IOException falls through to the same error
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads the status field, so the setStatus call above must come first for
        // the broadcast to report ERROR_SAVING.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Saves the current status in SharedPreferences.
    private void storeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings =
                getSharedPreferences("com.alneza.zik.Audio629004.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // stored by name so it can be parsed back with valueOf
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns; doing this on the worker thread keeps the disk write off the
                // main thread.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present; the filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers all go through readStatus, so they report the last persisted status, not
        // the field of a live instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any onHandleIntent call, which every broadcast helper relies on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING, so shutting down does not mark an
        // in-progress save as cancelled; loads and other in-flight store states are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.alneza.zik.Audio629004.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the load starts so isLoadingOrExpanding returns true for its
                // whole duration.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.FILENAME");
                // One day in milliseconds, used only when the intent carries no max-age extra.
                final long MAX_AGE_DEFAULT = 86400000L;
                final long maxAge = intent.getLongExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_DEFAULT);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so a CANCEL seen through
                    // any of the three signals reports CANCELLED_LOADING even if a playlist was
                    // loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so a receiver calling
                            // getCurrentPlaylist already gets the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                                    filename);
                            loadedIntent.putExtra("com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.alneza.zik.PlaylistManager.extra.STATUS",
                                status.name());
                        notLoadedIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.alneza.zik.Audio629004.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field; the static is written back explicitly after
                // a successful expansion.
                Playlist currentPlaylist = Audio629004_PlaylistManager.currentPlaylist;
                String activePlaylistId = null;
                if (currentPlaylist != null) {
                    activePlaylistId = currentPlaylist.id;
                    // Each resource id extra defaults to 0, and expand passes them to
                    // getStringArray, so every one must name a string-array resource.
                    final int filesResID =
                            intent.getIntExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResID =
                            intent.getIntExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descrsResID =
                            intent.getIntExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypeResID =
                            intent.getIntExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String basePlaylistFilename =
                            intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.FILENAME");
                    // Example: a missing filename is null and "".equals(null) is false, so with
                    // the flag set this is true, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(basePlaylistFilename)
                                    && intent.getBooleanExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expand(filesResID, titlesResID, descrsResID,
                                trackTypeResID, currentPlaylist);
                    }
                    // Checked after expand returns, so a CANCEL that reached the builder during
                    // expansion wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, activePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as on the load path, so receivers
                            // read the expanded playlist.
                            Audio629004_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, basePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, activePlaylistId);
                    }
                } else {
                    // With no current playlist the id is still null, so the error broadcast
                    // carries only the STATUS extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, activePlaylistId);
                }
            } else if ("com.alneza.zik.Audio629004.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist also sets SAVING when its arguments pass, so this line matters for
                // the case where they do not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.FILENAME"));
            } else if ("com.alneza.zik.Audio629004.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null only when getResources gives null; otherwise the builder's result is returned.
     */
    private Playlist expand(int filesResID, int titlesResID, int descrsResID, int trackTypeResID,
                            Playlist currentPlaylist) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();
        if (res != null) {
            // It is kept in a field so onStartCommand and onDestroy can cancel it. The expanded
            // playlist keeps the current id and folder.
            expander =
                    new Playlist.PlaylistBuilder(
                            currentPlaylist.id,
                            currentPlaylist.folder);
            if (expander != null) {
                final String[] files = res.getStringArray(filesResID);
                final String[] titles = res.getStringArray(titlesResID);
                final String[] descrs = res.getStringArray(descrsResID);
                final String[] trackTypes = res.getStringArray(trackTypeResID);
                expander.author = currentPlaylist.author;
                expander.category = currentPlaylist.category;
                expander.description = currentPlaylist.description;
                expander.artworkUrl = currentPlaylist.artworkUrl;
                // The metadata is copied from the current playlist before the tracks are added and
                // the playlist is built.
                expandedPlaylist = expander.addTracks(files, titles, descrs, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.alneza.zik.Audio629004.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation of the loader
                // and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
