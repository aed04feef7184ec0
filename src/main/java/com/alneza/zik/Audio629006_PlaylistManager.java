/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Each stage change is written both to the volatile status field and
 * to SharedPreferences, so the static helpers can read the current stage from any component. The
 * last loaded or expanded playlist sits in the static lastPlaylist, which EXPAND takes as its base
 * and SAVE writes out. Cancel intents are caught in onStartCommand on the main thread, which flags
 * the service and cancels the active store and builder while the worker may still be busy.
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

public class Audio629006_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.alneza.zik.Audio629006.PlaylistManager.";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
		
	//actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	//extras
	public static final String EXTRA_PREFIX = "com.alneza.zik.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of 0 or less turns the age check off in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four extras name string-array resources read during EXPAND; callers must supply all of
	 * them, because a missing one reads as 0 and 0 is never a valid resource id.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not empty; a null filename still reaches savePlaylist,
	 * which then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	//broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
		
	/**
	 * Name of the private SharedPreferences file that holds the persisted status under STATUS_KEY.
	 */
	private static final String LAST_STATUS_PREFIX = "com.alneza.zik.Audio629006.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Mirrors the persisted status and supplies EXTRA_STATUS in the NOT_LOADED and ERROR
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; nothing here resets
	 * it, so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled; 
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistBuilder expander; 
	/**
	 * Static, so it outlives one service instance and can be shared with callers through
	 * getLastPlaylist and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	//static intent creator
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio629006_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 accepts a stored playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text is always an enum name
	 * written by saveStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(LAST_STATUS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * EXPANDING counts here and in isSavingOrExpanding as well.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. If the
	 * store reports cancelled, the status is left unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		PlaylistStatus newStatus = null;
		
		// A new store for each load, kept in the field so onStartCommand and onDestroy can cancel
		// it from the main thread.
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				long startTime = System.currentTimeMillis();
				storage.load(this, filename);
				
				if (!storage.isCancelled() && !storage.hasFailed()) { 
					// Age of the stored copy when this load started. For example, with the one-day
					// default, a timestamp 1,000 ms old passes as fresh, while one two days old
					// (172,800,000 ms) becomes STALE; a future timestamp gives a negative age,
					// which counts as stale whenever the check is on.
					long duration = startTime - storage.timestamp;
					
					//the cached playlist is fresh if we are not checking for age or if its age
					//is within the acceptable time range
					if (maxAgeMilliSecs <= 0L || duration >= 0L && duration <= maxAgeMilliSecs) {
						loadedPlaylist = storage.toPlaylist(this);
						// FRESH is set and AudioService is told before onHandleIntent sends the
						// LOADED broadcast.
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
						newStatus = PlaylistStatus.STALE;
				}
				else if (storage.hasFailed())
					newStatus = PlaylistStatus.ERROR_LOADING;
			} catch (FileNotFoundException fileNof) {
				// Must be caught before IOException, because FileNotFoundException is a subclass
				// of it.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException fileIOException) {
				fileIOException.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
		}
		if (newStatus != null) {
			updateStatus(newStatus);
		}
		
		return loadedPlaylist;
	}
		
	public Audio629006_PlaylistManager() {
		super("Audio629006_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//stop any running load or expansion
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) 
			storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs at once on the main thread, not after earlier queued work; the intent still goes to
		// super and is queued, but onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;		
			if (storage != null) {
				storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even an invalid request
				// passes through LOADING.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);			
				//defaults to one day
				final long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename fails at once; the error broadcast leaves out the
				// filename when it is null.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = null;				
					loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
					
					// Any of three cancel signals counts, including a builder left cancelled by an
					// earlier EXPAND in this same instance.
					if (!cancelled && (storage == null || !storage.isCancelled())
							&& (expander == null || !expander.isCancelled())) { //not cancelled while loading
						if (loadedPlaylist != null) { //errors are tracked in status below
							if (loadedPlaylist != null) {
						    	 Intent broadcastIntent = new Intent();
						    	 broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	 // Stored so that a later EXPAND or SAVE works on this playlist.
						    	 lastPlaylist = loadedPlaylist;
						    	 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    	 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						    	 broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
				    		 Intent broadcastIntent = new Intent();
					    	 broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	 // Carries the status loadPlaylist left: STALE, NOT_FOUND or
					    	 // ERROR_LOADING.
					    	 broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					    	 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    	 broadcastManager.sendBroadcast(broadcastIntent);
					    }
					}
					else {
						// Cancellation is reported through the generic error broadcast, with the
						// CANCELLED_LOADING status as the reason.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					}
				}
			}  //LOAD
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				
				// Expansion needs a previously loaded or expanded playlist; without one it ends in
				// ERROR_EXPANDING with no filename or id.
				Playlist basePlaylist = getLastPlaylist();
				String baseID = null;
				if (basePlaylist != null) {
					baseID = basePlaylist.id;

					int filesresId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesresId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descresId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesresId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Computed before the cancel check, but only used after a successful build.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// The cancel flag is checked once, before any work starts; a later cancel
					// reaches the builder through expander.cancel().
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null) {								
						Resources resources = getResources();
						if (resources != null) {
							// Built on the base playlist's id and folder, and stored in the field
							// so a cancel can reach it during addTracks and build.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesresId); 
								String[] titles = resources.getStringArray(titlesresId);
								String[] descriptions = resources.getStringArray(descresId);
								String[] trackTypes = resources.getStringArray(typesresId);
																
								// Metadata is copied from the base so the expanded playlist keeps
								// it.
								expander.description = basePlaylist.description;  
								expander.category = basePlaylist.category; 
								expander.author = basePlaylist.author;
								
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();  //expansion will work off of current playlist
							}
						}
					}
					
					// A cancelled builder is reported as cancelled even when build returned a
					// playlist.
					if (expander != null && expander.isCancelled()  ) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseID);
					}
					else {
						if (newPlaylist != null) {
							// Order matters: EXPANDED is recorded, AudioService is told, then
							// lastPlaylist is replaced and the id is broadcast; an optional save
							// afterwards moves the status on to SAVING and then SAVED or
							// ERROR_SAVING.
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							
							if (newPlaylist != null) {
						    	 Intent broadcastIntent = new Intent();
						    	 broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    	 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	 lastPlaylist = newPlaylist;
						    	 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						    	 broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) 
								savePlaylist(newPlaylist, filename);
						}
						else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, baseID);			
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist newPlaylist = getLastPlaylist();
				
				savePlaylist(newPlaylist, filename);

			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist newPlaylist, String filename) {
		// Both a playlist and a non-empty filename are required; otherwise the status becomes
		// ERROR_SAVING and no store is made.
		if (newPlaylist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
		else {
			updateStatus(PlaylistStatus.SAVING);			
			// Replaces the field so onDestroy sees the store that is saving; the status is SAVING
			// at this point, so onDestroy leaves it alone.
			storage = new Playlist.PlaylistStore(newPlaylist);

			if (storage != null) {
				try {
					storage.save(this, filename);

					// SAVED is reached only when save returns without an IOException.
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);			
				}
			}
		}
	}

	/**
	 * The field and the preference are always written together, so broadcasts and getStatus agree.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
	     
	     broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);	     
	     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	     
	     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	     broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(LAST_STATUS_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread and returns once the value is
				// stored.
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the reason from EXTRA_STATUS, so updateStatus must run before each call; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
