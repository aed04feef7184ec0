/*
 * Lists a playlist's tracks in a RecyclerView and controls their playback through a bound
 * AudioService, with play, pause, seek, previous/next, shuffle and repeat controls and a per-track
 * context menu for track info, sharing, caching and setting sounds. The list is built from
 * resource arrays, or, when it is expandable, Audio629018_PlaylistManager supplies it: load,
 * expand and save requests go out as service intents, and the results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the playback service and registers
 * the receivers, and onStop undoes both. The playbackConnection callback reconciles this list with
 * the service's copy and then runs any pending auto-play. Shuffle and repeat modes are stored in
 * shared preferences and copied onto both this playlist and the service's playlist.
 */
package com.alneza.zik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and controls their playback through the AudioService.
 */
public class Audio629018 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	/*
	 * Menu Groups - used by the onCreateItemContextMenu() override
	 */
	private static final int MENU_GROUP_ITEM_RINGTONE       = 1;
	private static final int MENU_GROUP_ITEM_NOTIFICATION   = 2;
	private static final int MENU_GROUP_ITEM_ALARM_SOUND    = 3;
	private static final int MENU_GROUP_ITEM_SHARE          = 4;
	private static final int MENU_GROUP_ITEM_TRACK_INFO     = 6;

	/**
	 * Handled in onContextItemSelected. There the menu item ID carries the track index and the
	 * group ID selects the action, so values in both sets must stay distinct from each other.
	 */
	private static final int MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_ITEM_DOWNLOAD_AND_PIN   = 12;
	private static final int MENU_GROUP_ITEM_CANCEL_DOWNLOAD_AND_PIN = 13;
	private static final int MENU_GROUP_ITEM_PLAY           = 14;
	private static final int MENU_GROUP_ITEM_RESUME         = 15;
	private static final int MENU_GROUP_ITEM_PAUSE           = 16;
	private static final int MENU_GROUP_ITEM_STOP            = 17;
	private static final int MENU_GROUP_ITEM_RESET_PROGRESS  = 18;
	private static final int MENU_GROUP_ITEM_DELETE_CACHED_FILE = 19;

	/*
	 * End of Menu Groups
	 */

	/** Request code of the system screen that grants the WRITE_SETTINGS permission */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/*
	 * private static members
	 */
	private static boolean enabled = true;

	/**
	 * Used by isParentReachable, with the "material" theme name, to decide whether the parent
	 * activity can be reached.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/*
	 * private members
	 */
	int accentColor = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and it
	 * is compared with the no_track string to decide whether a stopped state may blank the title.
	 */
	private String statusText;
	/**
	 * The action code, 1, 2 or 3 (ringtone, notification or alarm by the switches below), and the
	 * track index stay parked in these two fields while a permission dialog or the system settings
	 * screen is open. -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionPendingCode = -1;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * selects between the load/save path and the static path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once the service and the list are both ready. It is cleared after
	 * use in onServiceConnected or refreshAdapter, so it fires at most once.
	 */
	private boolean autoPlayPending;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean retainingConfig;
	private Toast toast = null;
	/**
	 * Placeholder colours; applyThemeColors replaces both from the toolbar theme or the swatch
	 * colour before the controls are tinted.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/*
	 * Instance members
	 */
	//Playlist manager
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private int toolbarColor;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra on a fresh start, with -1 meaning
	 * none. It takes priority over autoPlayPending and is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

	//AudioService controls
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is called. Together they keep onStart from binding a second time before the
	 * first connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/*
	 * Text views
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/*
	 * Popup context menu support
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	//Ringtones and notifications
	private SetRingtoneReceiver ringtoneReceiver;

	/*
	 * RecyclerView related members
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int lastRotation = -1;

	//If true, the user wants indeterminate progress on the Refresh action when it's ready
	private boolean progressWhenReady;
	/**
	 * Held only after onCreateOptionsMenu keeps the refresh item. If showRefreshItem runs before
	 * the menu exists, progressWhenReady records the request and onCreateOptionsMenu applies it
	 * later.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefresh;

	//Service for streaming and downloading audio files
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/*
	 * Track info support
	 */
	boolean showingTrackInfo;
	/**
	 * Fields filled for the track info dialog (id 2) and saved in onSaveInstanceState, so the
	 * dialog can be rebuilt after a configuration change.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value on restore tells onCreate that a lookup
	 * was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * isNewBadHtml compares a stream URI against this value. A live stream whose URI equals it
	 * skips the background status task and shows empty stream info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll offset of the track info description. It is captured in onSaveInstanceState
	 * and re-applied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/*
	 * Playlist for this activity
	 */
	private Playlist playlist;

	private AudioCacheApi pendingCache;

	/**
	 * Background cache reconciliation task, cancelled in onStop.
	 */
	private PlaylistCacheTask cacheTask;

	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity. showTrackInfo and the lookup error paths
	 * post their dialog work through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Defines the connection and disconnection with the AudioService
	 */
	private ServiceConnection playbackConnection =
			new ServiceConnection() {

				// Runs on each (re)binding. It stores the service, refreshes the controls,
				// reconciles playlists and then performs any auto-play that was waiting for the
				// service.
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					// The reference can come back null; the checks below allow for a missing
					// service.
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
					serviceBound = true;

					//Update the seek bars and track times
					updateSeekBarAndTimes();

					// A paused service playing this list restarts the blinking of the current
					// time, just as the Paused broadcast does.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					if (playlist != null && audioService != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (currentPlaylist != null && currentPlaylist.size() != 0) {
							// When the service already holds the same list, this activity adopts
							// the service's object, so both share one current index and one order.
							if (playlist.isSamePlaylist(currentPlaylist)) {
								//The service already holds this list, so use its copy
								playlist = currentPlaylist;
								// The same pair of resets is applied before every play, pause or
								// stop request in this class.
								audioService.startPosition = 0;
								audioService.setAutoResume(false);

								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(currentPlaylist);
								}
							}
						} else {
							//Hand this list to the service, but don't play anything yet
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
						}
						// An explicit track from the launch intent wins over a plain auto-play
						// request. Both are cleared so that a later reconnection does not start
						// playback again.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
					// The indicators are refreshed here because the service is now available to
					// the mode getters.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public final void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {

				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					// The shared cache key is set before mergeAndDelete receives this activity's
					// own cache file name, so the merge has a target key.
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheBound = true;
					audioCacheService.setCacheKey("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio629018_cache.dat");
				}

				@Override
				public final void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					// Losing the cache service also drops the pending cache request.
					pendingCache = null;
				}
			};

	/*
	 * Makes the current time display blink while paused
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the current time and flips blinkVisible, so successive
			// ticks alternate. resetTitleBlink stops the timer and leaves the view visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time while playing
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so a pause or
			// stop ends the loop without explicit cancellation. A position of -1 is displayed as
			// 0:00.
			int seekPosition;

			if (audioService != null) {
				if (seekBar != null) {
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps RingtoneManager sound types to display names: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2)
	 * and TYPE_ALARM (4). Any other value throws IllegalArgumentException, so callers must pass
	 * one of these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);

			case 2:
				return getString(R.string.notification_sound);

			case 4:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present. Only a device that reports
		// PHONE_TYPE_NONE loses the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio629018_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" theme name.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// A single listener serves all six music controls and picks the branch by view ID.
		int buttonId = v.getId();
		Intent intent;
		if (buttonId == R.id.play) {
			// Play gives the service this list and asks it to play the list's current index, or
			// index 0 when there is no list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				intent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.prev) {
			// When the service is playing another list or none, previous and next only move this
			// list's own current index and redraw the rows; nothing is sent to the service.
			if (isPlayingThisPlaylist()) {       //the service is playing this list
				intent =  new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.next) {
			if (isPlayingThisPlaylist()) {       //the service is playing this list
				intent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes. Each change is stored in preferences and
			// confirmed with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on successive taps.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu puts the track position into the item ID. An ID of -1 therefore
		// marks an item that this activity did not add.
		int trackIndex = item.getItemId();

		if (trackIndex != -1) { //this is a context menu item
			Intent intent = null;
			switch (item.getGroupId()) {
				// Only the item is stored and progress dialog 3 is shown. onPrepareDialog for that
				// dialog starts the actual lookup.
				case MENU_GROUP_ITEM_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}

					break;

				case MENU_GROUP_ITEM_RINGTONE:
					if (ringtoneMenuEnabled) {
						// From API 23 the system write-settings grant is checked first. Otherwise
						// the request code and track are parked and the settings screen is shown,
						// and onActivityResult resumes the flow.
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case MENU_GROUP_ITEM_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case MENU_GROUP_ITEM_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				// Shares a plain-text description of the chosen track through the system chooser
				// for ACTION_SEND. If the text is empty, it falls back to the listening_to string
				// built from the accent colour label.
				case MENU_GROUP_ITEM_SHARE:
					if (shareMenuEnabled) {
						if (playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						} else {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem == null) {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} else {
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText =
											getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Live streams and items that are not downloadable are skipped. For the rest, a
				// play request for this track is wrapped in a PendingIntent that the cache side
				// fires when the download completes.
				case MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							break;
						}
						// PendingIntents with equal Intents are told apart only by their request
						// code, which here comes from IdGenerator.next().
						int trackDownloadActiveId = IdGenerator.next();
						PendingIntent trackDownloadActive = null;
						Playlist currentList = playlist;
						String title = audioItem.title;

						intent =  new Intent("com.alneza.zik.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							intent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", currentList.id);
						}
						// The manager prefix and a PendingIntent for the playlist load intent
						// travel with the play request, alongside the track index and the playlist
						// ID.
						intent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX", Audio629018_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.alneza.zik.extra.TITLE", title);
						}

						Intent playlistLoadIntent = Audio629018_PlaylistManager.loadIntent(this, "Audio629018_playlist.json");
						PendingIntent playlistLoadAction = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
						intent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT", playlistLoadAction);
						trackDownloadActive = PendingIntent.getService(this, trackDownloadActiveId, intent, 0);
						if (trackDownloadActive != null) {
							// With a bound cache service the download starts directly. Otherwise
							// AudioCacheService is started with a DOWNLOAD action that carries the
							// same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, trackDownloadActive);
							} else {
								//Start the service which will get the AudioCacheService
								intent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
								intent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", trackDownloadActive);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case MENU_GROUP_ITEM_DOWNLOAD_AND_PIN:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (   audioItem == null
								|| !audioItem.isDownloadable()
								|| audioItem.type.isLiveStream()) {
							break;
						}
						// Same fallback as download-and-play, but with AUTOPLAY false and no play
						// intent, so the file is only stored.
						if (audioCacheService == null) {
							//Start the service which will get the AudioCacheService
							intent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
					break;

				case MENU_GROUP_ITEM_CANCEL_DOWNLOAD_AND_PIN:
					// Cancelling has no start-intent fallback and needs the bound cache service.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Play and resume both go through playTrack. Which of the two applies is left to
				// the service.
				case MENU_GROUP_ITEM_PLAY:
				case MENU_GROUP_ITEM_RESUME:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_ITEM_PAUSE:
					// Pause and stop are sent only when the service holds this list and the chosen
					// row is its current track.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_GROUP_ITEM_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_GROUP_ITEM_RESET_PROGRESS:
					if (audioService != null && playlist != null) {
						boolean doUpdate = false;
						// For the service's current track the playback position is also sought
						// back to 0. For other tracks only the stored cache progress is cleared,
						// and only when the cache service is bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);     //clear the cache progress
							}
							doUpdate = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);     //clear the cache progress
								doUpdate = true;
							}

						}
						if (doUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the track's cached copy, either directly or through a DELETE start
				// intent when the cache service is not bound.
				case MENU_GROUP_ITEM_DELETE_CACHED_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem == null) {
							break;
						}
						if (audioCacheService == null) {
							//Start the service which will get the AudioCacheService
							intent = new Intent("com.alneza.zik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFromCache(audioItem.uri);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Adds the track-related items to the context menu of a list row.
	 *
	 * @param menu        The Menu object to which list-related items will be added.
	 * @param positionIn  The position in the list to which these commands apply.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int positionIn) {
		// An invalid position leaves the menu empty. Track info is offered only when the item
		// exists, and the ringtone entry also needs telephony.
		if (playlist == null || !playlist.isValidIndex(positionIn)) {
			return;
		}
		AudioItem item = playlist.getItem(positionIn);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_ITEM_TRACK_INFO, positionIn, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_ITEM_RINGTONE, positionIn, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled ) {
			menu.add(MENU_GROUP_ITEM_NOTIFICATION, positionIn, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_ITEM_ALARM_SOUND, positionIn, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_ITEM_SHARE, positionIn, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Reached when the user returns from the write-settings screen. If the grant now
				// exists, the parked action continues; otherwise both parked codes are cleared.
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionPendingCode != -1) {
						requestStoragePermissionAndSet(permissionRequestCode, permissionPendingCode);
					}
				} else {
					permissionRequestCode = -1;
					permissionPendingCode = -1;
				}
				break;

			default:
				break;
		}

		// The superclass sees every result after this class has handled its own request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets up the window and calls setContentView, so the views looked up below
		// exist only after this call.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		/*
		 * Set the toolbar title
		 */
		setToolbarTitle(R.string.Audio629018_activity_title);

		/*
		 * Inflate the music controls
		 */
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		// The music control layout is inflated into the stub. setInflatedId(NO_ID) keeps the
		// inflated root's own ID, which onToolbarSwatchReady later looks up as
		// R.id.music_controls.
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			View inflated = musicControlStub.inflate();
			if (inflated == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		/*
		 * Music control listeners
		 */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility repeatedly.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		/*
		 * Initialize the RecyclerView
		 */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows have a fixed size, and the linear layout manager is kept for saving and restoring
		// the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean wasShowingTrackInfo = false;

		// -1 marks an accent colour not yet resolved.
		if (accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}
		// Restores the track info dialog fields, the refresh spinner state and the expandable flag
		// after a configuration change.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info lookup was still running when the state was
			// saved.
			wasShowingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// The manager is idle, so this activity decides how to obtain the list. While the manager
		// is loading or expanding, the result will instead arrive as a broadcast.
		if (!Audio629018_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable( this
					, R.array.Audio629018_track_types
					, R.array.Audio629018_track_files);

			if (playlistExpandable) {
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. A track info dialog that
				// was showing or pending passes 0 instead.
				int hours = 1000 * 60 * 60 * 24;
				needRefresh = true;
				loadPlaylist(showingTrackInfo || wasShowingTrackInfo? 0 : hours);
			} else {
				// A list that is not expandable is built synchronously from the four resource
				// arrays and shown at once, with no manager involved.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio629018/playlist_1074933_794668_629018";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources( this
						, R.array.Audio629018_track_files
						, R.array.Audio629018_track_titles
						, R.array.Audio629018_track_descriptions
						, R.array.Audio629018_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// Both construction paths set the ID to this class's name, so a rebuilt list
				// carries the same ID.
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		} else {
			// On a fresh start during a manager run, the expandable flag is recomputed because
			// there is no saved state to restore it from.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio629018_track_types, R.array.Audio629018_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion shows the refresh spinner, or defers it until the menu exists.
			if (Audio629018_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		/*
		 * This ensures that media key events apply to music and not to other kinds of sound
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			// Records the display rotation at creation time.
			lastRotation = disp.getRotation();
		}
		// -1 tells applyThemeColors to take its colours from the toolbar theme, until
		// onToolbarSwatchReady supplies a swatch colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs: 2 is the track info sheet and 3 is the indeterminate progress shown
		// while metadata loads.
		switch (id) {
			case 2: {
				LayoutInflater inflateShoutcast = LayoutInflater.from(this);
				trackInfoView = inflateShoutcast.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both dismissal paths clear showingTrackInfo, so the dialog is
								// not marked as showing in onSaveInstanceState after it closes.
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}})
						.create();
				break;
			}
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg) {
						// Cancelling the progress dialog also cancels the lookup and drops the
						// pending item. removeDialog discards the managed instance, so the next
						// request builds a fresh one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its own icon, or removed entirely.
		if (shareActionEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null ) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null ) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner request made before the
		// menu existed is applied here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running lookup and stops the blink timer on destruction, and drops the
		// service reference.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledItem = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledItem = true;
				break;

			// The list position is saved before the expansion request, because the rebuilt list
			// resets the adapter.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handledItem = true;
				break;

			// Shuffle entries change the mode but leave handledItem false, so the superclass also
			// receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handledItem = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handledItem = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handledItem = true;
				}
				break;

			case R.id.stop:
				if (audioService != null){
					Intent intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handledItem = true;
				break;

			// Prefers the service's now-playing text when it has a track. A remote item's URI is
			// appended after a space. Without a service track, the text comes from this list's
			// current item.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();

					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, text);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used when the service has no track. buildNowPlayingText already wraps its
					// result in the listening_to string.
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Empty text falls back to the listening_to string filled with the accent colour
				// label.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handledItem = true;
				break;
			}

			default:
				break;
		}
		return handledItem || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position, player state and current track are written to the preferences every
		// time the activity leaves the foreground.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills each section from the stored fields. A section whose value is empty hides
		// its heading, divider and value together.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title)));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (   trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (   trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (   trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (   trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						final ScrollView f_scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (f_scroll != null) {
							// Posted so that the scroll happens after the ScrollView has laid out
							// the new text; before layout, scrollTo could not reach the saved
							// offset.
							f_scroll.post(new Runnable() {
								@Override
								public void run() {
									f_scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == 3) {
			final AudioItem f_audioItem = pendingItem;
			// Dialog 3 starts the lookup chosen by item type. Each path ends in showTrackInfo or
			// in one of the posted runnables.
			if (f_audioItem == null) {
				if (uiHandler != null) {
					uiHandler.post(new Audio629018_TrackInfoErrorRunnable(this));
				}
			} else if (f_audioItem.type.isLiveStream()) {
				// A live stream gets a status request in the background, unless its URI equals
				// lastBadHtml, in which case empty stream info is shown immediately.
				if (isNewBadHtml(f_audioItem.uri)) {
					/*
					 * Get the stream info in the background
					 */
					pendingItem = f_audioItem;
					StreamStatusTask.LoadCallback handler = new Audio629018_StreamInfoCallback(this, f_audioItem);

					StreamStatusTask streamInfoTask = new StreamStatusTask(handler);
					metadataTask = streamInfoTask;
					streamInfoTask.execute(f_audioItem.uri);
				} else {
					// Empty info still opens dialog 2, showing the item's own title and
					// description.
					showTrackInfo(f_audioItem, ShoutcastInfo.empty());
				}
			} else {
				pendingItem = f_audioItem;
				final TrackInfoCallback assetInfoHandler = new Audio629018_TrackInfoCallback(this, f_audioItem);
				// Bundled assets are opened as file descriptors; other items are queried by URI
				// through StreamInfoTask.
				if (f_audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoHandler);
					metadataTask = assetInfoTask;
					try {
						String uri = f_audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// With folder "music" and URI "a.mp3" the asset path becomes
						// "music/a.mp3". A null or empty folder uses the URI alone.
						String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(this.getAssets().openFd(filename));
					} catch (IOException e) {
						// An asset that cannot be opened clears the lookup state and posts a
						// runnable that shows the dialog with empty info.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Audio629018_EmptyTrackInfoRunnable(this, f_audioItem));
						}
					}
				} else {
					StreamInfoTask mediaInfoTask = new StreamInfoTask(assetInfoHandler);
					metadataTask = mediaInfoTask;
					mediaInfoTask.execute(f_audioItem.uri);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode and then the entry for
		// the repeat mode. Any unknown repeat mode falls back to the off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int matchId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem matchingItem = subMenu.findItem(matchId);
				if (matchingItem != null) {
					matchingItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int matchId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
					default:
						matchId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						matchId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						matchId = R.id.repeat_mode_all;
						break;
				}
				MenuItem matchingItem = subMenu.findItem(matchId);
				if (matchingItem != null) {
					matchingItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 are the same action codes that requestStoragePermissionAndSet passed
		// on. The parked track index selects the item, and a refusal does nothing.
		switch (requestCode) {
			case 1:     //ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(permissionPendingCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:     //notification
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(permissionPendingCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:     //alarm sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(permissionPendingCode, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The parked codes are cleared after every result, including results handed on to the
		// superclass.
		permissionRequestCode = -1;
		permissionPendingCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the activity, an expandable list is refreshed: an EXPANDED status triggers
		// a new expansion, and a SAVED status reloads the list with a one-day (86,400,000 ms) age
		// limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio629018_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the last stored offset is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is reread from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Start and bind to the AudioService
		 */
		if (!serviceBound && !bindRequested) {
			// BIND_AUTO_CREATE creates the service if needed. bindRequested stays true until
			// onStop, so a second onStart before the connection arrives does not bind again.
			bindRequested = true;
			Intent intent =
					new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop nulls the fields after
		// unregistering, so every start/stop pair registers exactly once.
		if (audioReceiver == null) {

			IntentFilter audioFilter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.alneza.zik.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.alneza.zik.Audio629018.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Called before the service connects, this shows the idle state; onServiceConnected calls
		// it again once the service is available.
		updateSeekBarAndTimes();

	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved through the manager unless a save or expansion is already
		// under way.
		if (playlistExpandable && !Audio629018_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags so that the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so that the next lookups find the views again.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryMainColor) {
		// -1 means no swatch colour. The music control background changes only when a swatch is
		// supplied, and the tint colours are recomputed in both cases.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			/*
			 * Set the music control background
			 */
			LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControl != null) {
				musicControl.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryMainColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private SharedPreferences getPrefs() {
		// The shuffle and repeat preferences live in this named file, separate from the
		// activity-private file that saveListState uses.
		SharedPreferences ret = this.getSharedPreferences("com.alneza.zik.AudioActivity", Context.MODE_PRIVATE);

		return ret;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode returns the stored value, or OFF, whenever preferences exist. The
		// playlist and service fallbacks below therefore run only if getPrefs returns null.
		Playlist.RepeatMode repeatMode = null;

		//First, we look for a saved mode
		repeatMode = loadSavedRepeatMode();

		//If we didn't find a saved mode, we get it from the playlist
		if (repeatMode == null) {
			//Then, we look in the playlist
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

				//If we didn't find it in the playlist, we get it from the AudioService
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: with preferences present, the stored mode (default
		// SEQUENTIAL) always wins over the playlist and the service.
		Playlist.ShuffleMode shuffleMode = null;

		//First, we look for a saved mode
		shuffleMode = loadSavedShuffleMode();

		//If we didn't find a saved mode, we get it from the playlist
		if (shuffleMode == null) {
			//Then, we look in the playlist
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

				//If we didn't find it in the playlist, we get it from the AudioService
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private boolean isNewBadHtml(String uri) {
		// A null URI is never treated as new, so no status task starts for it.
		boolean ret = uri != null && !uri.equals(lastBadHtml);

		return ret;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode ret = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String repeatMode = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name.
			ret = Playlist.RepeatMode.valueOf(repeatMode);
		}
		return ret;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode ret = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			ret = Playlist.ShuffleMode.valueOf(shuffleMode);
		}

		return ret;
	}

	/**
	 * Shows a toast containing an optional message
	 *
	 * @param msg		A message to display in the toast
	 */
	private void showToast(String msg) {
		// Empty or null messages show nothing. One Toast instance is reused, so rapid toggles
		// replace the text instead of queueing toasts.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Checks that a cached file exists in the AudioCacheService
	 */
	private boolean cachedFileExists(String fileName) {
		// True only when the cache service is bound, the name is non-empty, and the file at the
		// service's path for it exists on disk.
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache records for this list off the main thread. It clears download flags
	 * whose files are gone or whose cache is disabled, re-flags DOWNLOADED entries, queues
	 * auto-downloads and sets the current track's playing state. The activity field must be set
	 * before execute, and the Boolean result triggers a list redraw.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio629018 activity;

		@Override
		protected final Object doInBackground(Object[] parms) {
			Playlist playlist2 = activity.playlist;

			boolean refreshNeeded = false;
			// Without a list or a bound cache service the task does nothing and reports false.
			if (playlist2 != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is the empty item.
					// isCurrentTrack is then tested only together with currentPlaylist.
					AudioItem currentAudioItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numItems = activity.playlist.size();

					for (int index = 0; index < numItems; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentTrack = item.matches(currentAudioItem);

						// Only items that the cache reports as downloaded are checked against the
						// disk.
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A flagged item loses its flag when caching is off or its file is
							// missing. An unflagged DOWNLOADED entry either regains the flag or is
							// reset to NONE, and both cases request a redraw.
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setDownloadFlag(uri, false);
									refreshNeeded = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloadFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								refreshNeeded = true;
							}
							CacheItem.CacheState state = cacheItem.state;

							// With auto-download on, a QUEUED item starts downloading if it is
							// downloadable and not live. A PLAYING or STREAMING mark on any item
							// other than the service's current track is turned into STOPPED.
							if (autoCache && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! currentPlaylist || ! isCurrentTrack)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								refreshNeeded = true;
							}
						}

						// The current track is marked STREAMING, PLAYING or PAUSED from the
						// service state. A stopped service leaves its cache state unchanged.
						if (currentPlaylist && isCurrentTrack) {
							AudioCacheService cacheService;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService = activity.audioCacheService;
									cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService = activity.audioCacheService;
									cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								refreshNeeded = true;
							} else if (activity.audioService.isPaused()) {
								cacheService = activity.audioCacheService;
								cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								refreshNeeded = true;
							}
						}
					}
				} else {
					// Without the playback service, only the download flags are reconciled; no
					// playing states are touched.
					int numItems = activity.playlist.size();

					for (int index = 0; index < numItems; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setDownloadFlag(uri, false);
									refreshNeeded = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloadFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								refreshNeeded = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			return refreshNeeded;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is always the Boolean from doInBackground. A cancelled task skips the
			// redraw.
			boolean refreshNeeded = (Boolean) result;

			if (! isCancelled()) {
				if (refreshNeeded) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/*
	 * UI Support Methods
	 */
	/**
	 * Sets the current time text (format 3:21)
	 *
	 * @param currentTime		a string representation of the current position
	 */
	private void setCurrentTimeText(String currentTime) {
		// The view is looked up lazily and cached, because onStop and playTrack reset other cached
		// views but not this one.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Starts playing a track of this list in the AudioService.
	 *
	 * @param positionIn	The index of the track, not the ID of the menu item.
	 */
	private void playTrack(int positionIn) {
		// The local index is set before the adapter lookup, so the row highlight follows even if
		// the service is missing.
		if (playlist != null) {
			playlist.setCurrentIndex(positionIn);
		}
		// The item comes from the adapter. Without an adapter, an item, or the service, nothing is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? adapter.getItem(positionIn) : null;

		if (item != null && audioService != null) {
			Intent intent;
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			intent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", positionIn);
			startService(intent);
			// Nulling titleView lets updateSeekBarAndTimes replace the title with the new track's
			// text.
			titleView = null;

			// The play intent also serves as the bind intent when the service is not bound. Once
			// bound, onServiceConnected refreshes the controls instead of this call.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarAndTimes();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds the same list, whether it is playing, paused or stopped.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());

	}

	private String buildNowPlayingText(AudioItem audioItem) {
		String thisTrack = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Metadata goes in parentheses in album, artist, year order. For example, title
				// "Song" with no album, artist "Band" and year "1999" gives "Song (Band, 1999)". A
				// remote item adds a space and its URI.
				if (haveAlbum || haveArtist || haveYear) {
					String infoText = title + " (";
					if (haveAlbum) {
						infoText = infoText + album;
						if (haveArtist) {
							infoText = infoText + ", " + artist;
						}
						if (haveYear) {
							infoText = infoText + ", " + year;
						}
					} else if (haveArtist) {
						infoText = infoText + artist;
						if (haveYear) {
							infoText = infoText + ", " + year;
						}
					} else if (haveYear) {
						infoText = infoText + year;
					}
					thisTrack = infoText + ")";
				} else {
					thisTrack = title;
				}
				if (audioItem.isRemote()) {
					if (thisTrack.length() > 0) {
						thisTrack = thisTrack + " ";
					}
					thisTrack = thisTrack + audioItem.uri;
				}
			} else {
				// Without a title, the URI alone is used, or an empty text when the URI is empty
				// too. Either way the text is wrapped in the listening_to string.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					thisTrack = audioItem.uri;
				} else {
					thisTrack = "";
				}
			}
		}

		return getString(R.string.listening_to, thisTrack);
	}

	private void applyThemeColors(int primaryMainColor) {
		// -1 means no swatch, so the primary colour comes from the toolbar theme. If that theme
		// attribute is missing, the previous primaryColor is kept.
		if (primaryMainColor == -1) {
			//The toolbar has not been set to a custom color, so we will use the toolbar theme colors
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryMainColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = primaryMainColor;
			}
		} else {
			primaryColor = primaryMainColor;
		}
		// secondaryColor starts as primaryColor and becomes the theme's inactive variant when a
		// toolbar theme exists.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint. The update methods switch to
		// primaryColor when a mode is active.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/*
	 * Playlist Management
	 */
	private void expandPlaylist() {
		// The expansion runs in the manager service. The template list is handed over through its
		// static field before the start intent, and the result comes back as a PLAYLIST_EXPANDED
		// broadcast.
		Intent intent = new Intent("com.alneza.zik.Audio629018.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629018_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio629018/playlist_1074933_794668_629018";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();

		// The template carries the path, the ID and the current modes, so the expanded list keeps
		// the user's shuffle and repeat settings.
		Audio629018_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629018_track_files);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629018_track_titles);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629018_track_descriptions);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629018_track_types);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629018_playlist.json");
		// The manager is asked to save the list after expanding, so the EXPANDED handler does not
		// save it again.
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshItem();
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		//refresh the adapter
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as click, context-menu and
			// (presumably) lifecycle listener. Later calls only swap the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629018));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is restored on every adapter refresh. Auto-play further down
		// runs only once the service is bound.
		restoreListScroll();
		if (playlist == null || audioService == null) {
			return;
		}
		// Auto play runs only when the service is stopped, or paused on another list. The request
		// is cleared either way so it never fires twice.
		if (autoPlayTrack >= 0) {
			// Auto-play does not interrupt the service while it plays or is paused on this same
			// list.
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending){
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a newly loaded playlist to the AudioService, keeping the current track if the service plays the same list
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// On return, the service holds newPlaylist. Callers assign playlist = newPlaylist first,
		// so the equals test checks whether the service already has this exact object.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (!currentPlaylist.equals(playlist)) {
					// When the service holds a different list, the method returns early and leaves
					// the service's list untouched.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the item is searched in the new list, first by item and then
					// by URI. For example, an item found at position 5 moves the new list's
					// current index to 5.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found in the new list leaves its current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state before the hand-over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Save the scroll state, playback state and current track for this playlist
	 */
	private void saveListState() {
		// The scroll position is saved as the first fully visible row. -1, meaning no row is fully
		// visible, is stored as 0.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes to the background.
					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value, the list scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * maxAge is in milliseconds and is passed to the manager. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist in the receiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.alneza.zik.Audio629018.PlaylistManager.action.LOAD", null, this, Audio629018_PlaylistManager.class);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629018_playlist.json");
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.alneza.zik.Audio629018.PlaylistManager.action.SAVE", null, this, Audio629018_PlaylistManager.class);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629018_playlist.json");
		// The list is handed over through the manager's static field before the start intent,
		// which carries only the file name.
		Audio629018_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean canWriteSettings() {
		boolean ret;
		// Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(Audio629018.this);
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Fills the track info fields for a stream item
	 */
	private void setStreamTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// Compared by identity with ShoutcastInfo.empty(). Any other non-null info fills the
		// stream status text.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lines = System.getProperty("line.separator");
			// The song title, when present, follows the item title after two line separators.
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0? audioItem.title + lines + lines + shoutcastInfo.getSongTitle() : audioItem.title;
			// A non-zero status shows as online, followed by the current/unique, peak and maximum
			// listener counts and the bitrate, one per line.
			shoutcastText = getString(shoutcastInfo.status != 0?
					R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lines
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
					+ lines
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
					+ lines
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
					+ lines
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		// May be called from a lookup callback. The dialog work is posted to uiHandler, which
		// removes progress dialog 3 before showing info dialog 2.
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setStreamTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}});
		}
	}

	/**
	 * Parks the action and track index, then asks for confirmation. OK opens this package's
	 * write-settings screen, and onActivityResult continues the flow. Cancel or back clears the
	 * parked codes.
	 */
	private void requestWriteSettingsPermission(int requestCode, int currentIndex) {
		permissionRequestCode = requestCode;
		permissionPendingCode = currentIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.alneza.zik"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionPendingCode = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionPendingCode = -1;
					}
				});
	}

	/**
	 * The storage grant is needed before a sound is set. If it is missing, the grant is requested
	 * and the method returns, and onRequestPermissionsResult finishes the action with the same
	 * code.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, int currentIndex) {
		permissionRequestCode = requestCode;
		permissionPendingCode = currentIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The system asks for a rationale when the user denied the grant before. OK then
			// repeats the request with the parked code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user before requesting the permission again
				showConfirmDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio629018.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionPendingCode = -1;
										break;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionPendingCode = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		// Already granted: the action runs at once. Codes outside 1 to 3 do nothing.
		switch (requestCode) {
			case 1:     //ringtone
				setItemAsRingtone(currentIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:     //notification
				setItemAsRingtone(currentIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:     //alarm sound
				setItemAsRingtone(currentIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// The parked codes are cleared once the action has run.
		permissionRequestCode = -1;
		permissionPendingCode = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setItemAsRingtone(int currentIndex, int ringtoneType) {
		// Checks run in this order: storage mounted, list present, valid index, not a live stream,
		// and telephony for ringtones. Only an item that passes all of them goes to
		// SetRingtoneService, together with the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			AudioItem item;

			if (playlist == null) {
				Toast.makeText(Audio629018.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				// An invalid index is treated the same as a missing item.
				item = playlist.isValidIndex(currentIndex)? playlist.getItem(currentIndex) : null;
				if (item == null) {
					Toast.makeText(Audio629018.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio629018.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						//Ringtones can only be set if the device has telephony
						Toast.makeText(Audio629018.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						Intent intent = new Intent(Audio629018.this, SetRingtoneService.class);
						intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			}
		} else {
			Toast.makeText(Audio629018.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode modeIn, String msg) {
		// The mode goes to the service, to this list, to the indicator and to preferences, so
		// getRepeatMode returns it afterwards.
		if (audioService != null) {
			audioService.setRepeatMode(modeIn);
		}
		if (playlist != null) {
			playlist.repeatMode = modeIn;
		}

		updateRepeatIndicator(modeIn);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", modeIn.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() >0) {
			showToast(msg);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode modeIn, String msg) {
		// This list is reshuffled on every switch to SHUFFLE, including when it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = modeIn;
			if (modeIn == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null? audioService.getPlaylist() : null;

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = modeIn;
			if (modeIn == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when there is no local list or
				// hasSameOrder reports a different order, so a copy that hasSameOrder says matches
				// keeps its order.
				if ((playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(modeIn);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", modeIn.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() >0) {
			showToast(msg);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color;
			// The active mode (SHUFFLE) uses primaryColor and keeps its current drawable.
			// SEQUENTIAL and unknown modes show the plain icon in secondaryColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both
			// tinted with primaryColor. OFF uses the plain icon in secondaryColor.
			switch (repeatMode) {
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the title view is missing, so the text survives into
		// onSaveInstanceState and later restores.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/*
	 * Refresh handling
	 */
	private void showRefreshItem() {

		// When the menu does not exist yet, the request is remembered in progressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshItem() {

		// Collapsing also clears any deferred spinner request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void updateSeekBarAndTimes() {
		int seekPosition;
		// The seek bar is looked up again on each call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// When the service does not hold this list, the controls reset to the idle state:
			// disabled bar, 0:00 times, the no_track title and no blinking.
			if (audioService == null || !isPlayingThisPlaylist()) {  //this list is not playing
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {   //this playlist is playing
				// When the service holds this list, the bar range is the track duration and the
				// progress is the current position. Either value reported as -1 is shown as 0:00.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status text
					// exists, or the status text is the no-track text. A title that is already
					// shown is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					seekPosition = audioService.getDuration();
					if (seekPosition != -1) {
						setTotalTimeText(TimeFormat.format(seekPosition));
					} else {
						setTotalTimeText("0:00");
					}

					// Each call during playback posts another progress update, which then reposts
					// itself while playing.
					if (audioService.isPlaying()) {  //the update timer only runs while playing
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {   //we don't have a track
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service holds this list. Progress
				// changes made by code are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}

	}

	/**
	 * Sets or resets the total time text (format 3:21)
	 *
	 * @param totalTime		a string representation of the track duration
	 */
	private void setTotalTimeText(String totalTime) {
		// The total-time view is looked up lazily and cached, like the current-time view.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void resetTitleBlink() {
		// Does nothing until the current-time view has been found, so a first blink stop can be
		// skipped.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Update the play and pause buttons
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is active and the service holds this list;
		// every other case shows play.
		boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaylist) {
				playButton.setVisibility(View.GONE);
			}else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	////////////////////////////////////
	// UI Update Event Processing
	////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored while the service holds another list. The list is redrawn after
		 * every state change.
		 */
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			int seekPosition;
			if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
				//extract the audio service state
				String stateString = intent.getStringExtra("com.alneza.zik.extra.STATE");
				intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopping resets the bar and the times. The title is blanked unless it
					// already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {    //only blank out the title if we don't have a NO_TRACK title
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBarAndTimes();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					// Pausing starts the blink timer; Playing and Preparing stop it through
					// resetTitleBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates need the seek bar and default to 0 when the extra is absent.
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text. A stopped service blanks any other title,
				// as in the Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (   audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {    //only blank out the title if we don't have a NO_TRACK title
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.alneza.zik.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a null message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	/*
	 * Ringtone/notification-related
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();

			if (!"com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing here.
				"com.alneza.zik.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
		}

	}

	/**
	 * Applies the manager's results. Loaded or expanded lists replace this one, keeping the
	 * current modes and syncing with the service. A list that is not loaded triggers an expansion,
	 * and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();

			boolean refreshPlaying = false;
			if ("com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, against the old list. It is true when the
				// service has no list or holds the same one.
				refreshPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap so that the new list adopts the user's
				// settings instead of its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();    //preserve the repeat mode when reading the specs for the updated playlist
				Playlist.ShuffleMode shuffleMode = getShuffleMode();    //preserve the shuffle mode when reading the specs for the updated playlist
				Playlist newPlaylist = Audio629018_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					//refresh the adapter
					refreshAdapter();

					updateShuffleIndicator( getShuffleMode());
					updateRepeatIndicator( getRepeatMode());
					// A loaded list is saved again through the manager. The expanded path skips
					// this because the expand request already asked the manager to save.
					savePlaylist();

					// The service receives the new list whenever it had none or held the old one,
					// so its tracks match the rows shown.
					if (refreshPlaying) {   //update the track values to the new tracks
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndTimes();

					if (   audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays by
				// expansion.
				expandPlaylist();
			} else if ("com.alneza.zik.Audio629018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as the loaded case. The spinner is hidden afterwards even when
				// no new list came back.
				refreshPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();    //preserve the repeat mode when reading the specs for the updated playlist
				Playlist.ShuffleMode shuffleMode = getShuffleMode();    //preserve the shuffle mode when reading the specs for the updated playlist
				Playlist newPlaylist = Audio629018_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					//refresh the adapter
					refreshAdapter();

					updateShuffleIndicator( getShuffleMode());
					updateRepeatIndicator( getRepeatMode());

					if (refreshPlaying) {   //update the track values to the new tracks
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.alneza.zik.Audio629018.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");

				if (statusMessage != null) {
					// valueOf throws if the status is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect, which is hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}

	}

}
