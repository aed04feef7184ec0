/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome as a broadcast local to the app's process. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read it from any context without the service instance. A loaded or expanded playlist is
 * published in the static loadedPlaylist, which EXPAND builds on and SAVE writes out, so those two
 * actions need a playlist loaded or set first. A CANCEL intent is acted on in onStartCommand on
 * the main thread: it marks the current store and builder cancelled and stops the service, and the
 * worker checks those flags once its load or build returns.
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

public class Audio629013_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the action strings and the SharedPreferences file name; the extra keys use
     * their own fixed prefix instead.
     */
    private static final String APP_PREFIX = "com.alneza.zik.Audio629013.";

    /**
     * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it on
     * success and SAVE reads it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent writes it on the
     * worker thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store for a save as well as a load, so CANCEL and onDestroy can mark whichever one
     * is running.
     */
    private volatile Playlist.PlaylistStore loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only from onStartCommand on the main thread; the worker reads it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    public Audio629013_PlaylistManager() {
        super("Audio629013_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, overriding the 24-hour default
     * that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD", null, context, Audio629013_PlaylistManager.class);
        intent.putExtra(
                "com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, or when the file is stale, missing or
     * unreadable. The status records which, except for a cancelled read, which leaves the status
     * as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The clock is read before the load, so age is measured from when the read started.
        // Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms before now,
        // age exceeds the limit and the result is STALE. A negative age, from a timestamp later
        // than now, also counts as STALE.
        long now;
        long age;
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistStore();
        if (loadTask == null) {
            return playlist;
        }
        try {
            now = System.currentTimeMillis();
            loadTask.load(this, filename);
            if (loadTask.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A failed read has already set ERROR_LOADING just above; a cancelled read returns
            // without touching the status, so the caller can set CANCELLED_LOADING.
            if (loadTask.isCancelled() || loadTask.hasFailed()) {
                return null;
            }
            age = now - loadTask.timestamp;
            if (maxAgeMillisecs > 0
            && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is told about the playlist here, before onHandleIntent publishes it to
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            playlist = loadTask.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * For example, the load action becomes
     * "com.alneza.zik.Audio629013.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return APP_PREFIX + "PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller's next step or
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        preferences = getSharedPreferences(APP_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers set the status before calling.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.alneza.zik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An empty or null filename, or no playlist, is reported as ERROR_SAVING without touching the
     * store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
        || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return ;
        }

        setStatus(PlaylistStatus.SAVING);

        // The store is assigned to loadTask so CANCEL can reach it. onDestroy, however, leaves it
        // alone while the status is SAVING.
        loadTask = new Playlist.PlaylistStore(playlist);
        if (loadTask == null) {
            return ;
        }
        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Receivers get PLAYLIST_SAVED only after the status has moved to SAVED.
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        SharedPreferences preferences;

        status = PlaylistStatus.UNKNOWN;

        preferences = contextWrapper.getSharedPreferences(APP_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written by any instance
     * of this service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try to cancel the running task.
        if (status != PlaylistStatus.SAVING
        && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
            // Marks the store cancelled by setting its state directly; the running load sees it
            // through isCancelled once it returns.
            loadTask.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action;
        final String filename;
        final long maxAgeMillisecs;
        Resources resources;
        final String[] files, titles, descriptions, trackTypes;
        final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        final String offlineName;
        final boolean saveAfterOffline;
        Intent broadcastIntent;
        Playlist playlist;
        Playlist sourcePlaylist;
        String playlistId;

        // IntentService may pass null when the service is restarted after its process has gone
        // away.
        if (intent == null) {
            return;
        }

        action = intent.getAction();

        if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // When the extra is absent, staleness is checked against 24 hours, that is 86,400,000
            // ms.
            maxAgeMillisecs = intent.getLongExtra(
                    "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000); // default - 24 hours

            filename = intent.getStringExtra(
                    "com.alneza.zik.PlaylistManager.extra.FILENAME");
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return ;
            }

            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over any status that loadPlaylist set. A cancelled expandTask left
            // from an earlier EXPAND intent on this instance also counts.
            if (cancelled
            || (loadTask != null && loadTask.isCancelled())
            || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return ;
            }

            // STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.alneza.zik.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra(
                        "com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return ;
            }

            if (playlist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so receivers that call getLoadedPlaylist on
                // PLAYLIST_LOADED see the new playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(
                        "com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra(
                        "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return ;
        } else if (("" + getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works from whatever playlist was last loaded, expanded or set; with none
            // there is nothing to expand.
            sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return ;
            }
            playlistId = sourcePlaylist.id;

            // An absent extra yields 0, so each caller must pass the id of a string-array resource
            // for the lookups below.
            filesResId = intent.getIntExtra(
                    "com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra(
                    "com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra(
                    "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra(
                    "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            offlineName = intent.getStringExtra(
                    "com.alneza.zik.PlaylistManager.extra.FILENAME");
            // Saving follows only when the flag is true and the filename is not empty. A null
            // filename passes this test, and savePlaylist then records ERROR_SAVING.
            saveAfterOffline = !"".equals(offlineName)
                    && intent.getBooleanExtra(
                            "com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

            playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, sourcePlaylist.id);
            } else if (sourcePlaylist != null) {
                resources = getResources();
                if (resources != null) {
                    // The builder keeps the source id and folder, and the lines below copy
                    // description, artwork, category and author. Only the track lists come from
                    // the intent's resource arrays.
                    expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                    if (expandTask != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        expandTask.description = sourcePlaylist.description;
                        expandTask.artworkUrl = sourcePlaylist.artworkUrl;
                        expandTask.category = sourcePlaylist.category;
                        expandTask.author = sourcePlaylist.author;

                        playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during the build is reported as CANCELLED_EXPANDING even if
            // build() returned a playlist.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return ;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Receives the expanded playlist, which is also published through
                // loadedPlaylist just below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(
                            "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save moves the status on from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING, after PLAYLIST_EXPANDED has already gone out.
                if (saveAfterOffline) {
                    savePlaylist(playlist, offlineName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
            return ;
        } else if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand.
            return ;
        } else if (("" + getActionPrefix() + "action.SAVE").equals(action)) {
            // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when loadedPlaylist
            // or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist,
                    intent.getStringExtra(
                            "com.alneza.zik.PlaylistManager.extra.FILENAME"));
            return ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action;

            action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach a task the
            // worker is still running. The intent is still passed on to super and later reaches
            // onHandleIntent, which ignores it.
            if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf() with no id stops the service whatever intents are still queued, which
                // also leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
