/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports
 * progress in two ways: a status kept both in a field and in private SharedPreferences, and local
 * broadcasts. A load reads a file through PlaylistStore and rejects data older than a maximum age.
 * An expand builds a new playlist from the static current playlist plus four resource string
 * arrays through PlaylistBuilder, and can save the result. A save writes the current playlist.
 * Cancel requests are acted on in onStartCommand on the main thread, so they reach a loader or
 * expander that is still running on the worker thread.
 */
package com.alneza.zik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.alneza.zik.Playlist.PlaylistBuilder;
import com.alneza.zik.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629008_PlaylistManager extends IntentService {
	/** The last known status of the manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** If true, tell the loader/expander to cancel loading/expanding. */
	private volatile boolean cancelled;
	/** Reads and writes playlist files. */
	private volatile PlaylistStore loader;
	/** Expands playlists with tracks taken from resource arrays. */
	private volatile PlaylistBuilder expander;
	/** Sends broadcasts to other activities, services and receivers. */
	private LocalBroadcastManager broadcastManager;

	/** The most recently loaded/expanded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Sets the max age to 0, which loadPlaylist reads as "no age limit" because its stale test
	 * runs only when the age is above zero, so the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Audio629008_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio629008_PlaylistManager() {
		super("Audio629008_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the store finished without being cancelled or failing, and the
	 * data is fresh enough; otherwise it returns null and the status tells why. Example: max age
	 * 86,400,000 ms, timestamp 25 hours old, lastModified 90,000,000 is over the limit, so STALE
	 * and null. A timestamp in the future gives a negative age, which is also STALE. A cancelled
	 * load sets no status here; the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(
		final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new PlaylistStore();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = (now - loader.timestamp);
					if (maxAgeMilliSecs > 0
						&& (lastModified < 0 || lastModified > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus by any instance of
	 * this service, even one already destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been written; the stored string must be a PlaylistStatus
	 * name, which setStatus ensures by storing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
				sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static, so it is shared between the worker thread that sets it after a load or expand and
	 * any caller.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; it is created here, before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * In-flight work is cancelled unless a save is under way, so a save is allowed to finish
	 * writing its file.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = PlaylistStore.LoaderState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null filename leaves EXTRA_FILENAME out of the error broadcast; an empty one
				// is included.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is tested before the result, so even a successfully loaded
					// playlist is dropped once a cancel has arrived.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the static, so a later replacement of the current
				// playlist does not change this expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int newlyIds = 0;
					final int newlyTitles = 0;
					final int newlyDescriptionIds = 0;
					final int newlyTrackTypeIds = 0;
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, newlyIds);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, newlyTitles);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, newlyDescriptionIds);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, newlyTrackTypeIds);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						!("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Set only if this instance received a cancel before expansion began; building
					// is skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander =
								new PlaylistBuilder(playlist.id,
									playlist.folder);
							if (expander != null) {
								String[] filenames =
									resources.getStringArray(filesResId);
								String[] titlesArray =
									resources.getStringArray(titlesResId);
								String[] descriptionsArray =
									resources.getStringArray(descriptionsResId);
								String[] trackTypesArray =
									resources.getStringArray(trackTypesResId);
								// Keeps repeat and shuffle across the
								// expansion.
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								// The four arrays are passed to addTracks together, and build()
								// yields a new playlist with the original repeat and shuffle
								// modes.
								expandedPlaylist =
									expander.addTracks(
										filenames, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// The expander's own flag is checked first, so a build cancelled midway is
					// reported as cancelled even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order: AudioService is notified, then the broadcast makes the result the
						// current playlist, then the optional save writes that same playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The SAVING status set first keeps onDestroy from cancelling the store while it
				// writes.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS is read from the field at send time, so it carries whatever status was set just
	 * before the call; null arguments leave their extras out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver calling getCurrentPlaylist sees the new playlist.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Any failure (null playlist, null or empty filename, IOException) ends in ERROR_SAVING plus
	 * an error broadcast; only success sends PLAYLIST_SAVED. The loader field is replaced with a
	 * store wrapping the playlist, so cancel and onDestroy act on this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new PlaylistStore(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread as each request arrives, so a cancel takes effect while a long load
	 * or expand holds the worker thread. The intent is still queued by super, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the preferences in step; the field feeds broadcasts, and the preferences
	 * feed the static queries.
	 */
	private /*NOT static*/ void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private /*NOT static*/ void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status query made after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Also the preferences file name, so other components can open the same preferences the status
	 * is stored in.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/** Prefix of the action names; also the name of the preferences file. */
	private static final String PREFIX = "com.alneza.zik.Audio629008.PlaylistManager.";
	/** Preferences key under which the status is stored. */
	private static final String KEY_STATUS = "STATUS";

	//
	// Actions sent to the service.
	//
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	/**
	 * Every action name is PREFIX plus a suffix, which keeps them distinct from other apps'
	 * actions.
	 */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	//
	// Broadcast actions.
	//
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent with EXTRA_STATUS and EXTRA_FILENAME when a load ends without a playlist and without
	 * cancellation.
	 */
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";

	//
	// Extras of the intents sent to the service and of the broadcasts.
	//
	public static final String EXTRA_FILENAME = "com.alneza.zik.PlaylistManager.extra.FILENAME";
	/**
	 * Extras use their own literal prefix rather than PREFIX, so senders and receivers must use
	 * these constants.
	 */
	public static final String EXTRA_STATUS = "com.alneza.zik.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.alneza.zik.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The default maximum age of data loaded from a playlist (24 hours). */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
}
