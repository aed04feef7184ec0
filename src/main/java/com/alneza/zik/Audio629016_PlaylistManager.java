/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each selected by an action string built from PREFIX. Every request first records a status
 * through setStatus, which keeps it in a volatile field and also writes its name to private
 * SharedPreferences under STATUS_KEY, so the static is…Expanding checks can read progress from any
 * context. Loading fills the shared static currentPlaylist, expanding rebuilds it from
 * string-array resources, and saving writes it to a file. Each outcome is reported as a
 * LocalBroadcastManager intent. A CANCEL intent is caught in onStartCommand on the main thread,
 * which marks the live store and builder cancelled before the intent is queued.
 */
package com.alneza.zik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio629016_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. Load and expand replace it on success, save
     * and expand read it, and other code can set it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. sendErrorBroadcast copies this value into EXTRA_STATUS, so callers set the
     * status before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save. The main thread reads it in onStartCommand and onDestroy to
     * mark a running store cancelled.
     */
    private volatile Playlist.PlaylistStore loader;

    /**
     * Holds the builder of the current expansion so a cancel arriving from the main thread can
     * reach it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true in this class, so once set, every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate. Every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Audio629016_PlaylistManager() {
        super("Audio629016_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. It passes a max age of 0, which
     * makes the maxAge > 0 test in loadPlaylist skip the staleness check. If the extra were
     * absent, onHandleIntent would apply a one-day default instead.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD,null,context,Audio629016_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME,fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return loadIntent;
    }

    /**
     * Returns null when the store is cancelled or failed, when the file is stale, when it is not
     * found, or on an I/O error. All but the cancelled case set a status here.
     */
    private Playlist loadPlaylist(String fileName,long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        PlaylistStatus loadStatus;
        if (loader!=null) {
            try {
                // The current time is read before the load, so age is measured from the start of
                // the request. A timestamp later than that gives a negative age, which is treated
                // as stale whenever a max age applies.
                long now = System.currentTimeMillis();
                loader.load(this,fileName);
                // A failed store sets ERROR_LOADING here. A cancelled store returns null without
                // changing the status, and onHandleIntent detects that case through
                // loader.isCancelled().
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                long age = now - loader.timestamp;
                // Example: maxAge is 86,400,000 ms (one day) and the file was stamped 90,000,000
                // ms before now. Age is then 90,000,000, which exceeds maxAge, so the result is
                // STALE and null.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.toPlaylist(this);
                // FRESH is recorded before AudioService is told about the playlist, so status
                // readers already see the new state when it reacts.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                loadStatus = PlaylistStatus.NOT_FOUND;
                setStatus(loadStatus);
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Because Enum.valueOf is used, a stored
     * name that is not a PlaylistStatus constant would throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(NAME,MODE_PRIVATE);
        if (prefs!=null && prefs.contains(STATUS_KEY)) {
            String name = prefs.getString(STATUS_KEY,status.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that the next expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist,String fileName) {
        PlaylistStatus saveStatus;
        // A null playlist, or a null or empty file name, skips the write and falls through to the
        // ERROR_SAVING branch below.
        if (playlist!=null && fileName!=null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The store wraps the playlist and is kept in the field. Note that onDestroy does not
            // cancel it while the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader==null) return;
            try {
                loader.save(this,fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(fileName);
                // Success returns here, so only a rejected input or an IOException reaches the
                // error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        saveStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(saveStatus);
        sendErrorBroadcast(fileName,null);
    }

    /**
     * The in-memory field and the stored preference are updated together. commit() writes
     * synchronously, which is acceptable here because this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_KEY,newStatus);
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_FILENAME,fileName);
        broadcaster.sendBroadcast(doneIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Extras for the file name and playlist id are added only when they are non-null. Receivers
     * therefore have to tolerate either one being missing.
     */
    private void sendErrorBroadcast(String fileName,String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS,status.name());
        if (fileName!=null) errorIntent.putExtra(EXTRA_FILENAME,fileName);
        if (playlistId!=null) errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than any service instance, so it works without a running
     * service. The value persists until the next setStatus and can describe a request that ended
     * long ago.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is marked cancelled only when the status is not SAVING, so destroying the
        // service never flags a save in progress. A pending or running builder is cancelled in
        // every case.
        if (status!=PlaylistStatus.SAVING) {
            if (loader!=null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
            }
        }
        if (expander!=null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                PlaylistStatus loadStatus;
                // LOADING is stored before any work begins, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day. loadIntent passes 0, which
                // disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName!=null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName,maxAge);
                    // Cancellation is checked before success, so a playlist that finished loading
                    // is still discarded if a cancel arrived meanwhile.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        loadStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(loadStatus);
                        sendErrorBroadcast(fileName,null);
                        return;
                    }
                    if (playlist!=null) {
                        if (playlist!=null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one. The FRESH status set in
                            // loadPlaylist is kept.
                            currentPlaylist = playlist;
                            String playlistId = playlist.id;
                            doneIntent.putExtra(EXTRA_FILENAME,fileName);
                            doneIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
                            broadcaster.sendBroadcast(doneIntent);
                        }
                        return;
                    }
                } else {
                    loadStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(loadStatus);
                    sendErrorBroadcast(fileName,null);
                    return;
                }
                // Reached only when loadPlaylist returned null without cancellation. EXTRA_STATUS
                // then carries the STALE, NOT_FOUND or ERROR_LOADING value that loadPlaylist
                // stored.
                Intent errorIntent = new Intent();
                errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra(EXTRA_STATUS, status.name());
                errorIntent.putExtra(EXTRA_FILENAME,fileName);
                broadcaster.sendBroadcast(errorIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                Playlist updatedPlaylist = null;
                if (basePlaylist!=null) {
                    final String playlistId = basePlaylist.id;
                    // All four array resource ids must be supplied by the caller. Each one is
                    // passed straight to Resources.getStringArray.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is scheduled only when the flag is true and the name is not the empty
                    // string. A null name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean bSaveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel flag raised before expansion skips building entirely.
                    if (cancelled) {
                        PlaylistStatus expandStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(expandStatus);
                        sendErrorBroadcast(null,basePlaylist.id);
                    } else if (basePlaylist!=null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building so that
                            // onStartCommand or onDestroy can cancel it while addTracks or build
                            // is still running.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id,basePlaylist.folder);
                            if (expander!=null) {
                                String[] fileNames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypeNames = resources.getStringArray(typesId);
                                Playlist.PlaylistBuilder builder = expander;
                                // The builder is created with only the id and folder, so author,
                                // description and artwork are copied over from the base playlist.
                                builder.author = basePlaylist.author;
                                builder.description = basePlaylist.description;
                                builder.artworkUrl = basePlaylist.artworkUrl;
                                updatedPlaylist = builder.addTracks(fileNames,titles,descriptions,trackTypeNames).build();
                            }
                        }
                    }
                    // Checked after building, so a playlist built despite a cancel is discarded
                    // rather than published.
                    if (expander!=null && expander.isCancelled()) {
                        PlaylistStatus expandStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(expandStatus);
                        sendErrorBroadcast(null,playlistId);
                        return;
                    }
                    if (updatedPlaylist != null) {
                        PlaylistStatus expandStatus = PlaylistStatus.EXPANDED;
                        // The status becomes EXPANDED and AudioService is notified before
                        // currentPlaylist is replaced and the broadcast goes out.
                        setStatus(expandStatus);
                        AudioService.onPlaylistExpanded(updatedPlaylist);
                        if (updatedPlaylist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = updatedPlaylist;
                            doneIntent.putExtra(EXTRA_PLAYLIST_ID,updatedPlaylist.id);
                            broadcaster.sendBroadcast(doneIntent);
                        }
                        // An optional save follows, which moves the status on to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        if (bSaveAfterExpanding) {
                            savePlaylist(updatedPlaylist,fileName);
                        }
                    } else {
                        PlaylistStatus expandStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(expandStatus);
                        sendErrorBroadcast(null,playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a file name nor an id.
                    PlaylistStatus expandStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(expandStatus);
                    sendErrorBroadcast(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds right now. savePlaylist sets SAVING again
                // and turns a null playlist or name into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is busy on the worker thread. That is
     * why a cancel is acted on here and not when the intent is dequeued. The intent is still
     * passed to super, so it is also queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation of a
                // running store or builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    static final String PREFIX = "com.alneza.zik.Audio629016.PlaylistManager.";

    static final String ACTION_LOAD = PREFIX + "action.LOAD";

    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    static final String ACTION_SAVE = PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.alneza.zik.PlaylistManager.extra.FILENAME";

    static final String EXTRA_PLAYLIST_ID = "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = "com.alneza.zik.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = "com.alneza.zik.PlaylistManager.extra.STATUS";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String NAME = "com.alneza.zik.Audio629016.PlaylistManager";

    static final String STATUS_KEY = "STATUS";

}
