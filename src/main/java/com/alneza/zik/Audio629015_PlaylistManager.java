/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread
 * and reports each outcome twice: as a status saved to private SharedPreferences and as a local
 * broadcast. Cancel intents are caught in onStartCommand, which sets a flag and cancels the
 * current store or builder, while every other action is queued for onHandleIntent. A load reads a
 * PlaylistStore from a file, checks its age and keeps the result in the static currentPlaylist. An
 * expand builds a larger playlist on top of currentPlaylist from string-array resources and can
 * then save it, and a save writes currentPlaylist out. Other components read the saved status
 * through getStatus and the is* helpers.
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

/**
 * Audio629015_PlaylistManager is an IntentService used for loading, expanding, and saving
 * Playlist objects in the background.  Intents are broadcast back to the application to
 * report on the Playlist loading state.
 */
public class Audio629015_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, but the extras and the preference
	 * file use their own literal strings, so changing this prefix does not rename them.
	 */
	public static String getActionPrefix() {
		return "com.alneza.zik.Audio629015.PlaylistManager.";
	}

	// intent actions for sending commands to Audio629015_PlaylistManager
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	// intent actions for broadcasting status back to the UI
	private static final String BCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	private static final String BCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// intent extras for sending data with Audio629015_PlaylistManager commands and broadcasts
	private static final String EXTRA_STATUS =
			"com.alneza.zik.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME =
			"com.alneza.zik.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.alneza.zik.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The status is kept under SHAREDPREF_STATUS in this private preference file, stored as the
	 * enum constant's name().
	 */
	private static final String SHAREDPREF_PLAYLISTMANAGER =
			"com.alneza.zik.Audio629015.PlaylistManager";
	private static final String SHAREDPREF_STATUS = "STATUS";

	// for broadcasting status back to the UI
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to IntentService is used to name its worker thread.
	 */
	public Audio629015_PlaylistManager() {
		super("Audio629015_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service. It always sets a max age of 0, which turns off
	 * the staleness check in loadPlaylist and overrides the one-day default that onHandleIntent
	 * uses when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String txtFilename) {

		Intent intent =
				new Intent(
						ACTION_LOAD, null, context, Audio629015_PlaylistManager.class
				);

		// Intent Extras for loading

		intent.putExtra(EXTRA_FILENAME, txtFilename);

		// a max age of 0 lets any saved playlist file be reused
		long max_age_millisecs = 0L;
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, max_age_millisecs
		);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled or failed, the file is stale, missing or
	 * unreadable. Status is left as LOADING only in the cancelled case.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;

		// A new store is made for each load and put in the volatile field, so onStartCommand and
		// onDestroy can mark this load as cancelled from another thread.
		playlistStore = new Playlist.PlaylistStore();
		Playlist.PlaylistStore txtStore = playlistStore;

		if (txtStore != null) {

			try {

				// The time is taken before load() runs, so the age is measured from when the load
				// started.
				long now_millis = System.currentTimeMillis();

				playlistStore.load(
					this, filename
				);

				if ( ! playlistStore.isCancelled() &&
						! playlistStore.hasFailed() ) {  // if the load has not failed

					// For example, with a max age of 86,400,000 and a store timestamp 90,000,000
					// ms before now, the age is 90,000,000, which is over the limit, so the status
					// becomes STALE and null is returned. A negative age, meaning a timestamp in
					// the future, is also treated as stale.
					long txt_age_millisecs = (now_millis - playlistStore.timestamp);

					// if max_age_millisecs > 0 and the txt file is too old or dated in the future
					if ( max_age_millisecs > 0 && (
						txt_age_millisecs < 0 || txt_age_millisecs > max_age_millisecs
					) ) {
						// tell anyone listening that we didn't load
						setStatus(PlaylistStatus.STALE);
					} else {
						// get the playlist using the txt object
						playlist = playlistStore.toPlaylist(this);
						// tell anyone listening that we successfully loaded
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation and before it sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}

				} else if ( playlistStore.hasFailed() ) {
					// tell anyone listening that we had an error
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				// tell anyone listening that we didn't load
				setStatus(PlaylistStatus.NOT_FOUND);


			} catch (IOException e) {

				e.printStackTrace();

				// tell anyone listening that we had an error
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. A stored name that is not an enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus return_status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHAREDPREF_PLAYLISTMANAGER, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHAREDPREF_STATUS)) {
			String status_name = preferences.getString(SHAREDPREF_STATUS, PlaylistStatus.UNKNOWN.name());
			return_status = PlaylistStatus.valueOf(status_name);
		}
		return return_status;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
	 * can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	/**
	 * The field feeds the STATUS extra in broadcastError and the not-loaded broadcast, and the
	 * saved copy lets getStatus work from any context. Each call site sets the status before it
	 * broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHAREDPREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so once setStatus returns, a getStatus call already sees the
	 * new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHAREDPREF_PLAYLISTMANAGER, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preference_editor = preferences.edit();
			if (preference_editor != null) {
				preference_editor.putString(key, status.name());
				preference_editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so this must be called after
	 * setStatus. Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;

	// currently loaded playlist, used by the expand and save actions
	private static Playlist currentPlaylist;

	/**
	 * currentPlaylist is static, so it is shared by every instance of the service and lasts beyond
	 * any one service instance for as long as the process runs.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio629015_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast that carries the filename, which may be null. An
	 * IOException ends the same way. On success the method returns early with SAVED and a saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String savePlaylistTxtFilename) {

		if (playlist != null &&
				savePlaylistTxtFilename != null &&
				! "".equals(savePlaylistTxtFilename)) {
				setStatus(PlaylistStatus.SAVING);
				// The store wrapping the playlist is kept in the field, so a cancel or onDestroy
				// during the write can reach it.
				playlistStore = new Playlist.PlaylistStore(playlist);
				if (playlistStore == null) {
					return;
				}
				try {
					playlistStore.save(this, savePlaylistTxtFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(savePlaylistTxtFilename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistTxtFilename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set by the time any
		// broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While the status is SAVING, the store is not marked cancelled, so a save that is running
		// goes on. A running or pending builder is cancelled either way.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistStore != null ) {
				if ( playlistStore.isLoading() || playlistStore.isSaving() ) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if ( playlistExpander != null ) {
			if ( playlistExpander.isRunning() || playlistExpander.isPending() ) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so anyone polling sees the
				// request at once.
				setStatus(PlaylistStatus.LOADING);
				String loadStorePlaylistFilename =
						intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L
				);
				if (loadStorePlaylistFilename == null ||
						"".equals(loadStorePlaylistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadStorePlaylistFilename, null);
					return;
				}
				Playlist loadedPlaylist;
				loadedPlaylist = loadPlaylist(
						loadStorePlaylistFilename, maxAgeMillisecs
				);
				// Cancellation is checked after loadPlaylist and wins even when a playlist came
				// back, so currentPlaylist keeps its old value and only a CANCELLED_LOADING error
				// is sent.
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(loadStorePlaylistFilename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast goes out, so receivers that
						// call getCurrentPlaylist get the newly loaded playlist.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, loadStorePlaylistFilename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				// The STATUS extra here is STALE, NOT_FOUND or ERROR_LOADING.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, loadStorePlaylistFilename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			} else if (ACTION_EXPAND.equals(action)) {  // we got an intent to expand 
				// Expanding needs a playlist already put in currentPlaylist by a load or by
				// setCurrentPlaylist. Without one it ends at once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// get the current playlist
				Playlist playlistFile = currentPlaylist;
				if (playlistFile == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is taken before expanding, so error broadcasts still name the source
				// playlist.
				final String playlistId = playlistFile.id;
				// Any resource id missing from the intent stays 0.
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
						trackTypesResId = 0;
				int intValue;
				// check for resources in intent
				if ((intValue = intent.getIntExtra(EXTRA_FILES_RES_ID, 0)) != 0) {
					filesResId = intValue;
				}
				if ((intValue = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)) != 0) {
					titlesResId = intValue;
				}
				if ((intValue = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)) != 0) {
					descriptionsResId = intValue;
				}
				if ((intValue = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)) != 0) {
					trackTypesResId = intValue;
				}
				String saveExpandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylistAfterExpansion = false;
				// A null filename still reads the flag, because "".equals(null) is false. Saving
				// then goes to savePlaylist, which reports ERROR_SAVING for a null name.
				if (!"".equals(saveExpandedPlaylistFilename)) {
					savePlaylistAfterExpansion =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// if cancel has been set
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistFile.id);
					expandedPlaylist = null;
				} else {
					if (playlistFile != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is put in the volatile field so that onStartCommand or
							// onDestroy can cancel it while addTracks or build is running.
							playlistExpander =
									new Playlist.PlaylistBuilder(playlistFile.id, playlistFile.folder);
							if (playlistExpander != null) {
								// get any requested resources for expanding the playlist
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// Copied so the expanded playlist keeps the current playlist's
								// source.
								playlistExpander.source = playlistFile.source;
								// expand and retrieve the resulting Playlist
								expandedPlaylist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypesArray
								).build();
							}
						}
					}
				}
				// The builder's cancellation is checked first, so a build that was cancelled
				// reports CANCELLED_EXPANDING even if it returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// tell anyone listening that we successfully expanded
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist, before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// broadcast a PLAYLIST_EXPANDED Intent
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the expanded broadcast, so the status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpansion) {
						savePlaylist(expandedPlaylist, saveExpandedPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; the status is set here first so that it
				// is in place before savePlaylist's checks run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand(...)
			}
		}
	}

	/*
	 * Cancel intents are intercepted here, before they are queued for
	 * onHandleIntent(...).
	 */
	@Override
	public int onStartCommand(
		Intent intent, int flags, int startId
	) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect while a
		// queued action is still running in onHandleIntent. The cancel intent is still passed to
		// super and queued, but onHandleIntent does nothing with it.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if ( playlistStore != null ) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if ( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
