/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which writes
 * the status both to a field and to SharedPreferences, so the static is* helpers can read it from
 * any component. A load keeps the result in the static currentPlaylist, and an expand can only run
 * once that field is set: it builds a new playlist from the current one plus four string-array
 * resources and may then save it. A cancel intent is handled in onStartCommand on the main thread,
 * so it can flag the loader and builder while they are working on the worker thread.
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

public class Audio629007_PlaylistManager extends IntentService {

	/**
	 * Acted on in onStartCommand rather than onHandleIntent, so it can take effect while an
	 * earlier request is still running.
	 */
	public static final String ACTION_CANCEL = "com.alneza.zik.Audio629007.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.alneza.zik.Audio629007.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.alneza.zik.Audio629007.PlaylistManager.action.SAVE";

	/**
	 * Needs a current playlist from an earlier successful load or from setCurrentPlaylist;
	 * otherwise it ends with ERROR_EXPANDING.
	 */
	public static final String ACTION_EXPAND = "com.alneza.zik.Audio629007.PlaylistManager.action.EXPAND";

	/**
	 * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID of the playlist that was just made current.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_FILENAME and EXTRA_STATUS, which is whatever loadPlaylist set, such as STALE
	 * or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when
	 * non-null.
	 */
	public static final String BROADCAST_ERROR = "com.alneza.zik.Audio629007.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.alneza.zik.PlaylistManager.extra.FILENAME";

	/**
	 * The four *_RES_ID extras are read with a default of 0, each is passed to
	 * Resources.getStringArray, and the four arrays go together into addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.alneza.zik.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Read only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less skips the age check; a load intent without this extra uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.alneza.zik.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The preferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PREFS_NAME = "com.alneza.zik.Audio629007.PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Static, so it outlives each service instance; it is written only through setCurrentPlaylist
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Replaced by every load and save, so a cancel marks the store of the operation in progress.
     */
    private volatile Playlist.PlaylistStore loader;
    
    private volatile Playlist.PlaylistBuilder expander;
    
	public Audio629007_PlaylistManager() {
		super("Audio629007_PlaylistManager");
	}

	/**
	 * Indicate that expanding status is present.
	 */
	static final boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicate that loading or expanding status is present.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// Reads the persisted value, so the result holds even when no service instance is running.
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				 status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicate that saving or expanding status is present.
	 */
	static final boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts here because an expand can end in a save.
		return (status == PlaylistStatus.SAVING ||
				 status == PlaylistStatus.EXPANDING);
	}

	public static String getPackagePrefix() {
		return "com.alneza.zik.Audio629007.PlaylistManager.";
	}

	/**
	 * Creates an intent to load a list of tracks into the playlist.
	 */
	static final Intent createLoadIntent(Context ctx, String filename) {
		// An explicit intent aimed at this service, with no data URI.
		Intent i = new Intent(ACTION_LOAD, null, ctx,
							  Audio629007_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Force load of playlist.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// A fresh store for each call, so a cancel only affects this load.
		loader = new Playlist.PlaylistStore();

		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before the load. Example: with a one-day limit of 86400000 and a store
				// timestamp 90000000 ms earlier, the age is 90000000, so the status becomes STALE.
				// A negative age also counts as stale unless the limit is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled store sets no status here; onHandleIntent detects it through
				// loader.isCancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMilliseconds <= 0 ||
						(age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Non-null only on the fresh path.
		return playlist;
	}

	// Load the execution status of the PlaylistManager.
	static final PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 
															   0);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, 
												PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			ret = PlaylistStatus.valueOf(statusName);
		}

		return ret;
	}

	// Retrieve the current playlist.
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		// Must run first, since it starts the worker thread; broadcastManager is set here, before
		// any onHandleIntent uses it.
		super.onCreate();
		
		// Use the local broadcast manager for playlist events.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input still sends BROADCAST_ERROR, whose filename may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy leaves the store alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only if save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Set the execution status of the PlaylistManager.
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, and the persisted copy feeds the static
		// getStatus.
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	// Save a status string to shared preferences.
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
													   MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save status string.
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Stop loading if onDestroy() is called.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading.
		if (status != PlaylistStatus.SAVING && 
			loader != null &&
			(loader.isLoading() || loader.isSaving())) {
			// Skipped while the status is SAVING, so a save in progress is allowed to finish.
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		
		// Cancel expanding.
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		// Called after the cancel flags are set.
		super.onDestroy();
	}

	/**
	 * Broadcast the error message and status to listeners.
	 */
	private void broadcastError(String filename, String identifier) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the in-memory status, so callers call setStatus before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (identifier != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, identifier);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Process intent requests to load and save the playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Exit without doing an operation if there's no intent.
		if (intent == null) {
			// No status is written for a null intent.
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Indicate the playlist is loading.
			setStatus(PlaylistStatus.LOADING);

			// Load the playlist. 
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is missing, unlike createLoadIntent, which forces
			// 0.
			long maxAgeMilliseconds = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					MILLISECONDS_PER_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// This local shadows the static field; the static field changes only through
				// setCurrentPlaylist below.
				Playlist currentPlaylist = loadPlaylist(filename,
					maxAgeMilliseconds);
				
				// Broadcast the error message and status to listeners.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// Checked before the result, so if any cancel arrived, a loaded playlist is
					// neither made current nor broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (currentPlaylist != null) {
					// Broadcast intent with playlist id to current
					// listeners.
					if (currentPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Save current playlist.
						setCurrentPlaylist(currentPlaylist);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// Broadcast intent so listeners know the playlist is not 
					// loaded.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			// Indicate the playlist is expanding.
			setStatus(PlaylistStatus.EXPANDING);

			// An expand works only on a playlist that an earlier load or expand made current.
			Playlist currentPlaylist =
				getCurrentPlaylist();
			if (currentPlaylist == null) {
				// Nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept for the error broadcasts below.
			String playlistId = currentPlaylist.id;
			
			// Expand the playlist. 
			int filesId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean saveAfterExpanding = false;
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a missing filename still lets the flag be read;
			// savePlaylist then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
										   false);
			}

			Playlist expandedPlaylist = null;
			// Set by an earlier cancel intent to this instance.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
			} else {
				Resources res = getResources();
				if (res != null) {
					// The new playlist keeps the current playlist's id, folder and repeatMode.
					expander = new Playlist.PlaylistBuilder(
						currentPlaylist.id,
						currentPlaylist.folder);
					if (expander != null) {
						expander.repeatMode = currentPlaylist.repeatMode;

						String[] files = 
							res.getStringArray(filesId);
						String[] titles = 
							res.getStringArray(titlesId);
						String[] descriptions = 
							res.getStringArray(descriptionsId);
						String[] trackTypes =
							res.getStringArray(trackTypesId);
						// addTracks returns the builder, so build follows in the same expression.
						expandedPlaylist = expander.addTracks(files, titles,
										   descriptions, trackTypes).build();
					}
				}
			}

			// Checked after building, so a cancel during addTracks or build wins over a built
			// playlist.
			if (expander != null &&
				expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
	
				// Notify the AudioService that the playlist has been expanded.
				AudioService.onPlaylistExpanded(expandedPlaylist);
	
				// Broadcast intent with playlist id to current listeners.
				if (expandedPlaylist != null) {
					Intent expandIntent = 
						new Intent();
					expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save expanded playlist.
					setCurrentPlaylist(expandedPlaylist);
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, 
										  expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandIntent);
				}
				
				// Runs after the expand broadcast, so the status goes EXPANDED, then SAVING, then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Playlist hasn't expanded so broadcast the error status to
				// listeners.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Indicate the playlist is saving.
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist.
			Playlist currentPlaylist =
				getCurrentPlaylist();
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or a missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	/**
	 * Handle Intent cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId) {
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent may
		// still be busy on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel loading.
				if (loader != null) {
					// Writes the store's state directly; nothing here waits for the load to stop.
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				
				// Cancel expanding.
				if (expander != null) {
					expander.cancel();
				}

				// Stop the service.
				stopSelf();
			} 
		}
		// A cancel intent still goes to super, so it is queued and reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
