/*
 * Runs playlist load, expand and save requests as an IntentService: each LOAD, EXPAND or SAVE
 * intent is handled in turn on the worker thread by onHandleIntent. CANCEL is acted on at once in
 * onStartCommand on the main thread, which flags the service, the store and the builder. Progress
 * is kept in the status field and mirrored to private SharedPreferences, so the static readStatus
 * helpers can answer from any component. Outcomes go out as local broadcasts. The static
 * currentPlaylist links the steps: a load or setCurrentPlaylist must supply it before EXPAND or
 * SAVE can use it.
 */
package com.alneza.zik;

import static com.alneza.zik.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.alneza.zik.Playlist.PlaylistBuilder;
import com.alneza.zik.Playlist.PlaylistStore;
import com.alneza.zik.Playlist.PlaylistStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Handles intents for the loading, expanding, and saving of a playlist.
 */
public class Audio629018_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix(). The action strings below start with this prefix. The extra
     * keys use "com.alneza.zik.PlaylistManager.extra." instead, so they do not.
     */
    private static final String PREFIX = "com.alneza.zik.Audio629018.PlaylistManager.";
    private static final String PREFS_NAME = "com.alneza.zik.Audio629018.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.alneza.zik.Audio629018.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.alneza.zik.Audio629018.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.alneza.zik.Audio629018.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.alneza.zik.Audio629018.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.alneza.zik.Audio629018.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.alneza.zik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.alneza.zik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.alneza.zik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum data age for LOAD when the intent has no age extra: 24 × 60 × 60 × 1000 ms,
     * which is one day.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Written on the worker thread by updateStatus and read on the main thread in onDestroy, hence
     * volatile. broadcastError and the NOT_LOADED broadcast copy its name at send time.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * The most recent store used for loading or saving. It is kept so that onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread while the worker is using it.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with the static get and set
     * helpers. EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds a LOAD intent with a max age of 0. That turns off the staleness check in
     * loadPlaylist, so any readable file is accepted however old.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629018_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the data is stale, the file is missing, reading fails, or the loader
     * reports cancelled or failed. All but the cancelled case set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dataAgeMillis = nowMillis - loader.timestamp;  // milliseconds since data saved
                    // Staleness applies only when maxAgeMillis is positive, and a negative age (a
                    // timestamp later than now) also counts as stale. Example: with a max age of
                    // 86400000 and data saved 172800000 ms ago, stale is true, so the method
                    // returns null with status STALE.
                    boolean stale = (maxAgeMillis > 0L && (dataAgeMillis < 0L || dataAgeMillis > maxAgeMillis));
                    if (stale) {
                        updateStatus(STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        updateStatus(FRESH);
                        // AudioService gets the new playlist here, before onHandleIntent publishes
                        // it through currentPlaylist and the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(ERROR_LOADING);
                }
                // Returning here skips the error status below. A cancelled loader returns null
                // and leaves the status unchanged.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of the NOT_LOADED broadcast can tell the two apart.
                errorStatus = NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = ERROR_LOADING;
            }
            updateStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore and broadcasts SAVED. A null playlist, a
     * null or empty filename, or an IOException each end at ERROR_SAVING with an error broadcast,
     * and a null filename is left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(SAVING);
            // Replacing loader means a cancel that arrives during the save targets this store,
            // though onDestroy leaves it alone while status is SAVING.
            loader = new PlaylistStore(playlist);  // pass the new playlist to the save loader
            if (loader == null) return;
            try {
                loader.save(this, filename);
                updateStatus(SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    /**
     * Reads the last status any instance stored, or UNKNOWN if none was ever written. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusName = preferences.getString(KEY_STATUS, UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // to any broadcast that follows.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // obtain a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a store that is still loading or saving
        // is marked CANCELLED.
        if (status != SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel loading or expanding a playlist
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread right away,
            // whereas onHandleIntent would only see it after the current request finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service leads to onDestroy, which also cancels a builder that is
                // pending or running.
                stopSelf();
            }
        }
        // The intent is still passed on, so CANCEL is queued as well and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio629018_PlaylistManager() {
        // The worker thread takes this name.
        super("Audio629018_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /**
             * Loading
             * Reads the playlist from the file unless it is older than the maximum age.
             */
            if (ACTION_LOAD.equals(action)) {
                updateStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no age extra the default is one day. loadIntent always sends 0, which
                // disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // An empty or missing filename fails before any store is created. The error
                // broadcast carries ERROR_LOADING and, when it is not null, the filename.
                if (filename == null || "".equals(filename)) {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over any result. A cancelled loader returns null
                    // with the status still LOADING, and this check turns that into
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // notify the UI thread that a load operation has completed.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can fetch
                            // the playlist with getCurrentPlaylist. The intent itself carries only
                            // the filename and the playlist id.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // notify the UI thread that the playlist could not be loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());  // the load status
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }

                /**
                 * Expanding
                 * Adds the tracks from the given string array resources to the current playlist.
                 */
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(EXPANDING);
                String playlistId;
                // EXPAND works only on the playlist that an earlier LOAD, EXPAND or
                // setCurrentPlaylist left in currentPlaylist. Without one it ends with
                // ERROR_EXPANDING and an error broadcast carrying only the status.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    // The id is taken before any branch, so every error broadcast below names the
                    // playlist being expanded.
                    playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // When the save extra is set, a missing filename still yields true here, and
                    // savePlaylist then reports ERROR_SAVING. Only an empty string turns the save
                    // off.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            );

                    // do not expand a playlist if it's been cancelled
                    if (cancelled) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res == null) {
                            // can't expand a playlist without resources
                        } else {
                            // The builder starts from the old playlist's id and folder, and the
                            // lines below copy in its description, author and category.
                            expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                // The four arrays come from the resource ids in the intent. Each
                                // id defaults to 0 when its extra is absent.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames)
                                        .build();
                            }
                        }
                    }

                    // A cancel from the main thread during addTracks or build is checked before
                    // the result is used, so a cancelled expansion is not published or saved.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        updateStatus(EXPANDED);
                        // AudioService gets the expanded playlist first. currentPlaylist is
                        // replaced only after that, just before the broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // notify the UI thread that an expansion operation has completed.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers may see EXPANDED
                        // followed by SAVED or by an error for the same request.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or the builder produced no
                        // playlist.
                        updateStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }


                /**
                 * Saving
                 */
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(SAVING);
                // SAVE stores whatever currentPlaylist holds at this moment. If it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);


            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // notify the UI thread -- or any other listeners -- that the playlist was saved
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with the current status name, so callers update the status first. A null
     * filename or id is left out of the intent rather than put as a null extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Convenience methods for clients

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any component even
     * when no service instance exists. A status left by an instance that stopped mid-task is still
     * reported.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * Lets other components provide the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
