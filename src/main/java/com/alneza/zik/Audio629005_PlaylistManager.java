/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading from a file,
 * expanding the current playlist from string-array resources, and saving it. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding helpers can read it through any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The static currentPlaylist
 * links the actions: a load or expand replaces it, and expand and save read it, so both need an
 * earlier load or setCurrentPlaylist. Cancel intents act in onStartCommand on the main thread,
 * flagging the running loader or expander through volatile fields.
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

// Loads, expands and saves playlists on the IntentService's worker thread,
// reporting the results through local broadcasts.

public class Audio629005_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers; replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance ends with a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio629005_PlaylistManager() {
		super("Audio629005_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio629005_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read finishes and the file is fresh enough; otherwise it
	 * returns null and the status says why. Example: max age 86,400,000, time 1,000,000,000,
	 * timestamp 900,000,000 gives an age of 100,000,000, which is over the limit, so the status is
	 * STALE. A timestamp in the future gives a negative age and is also STALE while a limit is
	 * set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecosds) {
		Playlist loaded = null;
		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null) {
			try {
				// The clock is read before the load, so time spent reading does not count toward
				// the age.
				final long time = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled open returns null and leaves status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long lastModifiedMillis = this.loader.timestamp;
					final long age = time - lastModifiedMillis;
					if (maxAgeInMillisecosds <= 0 || (age <= maxAgeInMillisecosds && age >= 0)) {
						loaded = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(loaded);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same namespace and mode as putStatus, so it sees what the worker committed.
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_NAMESPACE, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_NAMESPACE + ".";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio629005_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null filename or an empty filename is reported as ERROR_SAVING without
	 * touching storage.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds this store, so onDestroy and a cancel intent act on the
			// save in progress.
			this.loader = new Playlist.PlaylistStore(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, so callers set the status before broadcasting an
	 * error.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_NAMESPACE, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is readable
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so the receiver sees whichever failure status was set
		// just before.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistName != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		// EXPANDING counts as loading here and as saving in isSaving.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this instance; onCreate runs before any onHandleIntent call.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; only a load or save is cancelled when the status is
		// not SAVING.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (86,400,000 ms) applies only when the extra is absent;
			// createLoadIntent always sets 0.
			final long maxAgeInMillisecosds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist loaded = loadPlaylist(filename, maxAgeInMillisecosds);
				// Cancellation is checked before the result, so a playlist that did load is still
				// reported as cancelled. The expander test can also match an expander left over
				// from an earlier expand in this instance.
				if (cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loaded != null) {
					if (loaded != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loaded;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot of the static playlist, so a concurrent setCurrentPlaylist does
			// not change this run.
			final Playlist unexpanded = currentPlaylist;
			if (unexpanded != null) {
				final String playlistName = unexpanded.id;
				Playlist expanded = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty filename forces no save; a null one still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
				} else if (unexpanded != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder takes the id and folder from the unexpanded playlist;
						// description, author and artwork are copied next, so the expanded
						// playlist keeps its metadata.
						this.expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.folder);
						if (this.expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(typesResId);
							this.expander.description = unexpanded.description;
							this.expander.author = unexpanded.author;
							this.expander.artworkUrl = unexpanded.artworkUrl;
							final Playlist.PlaylistBuilder builder = this.expander.addTracks(filenames, titles, descriptions, trackTypes);
							expanded = builder.build();
						}
					}
				}
				// A cancel that arrives during the build takes precedence over a built playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistName);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving uses the filename from the expand intent and moves the status from
					// EXPANDED to SAVING.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the static playlist; if none was loaded, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This works even though the namespace is declared below, because that string is a
	 * compile-time constant and is inlined.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String PLAYLIST_MANAGER_NAMESPACE = "com.alneza.zik.Audio629005.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.alneza.zik.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.alneza.zik.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.alneza.zik.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
}
