/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and keeps the result in a static field that other classes read through
 * getCurrentPlaylist. A load reads a stored file and checks its age; an expand rebuilds the
 * current playlist from four string-array resources and can then save it; a save writes the
 * current playlist to a named file. Each step records a PlaylistStatus in a volatile field and
 * also commits it to SharedPreferences, so readStatus and the isX helpers can poll it from
 * outside. Results go out as local broadcasts. Cancel is handled in onStartCommand on the main
 * thread, and the worker checks for it after loading or building.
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

public class Audio629012_PlaylistManager extends IntentService {

	// Actions for onHandleIntent
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix()	+ "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL"; // handled in onStartCommand

	// Extras for onHandleIntent
	private static final String EXTRA_FILE_NAME = "com.alneza.zik.PlaylistManager.extra.FILENAME";        // String
	/**
	 * A value of 0 or less turns the age check off. When the extra is absent, onHandleIntent uses
	 * one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS";   // long (only for ACTION_LOAD)
	
	// Broadcast intents and their extras
	private static final String BCAST_PLAYLIST_EXPANDED = getPackagePrefix()	+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	// Extras for broadcasts
	private static final String EXTRA_STATUS = "com.alneza.zik.PlaylistManager.extra.STATUS"; // String - one of PlaylistStatus
	private static final String EXTRA_PLAYLIST_ID = "com.alneza.zik.PlaylistManager.extra.PLAYLIST_ID"; // String 

	// Data for onHandleIntent when action = ACTION_EXPAND
	private static final String EXTRA_FILES_RES_ID = "com.alneza.zik.PlaylistManager.extra.FILES_RES_ID"; // int
	private static final String EXTRA_TITLES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID"; // int
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
	// Reuses EXTRA_FILE_NAME for ACTION_EXPAND and ACTION_SAVE

	// Status in preferences store
	private static final String PREFS_NAME = "com.alneza.zik.Audio629012.PlaylistManager";
	/**
	 * Holds the enum name, which readStatus turns back into a PlaylistStatus with valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// Internal auxiliary classes, variables and methods
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance. A successful load or expand sets it, and
	 * expand and save read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the not-loaded broadcast send this value, so it must be set before they
	 * are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio629012_PlaylistManager() {
		super("Audio629012_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means a load started from this intent never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629012_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILE_NAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = use the file whatever its age
    	return intent;
	}
	
	// Internal auxiliary methods	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		// Returns null for stale, missing, unreadable, cancelled or failed files. All but the
		// cancelled set a status here.
		Playlist result = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				long nowMillis = System.currentTimeMillis();

				// Load playlist metadata
				playlistStore.load(this, fileName);

				if ( !playlistStore.isCancelled() &&
				     !playlistStore.hasFailed() ) {
					 
					// Age is measured from the store's timestamp. A negative age, meaning a
					// timestamp in the future, also counts as stale. Example: with a max of
					// 86400000 and a timestamp two days old, the age is 172800000, which is over
					// the max, so the status is STALE and the method returns null.
					long ageEstimateInMillis = nowMillis - playlistStore.timestamp;

					if (maxAgeMillis > 0 && (ageEstimateInMillis < 0 || ageEstimateInMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Load playlist entries
						result = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the loaded playlist before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				

			} catch (FileNotFoundException notFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		

		return result;
	}

	/**
	 * Status moves to SAVING, then to SAVED or ERROR_SAVING. A null playlist or a null or empty
	 * name goes straight to ERROR_SAVING, and the error broadcast carries the name only if it is
	 * non-null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void putStatus(String prefName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
	 */
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	public static String getPackagePrefix() {
		return "com.alneza.zik.Audio629012.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded step whether or
	 * not the service is running now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	// Standard Service lifecycle methods
	@Override
	public void onCreate() {

		super.onCreate();
		// The broadcast helpers depend on this, and onHandleIntent always runs after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While a save is underway the store is not marked cancelled, so a write in progress is
		// not flagged. Otherwise a loading or saving store is marked CANCELLED, and a pending or
		// running builder is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {

			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			String fileName;

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// One day is the default when the caller gives no max age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L); // one day

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {

					Playlist playlist = loadPlaylist(
							fileName, maxAgeMillis);

					// Cancellation is checked only after loadPlaylist returns. Any of the three
					// flags gives CANCELLED_LOADING, even if a playlist was read.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {

						if (playlist != null) {

							if (playlist != null) {
								Intent intent_B = new Intent();
								intent_B.setAction(BCAST_PLAYLIST_LOADED);
								intent_B.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast is sent,
								// so receivers that call getCurrentPlaylist see the new one.
								Audio629012_PlaylistManager.setCurrentPlaylist(playlist);
								intent_B.putExtra(EXTRA_FILE_NAME, fileName);
								intent_B.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent_B);
							}
						} else {
							// EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							Intent intent_B = new Intent();
							intent_B.setAction(BCAST_PLAYLIST_NOT_LOADED);
							intent_B.addCategory(Intent.CATEGORY_DEFAULT);
							intent_B.putExtra(EXTRA_STATUS, status.name());
							intent_B.putExtra(EXTRA_FILE_NAME, fileName);
							broadcastManager.sendBroadcast(intent_B);
						} // if playlist not null
					} // if cancelled
				} // if filename null

			} else if (ACTION_EXPAND.equals(action)) {

				// Expand takes the current playlist as its source, so it needs an earlier load or
				// a call to setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);

				// Data source
				Playlist playlist = Audio629012_PlaylistManager.getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {

					String playlistId = playlist.id;

					// Destination and options
					boolean saveAfterEditing = false;
					
					// A missing resource id defaults to 0, which is then passed as is to
					// getStringArray.
					int filesXmlResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesXmlResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsXmlResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesXmlResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName_2 = intent.getStringExtra(EXTRA_FILE_NAME);
					// Only an empty name turns off the optional save. A null name passes this
					// check, and savePlaylist then records ERROR_SAVING.
					if (! "".equals(fileName_2)) {
						saveAfterEditing = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist result = null;

					// This flag is checked before the build, and the builder's own flag is checked
					// after it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist == null) {
						; // nothing to expand, continue with next if
					}
					else {
						
						Resources res = getResources();
						if (res != null) {

							// The builder starts from the current playlist's id and folder. The
							// four arrays are passed to addTracks in a fixed order: files, titles,
							// descriptions, then track types.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

							if (playlistExpander != null) {

								String[] fileNames;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								fileNames = res.getStringArray(filesXmlResId);
								titles = res.getStringArray(titlesXmlResId);
								descriptions = res.getStringArray(descriptionsXmlResId);
								trackTypes = res.getStringArray(trackTypesXmlResId);

								result = playlistExpander
										.addTracks(fileNames, titles, descriptions, trackTypes)
										.build();

							}

						}

					} // not cancelled

					// A cancelled builder takes precedence even if build returned a result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else {

						if (result != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// The order is: notify AudioService, replace the current playlist,
							// broadcast, then optionally save. The save moves the status on to
							// SAVED or ERROR_SAVING, so EXPANDED is not always the final status.
							AudioService.onPlaylistExpanded(result);

							if (result != null) {
								Intent intent_B = new Intent();
								intent_B.setAction(BCAST_PLAYLIST_EXPANDED);
								intent_B.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio629012_PlaylistManager.setCurrentPlaylist(result);
								
								intent_B.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(intent_B);
							}

							if (saveAfterEditing) {
								savePlaylist(result, fileName_2); // updates setStatus
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}

					} // if cancelled

				} // if playlist not null


			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again and writes whatever playlist is current at this
				// moment.
				setStatus(PlaylistStatus.SAVING);

				String fileName_3 = intent.getStringExtra(EXTRA_FILE_NAME);

				savePlaylist(Audio629012_PlaylistManager.getCurrentPlaylist(), fileName_3);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so a cancel reaches the load
		// or expand already in progress instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}

		// super still queues the cancel intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);

	}
}
