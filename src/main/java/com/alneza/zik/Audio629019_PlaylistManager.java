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

public class Audio629019_PlaylistManager extends IntentService {
	/** The intent action that will explicitly tell this service to load the
	 * playlist provided.
	 */
	private static final String ACTION_LOAD = "com.alneza.zik.Audio629019.PlaylistManager.action.LOAD";
	/** The intent action that will explicitly tell this service to expand the
	 * playlist described by the resource ids provided.
	 */
	private static final String ACTION_EXPAND = "com.alneza.zik.Audio629019.PlaylistManager.action.EXPAND";
	/** The intent action that will explicitly tell this service to save the
	 * playlist provided.
	 */
	private static final String ACTION_SAVE = "com.alneza.zik.Audio629019.PlaylistManager.action.SAVE";
	/** The intent action that will explicitly tell this service to cancel
	 * loading, expanding or saving whatever playlist it may be working on.
	 */
	private static final String ACTION_CANCEL = "com.alneza.zik.Audio629019.PlaylistManager.action.CANCEL";
	/** Saved preference key holding this service's current status */
	private static final String PREFS_STATUS_KEY = "STATUS";

	/** Used to broadcast messages about loading, expanding or saving playlists which are addressed
	 * to listeners in other parts of the app (e.g. activities). */
	private LocalBroadcastManager broadcaster;

	/** This is the playlist this service was asked to load (or that it built) */
	private static Playlist currentPlaylist;

	/** A status value containing information about how this service's loading, expanding
	 * or saving efforts went. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Set if the manager is asked to cancel loading, expanding or saving. */
	private volatile boolean cancelled;

	/** Set to the playlist store instance that was used to load or save the playlist */
	private volatile Playlist.PlaylistStore playlistFile;

	/** Set to the playlist builder object that built the expanded playlist */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * creates an intent suitable for asking this service to load the named playlist
	 * 
	 * @param context the Context to use to create the intent
	 * @param filename the name of the playlist to load
	 * @return the new intent created
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629019_PlaylistManager.class);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of 0 means the saved playlist never goes stale
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * loads the playlist in the given file, unless it is older than the maximum age given.
	 * 
	 * @param filename the name of the playlist to load
	 * @param maxAgeMillis the maximum age of the saved playlist, or 0 or less for no limit
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				long start = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the store failed, ERROR_LOADING is set. If it was cancelled, no status is
				// set here, so the status stays LOADING and null is returned.
				if ((!playlistFile.hasFailed()) && (!playlistFile.isCancelled())) {
					// The age is measured from the moment just before the load started. A file
					// stamped later than that gives a negative age and counts as stale unless
					// there is no age limit. With the default limit of 86400000 ms (24 hours), a
					// playlist saved 25 hours earlier is STALE and is not returned.
					long age = start - playlistFile.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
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
	 * returns the saved status of the playlist manager
	 * 
	 * @param context an object associated with Android components
	 * @return the status retrieved or PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.alneza.zik.Audio629019.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * gets the name to prefix the PlaylistManager action with to ensure uniqueness
	 * 
	 * @return the PlaylistManager action prefix
	 */
	public static String getActionPrefix() {
		// Every action string and broadcast action of this service starts with this prefix.
		return "com.alneza.zik.Audio629019.PlaylistManager.";
	}

	/**
	 * sets the current playlist
	 * 
	 * @param playlist the playlist to use as the current one
	 * 
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save the playlist in
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every path that does not reach a successful save ends here: null playlist, null or empty
		// filename, or an IOException. The error broadcast may carry a null filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * sets the status of the playlist manager
	 * 
	 * @param status the new status value to use
	 */
	private void setStatus(final PlaylistStatus status) {
		// The status is persisted so the static getStatus, isLoading and similar checks can read
		// it through any Context without a reference to this instance.
		this.status = status;
		saveStatus(PREFS_STATUS_KEY, this.status);
	}

	/**
	 * broadcasts a message saying a playlist has been saved
	 * 
	 * @param filename the name of the file the playlist was saved in.
	 */
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * saves the status of the playlist manager
	 * 
	 * @param key the key to use to retrieve the saved status
	 * @param value the status to save
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.alneza.zik.Audio629019.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is already updated before the
				// broadcast that follows a setStatus call.
				editor.commit();
			}
		}
	}

	/**
	 * broadcasts a message saying an error occurred loading, expanding or saving a playlist
	 * 
	 * @param filename the name of the file involved, if any.
	 * @param playlistId the id of the playlist involved, if any.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra is whatever status was set last, so callers set the error status before
		// calling this method.
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * gets the current playlist
	 * 
	 * @return the current playlist
	 * 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * checks if the playlist manager is expanding a playlist
	 * 
	 * @param context an object associated with Android components
	 * @return true if the playlist is expanding, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * checks if the playlist manager is loading or expanding a playlist
	 * 
	 * @param context an object associated with Android components
	 * @return true if the playlist is loading or expanding, false otherwise
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * checks if the playlist manager is saving or expanding a playlist
	 * 
	 * @param context an object associated with Android components
	 * @return true if the playlist is saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * creates an instance of this service
	 */
	public Audio629019_PlaylistManager() {
		// This name is used for the IntentService worker thread.
		super("Audio629019_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because the service's Context is not usable
		// until onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone, so destroying the service does not cut off a save
		// that is already under way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.FILENAME");
				// With no age extra the limit is 24 hours. createLoadIntent always passes 0, which
				// means no limit.
				long maxAgeMillis = intent.getLongExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// This runs after loadPlaylist may already have set FRESH. A cancelled store is
					// reported as a cancelled load rather than ERROR_LOADING.
					if (cancelled
							|| ((playlistFile != null) && (playlistFile.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);

								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// Null here covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS
							// extra tells receivers which of these applies.
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.alneza.zik.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when its extra is missing. All four arrays
					// are handed to the builder together.
					int filesResId = intent.getIntExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& (intent.getBooleanExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.artworkUrl = playlist.artworkUrl;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast for the same reason as in the load
								// branch.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra("com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * ACTION_CANCEL is acted on here rather than in onHandleIntent because onStartCommand runs on
	 * the main thread as soon as the intent arrives, while onHandleIntent handles intents one at a
	 * time on a worker thread. A cancel queued behind a running load or expand would otherwise
	 * only be seen after that job had finished. The intent is still passed to super, so it is also
	 * queued, and onHandleIntent ignores it there.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
