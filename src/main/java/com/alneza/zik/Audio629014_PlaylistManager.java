/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome to in-process listeners through LocalBroadcastManager
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static readStatus and is...Expanding helpers can report progress
 * without a service instance. A loaded or expanded playlist is kept in a static field that callers
 * read with getCurrentPlaylist. Expanding and saving both start from that playlist, so it must
 * first be set by a load, an expand or a setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running store and builder so the worker can
 * stop.
 */
package com.alneza.zik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629014_PlaylistManager extends IntentService
{
	/**
	 * Preferences file holding the last status under PREF_STATUS; saveStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME =
		"com.alneza.zik.Audio629014.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// intents the service handles
	private static final String ACTION_PREFIX = getPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// broadcasts this service sends
	private static final String BROADCAST_LOAD =
		// this is from actor to any listeners
		// i.e. PLAYLIST was LOADED
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_SAVE =
		// this is from actor to any listeners
		// i.e. PLAYLIST was SAVED (to a file)
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		// this is from actor to any listeners
		// i.e. an operation on the PLAYLIST failed or was cancelled
		ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Sent when a load ends without a playlist and without a cancellation. It is package-visible,
	 * unlike the other broadcast names.
	 */
	static final String BROADCAST_NOT_LOADED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPAND =
		// this is from actor to any listeners
		// i.e. PLAYLIST was EXPANDED
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// extras on the Intents we send and receive
	private static final String EXTRA_PREFIX = "com.alneza.zik.PlaylistManager.extra.";
	/**
	 * Load age limit in milliseconds. A value of 0 or less turns the staleness check off, and when
	 * the extra is absent onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * These four extras carry Android string-array resource IDs, not the strings themselves; the
	 * expand branch resolves them through getResources.
	 */
	private static final String EXTRA_TITLES = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Set in onCreate, which the framework runs before any onHandleIntent; every broadcast method
	 * depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
	 * main thread while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStore fileLoader;

	/**
	 * Set by a cancel intent; the load and expand branches check it to report CANCELLED_LOADING or
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. It is replaced after each successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;

	public Audio629014_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super(Audio629014_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit load request. A max age of 0 makes loadPlaylist skip the staleness check,
	 * so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent loadIntent =
			new Intent(ACTION_LOAD, null, context,
				Audio629014_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILE_NAME, playlistFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE,
			(long) 0);
		return loadIntent;
	}

	/**
	 * Returns null on cancel, store failure, stale file, missing file or IO error. On cancel the
	 * status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillis)
	{
		Playlist playlist = null;

		// Stored in the field rather than a local, so a cancel arriving on the main thread can
		// mark this store CANCELLED mid-load.
		fileLoader = new Playlist.PlaylistStore();

		fileLoaderLoadPlaylist: if (fileLoader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the request started.
				long loadFileDateTime = System.currentTimeMillis();

				fileLoader.load(this, playlistFileName);

				if (fileLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// A cancelled store leaves the status at LOADING; onHandleIntent then sees
				// isCancelled and reports CANCELLED_LOADING.
				if (fileLoader.isCancelled() || fileLoader.hasFailed())
					break fileLoaderLoadPlaylist;

				long loadFileAgeInMillis =
					loadFileDateTime - fileLoader.timestamp;

				// Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000 ms
				// before now is STALE. A timestamp later than now gives a negative age and is also
				// STALE. A max age of 0 skips both tests.
				if (maxAgeInMillis > 0
					&& (loadFileAgeInMillis < 0 || loadFileAgeInMillis > maxAgeInMillis))
				{
					setStatus(PlaylistStatus.STALE);
					break fileLoaderLoadPlaylist;
				}

				playlist = fileLoader.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told of the playlist here, before onHandleIntent sends
				// BROADCAST_LOAD.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be reported separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN if nothing was stored yet. The
	 * stored name must match a PlaylistStatus constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			retval =
				PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return retval;
	}

	/**
	 * Public, so other classes can build the same action and broadcast names.
	 */
	public static String getPrefix()
	{
		return "com.alneza.zik.Audio629014.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty arguments end in ERROR_SAVING and a BROADCAST_ERROR carrying whatever file
	 * name was given. Otherwise a PlaylistStore wraps the playlist and writes it; success sets
	 * SAVED and sends BROADCAST_SAVE.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Assigned to the field so onDestroy can see it; onDestroy leaves it alone while the
			// status is SAVING.
			if ((fileLoader = new Playlist.PlaylistStore(playlist)) == null)
			{
				return;
			}
			
			try
			{
				fileLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Each status change goes both to the volatile field, which broadcastError and the NOT_LOADED
	 * reply read, and to preferences, which the static helpers read.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String tagName, PlaylistStatus value)
	{
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(tagName, value.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// once setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so this one broadcast action covers both failures
	 * and cancellations. A null file name or ID leaves that extra out.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILE_NAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean retval = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING)
		{
			retval = true;
		}
		return retval;
	}
	
	/**
	 * These helpers read the persisted status, so they work from any ContextWrapper without a
	 * service instance. The value reflects the last setStatus call, which may come from an earlier
	 * run of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean retval = false;
		PlaylistStatus st = readStatus(context);
		if (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING)
		{
			retval = true;
		}
		return retval;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean retval = false;
		PlaylistStatus st = readStatus(context);
		if (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING)
		{
			retval = true;
		}
		return retval;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not marked cancelled, so destroying the service does not flag the
		// store mid-write; loads and the builder are still cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null)
		{
			if (fileLoader.isLoading() || fileLoader.isSaving())
			{
				fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
			
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
	
			String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
			long maxAgeInMillis =
				intent.getLongExtra(EXTRA_MAX_AGE,
					24 * 60 * 60 * 1000); // 1 day
	
			Playlist loadedPlaylist = null;
	
			// A missing or empty name fails before any store is created.
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				loadedPlaylist = loadPlaylist(fileName, maxAgeInMillis);
				// Any of the three cancel flags outranks the load result, even when a playlist was
				// read.
				if (cancelled
					|| (fileLoader != null && fileLoader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// EXTRA_STATUS shows why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
					if (loadedPlaylist == null)
					{
						Intent loadCouldNotReplyIntent =
							new Intent();
						loadCouldNotReplyIntent
							.setAction(BROADCAST_NOT_LOADED);
						loadCouldNotReplyIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
						loadCouldNotReplyIntent.putExtra(
							EXTRA_STATUS, status.name());
						loadCouldNotReplyIntent.putExtra(
							EXTRA_FILE_NAME, fileName);
						broadcastManager
							.sendBroadcast(loadCouldNotReplyIntent);
					}
					else if (loadedPlaylist != null)
					{
						Intent loadReplyIntent = new Intent();
						loadReplyIntent
							.setAction(BROADCAST_LOAD);
						loadReplyIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before broadcasting, so a listener that calls getCurrentPlaylist
						// on receipt gets this playlist.
						setCurrentPlaylist(loadedPlaylist);
						loadReplyIntent.putExtra(EXTRA_FILE_NAME,
							fileName);
						loadReplyIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);
							broadcastManager
							.sendBroadcast(loadReplyIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// This local copy shadows the static field, so the branch works on the playlist that
			// was current when expanding began.
			Playlist currentPlaylist = getCurrentPlaylist();
			
			Playlist expandedPlaylist = null;
			String saveAfter = null;
			boolean saveAfterExpanding = false;
	
			String sourcePlaylistId = null;
	
			if (currentPlaylist != null)
			{
				sourcePlaylistId = currentPlaylist.id;
	
				// Missing extras default to resource ID 0.
				int filesId =
					intent.getIntExtra(EXTRA_FILES, 0);
				int titlesId =
					intent.getIntExtra(EXTRA_TITLES, 0);
				int descriptionsId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
				int trackTypesId =
					intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
	
				saveAfter = intent.getStringExtra(EXTRA_FILE_NAME);
				// A null file name passes this check; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(saveAfter)
					&& intent
						.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false))
				{
					saveAfterExpanding = true;
				}
	
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				}
				else
				{
					if (currentPlaylist != null)
					{
						Resources r = getResources();
	
						if (r != null)
						{
							// The expanded playlist keeps the source's id and folder and copies the
							// rest of its metadata.
							expander =
								new Playlist.PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.folder);
	
							if (expander != null)
							{
								String[] files =
									r
										.getStringArray(filesId);
								String[] titles =
									r
										.getStringArray(titlesId);
								String[] descriptions =
									r
										.getStringArray(descriptionsId);
								String[] trackTypes =
									r
										.getStringArray(trackTypesId);
	
								expander.description =
									currentPlaylist.description;
								expander.author =
									currentPlaylist.author;
								expander.category =
									currentPlaylist.category;
								expander.artworkUrl =
									currentPlaylist.artworkUrl;
								expandedPlaylist =
									expander.addTracks(files,
										titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}
	
				// Checked after building because a cancel can arrive while addTracks runs; the
				// builder's cancel flag outranks a built result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent expandReplyIntent =
								new Intent();
							expandReplyIntent
								.setAction(BROADCAST_EXPAND);
							expandReplyIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the source playlist, so a later ACTION_SAVE writes the
							// expanded one.
							setCurrentPlaylist(expandedPlaylist);
							expandReplyIntent
								.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager
								.sendBroadcast(expandReplyIntent);
						}
						
						// Runs after EXPANDED is set and the broadcast is sent, so the status then
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, saveAfter);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets its own status and overwrites this one when the playlist or file
			// name is missing.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = getCurrentPlaylist();
			String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
			savePlaylist(playlist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// ignore this, it will be handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect here while the
			// worker is still busy. The intent is still passed to super and queued, and
			// onHandleIntent ignores it there.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileLoader != null)
				{
					fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which makes its own cancel pass over
				// the store and builder.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
