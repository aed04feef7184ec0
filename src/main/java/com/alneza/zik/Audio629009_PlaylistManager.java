/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. LOAD reads a file through PlaylistStore,
 * checks its age and stores the result in the static currentPlaylist while broadcasting it. EXPAND
 * and SAVE both read currentPlaylist, so a load must succeed first. EXPAND fills a PlaylistBuilder
 * from string-array resources and can then save the result. Every status change is also persisted
 * to SharedPreferences, so the static is/get helpers work without a service instance.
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

public class Audio629009_PlaylistManager extends IntentService {

	/**
	 * Reused for both loading and saving and replaced on each call. It is volatile because
	 * onStartCommand and onDestroy read it on the main thread while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private static final String ACTION_PREFIX =
		"com.alneza.zik.Audio629009.PlaylistManager.action.";
	
	/**
	 *  Intent to load a playlist
	 */
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "LOAD";
	/**
	 *  Intent to save a playlist
	 */
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "SAVE";

	/**
	 *  Intent to expand a loaded playlist so it can be played
	 */
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PREFIX =
		"com.alneza.zik.Audio629009.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	/**
	 * Broadcast that a playlist could not be loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PREFIX =
		"com.alneza.zik.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Max age in msecs of a saved playlist before it counts as stale.
	 * Zero or less means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final long ONE_DAY_MILLISECS = 86400000L;
	
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread. The LOAD branch checks it after
	 * loading, and the EXPAND branch checks it before building.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * In-memory copy of the last status. Broadcasts read it for EXTRA_STATUS, while other
	 * components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance. It is written by both broadcast helpers and
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
    @Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	public Audio629009_PlaylistManager() {
		super("Audio629009_PlaylistManager");
	}
	
	public static String getPrefix() {
		return "com.alneza.zik.Audio629009.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629009_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A limit of 0 disables the age check, so the file is never reported STALE. An intent
		// without this extra would get the one-day default in onHandleIntent.
		final long maxAgeMillisecs = 0;	// Always read from file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}
	
	/**
	 * Counts EXPANDING as loading; isSaving counts it as saving too, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a running save is left to finish. Otherwise a store that is
		// still loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()) )
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Returns null whenever no usable playlist results; the status set here tells the caller why.
	 * Example: with a limit of 86400000 and a timestamp two days old, age is 172800000, which
	 * exceeds the limit, so the status becomes STALE. A timestamp in the future gives a negative
	 * age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured from when loading started.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {	// cancelling?
					long age = timeNow - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander may still be left over from an earlier EXPAND handled by this
					// instance.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							// The status name lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							Intent intent1 = new Intent();							
							intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent1.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							intent1.putExtra(EXTRA_STATUS, status.name());
							intent1.putExtra(EXTRA_FILENAME, filename);
			                broadcastManager.sendBroadcast(intent1);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copies the static once, so every later step uses the same record even if
				// setCurrentPlaylist replaces it meanwhile.
				Playlist currentPlaylistRecord = currentPlaylist;
				if (currentPlaylistRecord != null) {
					final String playlistId = currentPlaylistRecord.id;
					// Each ID must name a string-array resource. The four arrays are passed to
					// addTracks in this order.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here. A null filename leaves the flag as
					// sent, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						"".equals(filename) ?
							false : intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked only before building. A cancel that arrives during the build is
					// caught afterwards through expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistRecord.id);
					}
					else if (currentPlaylistRecord != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(
									currentPlaylistRecord.id, 
									currentPlaylistRecord.folder);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypeStrings = r.getStringArray(trackTypesResId);
								// convey metadata to expander from currentPlaylistRecord
								expander.description = currentPlaylistRecord.description;
								expander.author = currentPlaylistRecord.author;
								playlist = expander
									.addTracks(
										files,
										titles,
										descriptions,
										trackTypeStrings)
									.build();
							}
						}
					}

					// A builder whose cancel() was called from onStartCommand or onDestroy reports
					// cancelled here, even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist. The broadcast below then
							// replaces currentPlaylist with it.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// No current playlist means there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment. If it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Checks its arguments first and broadcasts an error without touching any file if one is
	 * missing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that cancel handling can reach it. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
		// effect while the worker is still busy. stopSelf leads to onDestroy, which also cancels
		// the loader and the expander.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is queued for onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field and the preferences together, so broadcasts and getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN until a status has been stored. Stored values come only from saveStatus as
	 * enum names, so valueOf can parse them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.alneza.zik.Audio629009.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Sets currentPlaylist before sending, so receivers that call getCurrentPlaylist see the new
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(
		Playlist playlist,
		String filename
	) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Replaces currentPlaylist before sending, in the same way as the loaded broadcast.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		if (playlist != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the status field, so the caller must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
	 * Lets other components replace the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	/**
	 * Uses commit, which writes synchronously on the calling thread, so the stored status is in
	 * place before the next broadcast.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			"com.alneza.zik.Audio629009.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
