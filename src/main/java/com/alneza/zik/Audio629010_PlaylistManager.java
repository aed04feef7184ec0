/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * to the rest of the app through local broadcasts. Each job moves a persisted status through
 * stages such as LOADING, EXPANDING or SAVING to a final state, so static helpers can read
 * progress from SharedPreferences without holding the service. The static currentPlaylist is the
 * shared result: a successful load fills it, an expand job reads it and replaces it with the
 * expanded list, and a save job writes it to disk. Cancellation arrives through onStartCommand on
 * the main thread and is seen by the worker thread through volatile fields.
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

public class Audio629010_PlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
     * before the intent is queued.
     */
    public static final String LOAD_PLAYLIST_ACTION = "com.alneza.zik.Audio629010.PlaylistManager.action.LOAD";
    public static final String EXPAND_PLAYLIST_ACTION = "com.alneza.zik.Audio629010.PlaylistManager.action.EXPAND";
    public static final String SAVE_PLAYLIST_ACTION = "com.alneza.zik.Audio629010.PlaylistManager.action.SAVE";
    public static final String CANCEL_PLAYLIST_ACTION = "com.alneza.zik.Audio629010.PlaylistManager.action.CANCEL";

    /**
     * Extra keys; FILENAME_EXTRA is used both for the file a job reads or writes and for the file
     * named in result broadcasts.
     */
    public static final String FILENAME_EXTRA = "com.alneza.zik.PlaylistManager.extra.FILENAME";
    public static final String STATUS_EXTRA = "com.alneza.zik.PlaylistManager.extra.STATUS";
    public static final String MAX_AGE_MILLISECS_ID_EXTRA = "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID_EXTRA = "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILES_RES_ID_EXTRA = "com.alneza.zik.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Result actions sent only through LocalBroadcastManager, so only receivers registered in this
     * app get them.
     */
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED_BROADCAST = "com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.alneza.zik.Audio629010.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the SharedPreferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.alneza.zik.Audio629010.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every instance of the service and by the static accessors; it outlives the
     * service, so a later expand or save job can use a playlist from an earlier load.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it to fill
     * STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread; nothing clears it,
     * so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio629010_PlaylistManager() {
        super("Audio629010_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as accepting a file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String spot) {
        Intent i = new Intent(Audio629010_PlaylistManager.LOAD_PLAYLIST_ACTION, null, context, Audio629010_PlaylistManager.class);
        i.putExtra(Audio629010_PlaylistManager.FILENAME_EXTRA, spot);
        i.putExtra(Audio629010_PlaylistManager.MAX_AGE_MILLISECS_ID_EXTRA, 0L);
        return i;
    }

    /**
     * Returns the playlist only when the stored file is fresh; in every other case it returns null
     * and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING) for
     * the caller to broadcast.
     */
    private Playlist loadPlaylist(String spot, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile == null) {
            return null;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            playlistFile.load(this, spot);
            // A cancelled or failed read records its reason in status before returning.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // The time is taken before load, so a slow read does not make the file look older than
            // it is.
            long ageInMillis = currentTimeMillis - playlistFile.timestamp;
            // A non-positive maxAge disables the check; otherwise the age must fall in 0..maxAge.
            // For example, with maxAge 86400000 a file saved 1000 ms ago is FRESH, while a
            // timestamp in the future gives a negative age and is STALE.
            if (maxAge <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAge)) {
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers outside the service can check progress; it returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audio629010_PlaylistManager.PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio629010_PlaylistManager.STATUS_KEY)) {
                String playlistStatusName = prefs.getString(Audio629010_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
            }
        }
        return playlistStatus;
    }

    public static String getKeyPrefix() {
        return "com.alneza.zik.Audio629010.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio629010_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status != null) {
            if (status == PlaylistStatus.EXPANDING) {
                expanding = true;
            }
        }
        return expanding;
    }

    /**
     * True while a job that will replace or produce currentPlaylist is still running, so a caller
     * can wait before reading it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean waiting = false;

        PlaylistStatus status = Audio629010_PlaylistManager.readStatus(context);
        if (status != null) {
            if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
                waiting = true;
            }
        }
        return waiting;
    }

    /**
     * True while a job that will write or change the saved file is still running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean waiting = false;

        PlaylistStatus status = Audio629010_PlaylistManager.readStatus(context);
        if (status != null) {
            if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
                waiting = true;
            }
        }
        return waiting;
    }

    /**
     * Writes the playlist to the given file and always ends in SAVED, with a saved broadcast, or
     * in ERROR_SAVING, with an error broadcast; a null playlist or an empty name fails at once.
     */
    private void savePlaylist(Playlist playlist, String spot) {
        if (playlist == null || spot == null || "".equals(spot)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(spot, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistStore(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, spot);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(spot);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(spot, null);
    }

    /**
     * Every change goes to both the field and SharedPreferences, so the static status helpers and
     * broadcastError agree with the worker.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(Audio629010_PlaylistManager.STATUS_KEY, status);
    }

    private void broadcastSaved(String spot) {
        Intent broadcasting = new Intent();
        broadcasting.setAction(Audio629010_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        broadcasting.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasting.putExtra(Audio629010_PlaylistManager.FILENAME_EXTRA, spot);
        broadcastManager.sendBroadcast(broadcasting);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the job goes on to its next
     * step.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must run before this call for receivers to see
     * the failing stage.
     */
    private void broadcastError(String spot, String playlistId) {
        Intent broadcasting = new Intent();
        broadcasting.setAction(Audio629010_PlaylistManager.ERROR_BROADCAST);
        broadcasting.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasting.putExtra(Audio629010_PlaylistManager.STATUS_EXTRA, status.name());
        if (spot != null) {
            broadcasting.putExtra(Audio629010_PlaylistManager.FILENAME_EXTRA, spot);
        }
        if (playlistId != null) {
            broadcasting.putExtra(Audio629010_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcasting);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is torn down, but leaves a store
        // alone while status is SAVING so an ongoing save can finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        // A builder that is still pending or running is cancelled; one that has already finished
        // is left as it is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs these jobs one at a time on a single worker thread, so only one load,
        // expand or save runs at once.
        if (intent != null) {
            final String actionId = intent.getAction();
            Playlist playlist;
            if (Audio629010_PlaylistManager.LOAD_PLAYLIST_ACTION.equals(actionId)) {
                setStatus(PlaylistStatus.LOADING);
                String spot = intent.getStringExtra(Audio629010_PlaylistManager.FILENAME_EXTRA);
                // When the extra is absent the max age defaults to 86400000 ms, one day;
                // createLoadIntent always sets it to 0.
                long maxAge = intent.getLongExtra(Audio629010_PlaylistManager.MAX_AGE_MILLISECS_ID_EXTRA, 86400000L);
                if (spot == null || "".equals(spot)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(spot, null);
                    return;
                }

                playlist = loadPlaylist(spot, maxAge);
                // Checked after the load returns, so a cancel that arrived mid-load turns even a
                // loaded playlist into CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(spot, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcasting = new Intent();
                        broadcasting.setAction(Audio629010_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                        broadcasting.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcasting.putExtra(Audio629010_PlaylistManager.FILENAME_EXTRA, spot);
                        broadcasting.putExtra(Audio629010_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcasting);
                    }
                    return;
                }
                // Reached when the file was stale, missing or unreadable; STATUS_EXTRA tells
                // receivers which of these it was.
                Intent broadcasting = new Intent();
                broadcasting.setAction(Audio629010_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
                broadcasting.addCategory(Intent.CATEGORY_DEFAULT);
                broadcasting.putExtra(Audio629010_PlaylistManager.STATUS_EXTRA, status.name());
                broadcasting.putExtra(Audio629010_PlaylistManager.FILENAME_EXTRA, spot);
                broadcastManager.sendBroadcast(broadcasting);
                return;
            } else if (Audio629010_PlaylistManager.EXPAND_PLAYLIST_ACTION.equals(actionId)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                Playlist currentPlaylist = Audio629010_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;
                    // Each of the four extras must name a string array resource; they default to 0
                    // when absent.
                    int filesId = intent.getIntExtra(Audio629010_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    int titlesId = intent.getIntExtra(Audio629010_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    int descriptionsId = intent.getIntExtra(Audio629010_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int typesId = intent.getIntExtra(Audio629010_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                    String saveSpot = intent.getStringExtra(Audio629010_PlaylistManager.FILENAME_EXTRA);
                    boolean save = false;
                    // A missing name (null) still passes this test, so save may be set;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(saveSpot)) {
                        save = intent.getBooleanExtra(Audio629010_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                // The four arrays are passed together to addTracks, which receives
                                // one entry per track from each array.
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(typesId);

                                // Metadata is copied so the expanded playlist keeps the original
                                // author, description and artwork.
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.artworkUrl = currentPlaylist.artworkUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that reached the builder during addTracks or build wins over a
                    // built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    // Also reached when the service has no Resources, because then no builder is
                    // made and playlist stays null.
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    setStatus(PlaylistStatus.EXPANDED);
                    // The callback receives the expanded playlist, and the static is replaced
                    // only after this call.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcasting = new Intent();
                        broadcasting.setAction(Audio629010_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
                        broadcasting.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio629010_PlaylistManager.currentPlaylist = playlist;
                        broadcasting.putExtra(Audio629010_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcasting);
                    }
                    // Saving runs in this same job after the expanded broadcast, so receivers see
                    // EXPANDED before the status moves to SAVING.
                    if (save) {
                        savePlaylist(playlist, saveSpot);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (Audio629010_PlaylistManager.SAVE_PLAYLIST_ACTION.equals(actionId)) {
                // savePlaylist overwrites this with ERROR_SAVING when there is no current playlist
                // or no file name.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio629010_PlaylistManager.FILENAME_EXTRA);
                savePlaylist(Audio629010_PlaylistManager.currentPlaylist, filename);
                return;
            } else if (Audio629010_PlaylistManager.CANCEL_PLAYLIST_ACTION.equals(actionId)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent is delivered, so a cancel can reach a job that
     * is already running on the worker thread instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio629010_PlaylistManager.CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still queued for onHandleIntent, including a cancel, which finds no work
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
