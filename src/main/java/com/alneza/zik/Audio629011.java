/*
 * Shows one fixed playlist with play, pause, previous, next, shuffle, repeat and seek controls,
 * and drives playback through AudioService. It binds to that service in onStart and unbinds in
 * onStop, sends commands as startService intents built from the service's action strings, and
 * updates its views from local broadcasts sent by the service, the ringtone service and
 * Audio629011_PlaylistManager. The playlist is either built straight from four resource arrays or
 * loaded and expanded by the playlist manager service, which hands it back through the static
 * getCurrentPlaylist after a broadcast. Shuffle and repeat modes live in a SharedPreferences file
 * and are re-applied whenever a new playlist object arrives. Saving a track as a ringtone, and
 * fetching track info, each run through several asynchronous callbacks that share state held in
 * fields.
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

public class Audio629011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

	/**
	 * Group IDs for the per-track context menu. onCreateItemContextMenu adds each entry with the
	 * group set to its action and the item ID set to the list position, so onContextItemSelected
	 * switches on the group and reads the position back from the item ID.
	 */
	private final static int LIST_ITEM_CONTEXT_RINGTONE = 1;
	private final static int LIST_ITEM_CONTEXT_NOTIFICATION = 2;
	private final static int LIST_ITEM_CONTEXT_ALARM = 3;
	private final static int LIST_ITEM_CONTEXT_SHARE = 4;
	private final static int LIST_ITEM_CONTEXT_TRACK_INFO = 6;
	private final static int LIST_ITEM_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private final static int LIST_ITEM_CONTEXT_DOWNLOAD_ONLY = 12;
	private final static int LIST_ITEM_CONTEXT_CANCEL_DOWNLOAD = 13;
	private final static int LIST_ITEM_CONTEXT_PLAY_CACHE = 14;
	private final static int LIST_ITEM_CONTEXT_PLAY_LIVE = 15;
	private final static int LIST_ITEM_CONTEXT_PAUSE_CACHE = 16;
	private final static int LIST_ITEM_CONTEXT_STOP_LIVE = 17;
	private final static int LIST_ITEM_CONTEXT_STOP_CACHE = 18;
	private final static int LIST_ITEM_CONTEXT_DELETE_FROM_CACHE = 19;

	/**
	 * Passed both as runtime-permission request codes and as the requestCode argument of
	 * saveTrackAs, so onRequestPermissionsResult and saveTrackAs can map each one to the matching
	 * RingtoneManager type.
	 */
	private final static int EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
	private final static int EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * ringtone save that had to wait for that grant.
	 */
	private final static int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * IDs handed to showDialog and matched in onCreateDialog and onPrepareDialog for the two
	 * track-info dialogs.
	 */
	private final static int DIALOG_SHOW_TRACK_INFO = 2;
	private final static int DIALOG_LOADING_PROGRESS = 3;

	private static boolean enabled = true;
	/**
	 * Static, so every instance shares it; only isParentReachable reads it.
	 */
	private static ParentChecker sharedHelper = new ParentChecker();

	private int controlsColor;
	/**
	 * Both are -1 when nothing is pending. They carry a save request across the write-settings
	 * screen, the rationale dialog and the permission prompt. pendingRingtoneType holds the list
	 * position of the track, not a RingtoneManager type: saveTrackAs stores the position in it,
	 * and onRequestPermissionsResult passes it to setRingtone as the position.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Kept and reused by showToast, so rapid taps on shuffle or repeat replace the text of one
	 * toast instead of queueing several.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyTheme replaces both in onCreate and again when the toolbar swatch
	 * arrives.
	 */
	private int accentColor = -536870913;
	private int toolbarTint = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
	 * serviceBindRequested stops onStart from calling bindService again while a bind is still
	 * pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;

	private View trackInfoView;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each tick of blinker to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Built with the no-argument constructor while the activity is created, so it posts to the
	 * main thread's looper; track-info callbacks use it to reach the UI thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int displayRotation = -1;
	private Playlist playlist;
	/**
	 * List position to start playing, taken from the launch intent's AutoPlayTrack extra; -1 means
	 * none. Whichever of refreshList or onServiceConnected first has both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 if the service is idle and then
	 * clears the flag; onCreate sets it to false.
	 */
	private boolean pendingRefresh;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheConnectionState;
	protected RecyclerView playlistView;

	private CacheSyncTask cacheTask;

	protected LinearLayoutManager layoutManager;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The refresh action of the options menu, set only while needRefresh is true. Expanding its
	 * action view serves as the busy indicator during a playlist expansion.
	 */
	private MenuItem refreshItem;

	/**
	 * Snapshot that the track-info dialog shows. All of it goes into the saved instance state, so
	 * the dialog can be rebuilt with the same content after the activity is recreated.
	 */
	boolean showingTrackInfo;
	private boolean configRetained;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running info task. Cancelling the progress dialog or destroying the activity cancels it,
	 * and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask loadTask;
	/**
	 * Track whose info is being fetched. It is parcelled into the saved state, so a recreated
	 * activity knows a lookup was in flight and onCreate treats it as restoring track info.
	 */
	AudioItem pendingItem;
	/**
	 * Compared with a live stream's URI in hasNewHtml; when they match, the stream status fetch is
	 * skipped and empty info is shown. Marked volatile so a value written on another thread is
	 * seen at once.
	 */
	volatile String lastHtml;
	/**
	 * -1 means not yet read. onCreate fills it from the theme, and it is then the argument to
	 * ColorUtils.getLabel when building the fallback share text.
	 */
	int defaultAccentColor = -1;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether onRestart reloads and whether onStop saves the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * Records that the refresh spinner should start but the menu item did not exist yet;
	 * onCreateOptionsMenu acts on it once the item is inflated.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes that
	 * item.
	 */
	private boolean needRefresh;

	/**
	 * Only the write-settings request code gets special handling. When the user granted the
	 * setting, the stored request is replayed through saveTrackAs, which then goes on to the
	 * storage-permission step; when they did not, the pending pair is cleared so a stale request
	 * cannot be replayed. Every result is still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					saveTrackAs(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 the WRITE_SETTINGS permission needs no runtime grant, so the check only asks
	 * Settings.System.canWrite on API 23 and later.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * The pending pair is stored before the dialog appears, because the dialog's callbacks run
	 * later. Confirming opens the system write-settings screen for this package with
	 * WRITE_SETTINGS_REQUEST, and onActivityResult picks the request up from there. The negative
	 * button and the cancel listener both reset the pair to -1.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.alneza.zik"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, onClick, onCancel);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument. The
	 * cancel listener covers dismissal by back press or outside touch, where neither button fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
		DialogInterface.OnCancelListener onCancel)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel).create();
		dialog.show();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			// Hands the whole playlist to the service and asks it to play the playlist's current
			// index, or 0 when there is no playlist. Nothing happens while the service is unbound.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the service is playing this list, previous and next are sent to the service.
			// Otherwise only the local cursor moves and the list is redrawn, so the next play
			// starts from the chosen track without touching whatever the service is playing.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Turn on shuffle.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					// Turn off shuffle
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF, with a toast naming the new mode.
			case R.id.indicator_repeat:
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
				}
				break;
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
	 * it as Audio629011_playlist.json. The result comes back as a PLAYLIST_EXPANDED broadcast
	 * handled in PlaylistManagerReceiver, and the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.alneza.zik.Audio629011.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio629011_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio629011/playlist_1074933_794668_629011";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The placeholder is published statically before the service starts, so the manager sees
		// this activity's path, id and current shuffle and repeat modes while it builds the
		// expanded list.
		Playlist placeholderPlaylist = builder.build();
		Audio629011_PlaylistManager.setCurrentPlaylist(placeholderPlaylist);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629011_track_files);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629011_track_titles);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio629011_track_descriptions);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629011_track_types);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629011_playlist.json");
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The item ID carries the list position set in onCreateItemContextMenu; -1 marks an entry that
	 * is not a track action and goes to super. Each handled group returns true even when a check
	 * stops it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// The ringtone, alarm and notification groups first make sure settings can be written,
		// which may send the user to the system screen; saveTrackAs then handles the storage
		// permission before the save itself.
		switch (item.getGroupId()) {
			case LIST_ITEM_CONTEXT_RINGTONE:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						saveTrackAs(EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, position);
					}
					else {
						requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, position);
					}
				}
				break;
			case LIST_ITEM_CONTEXT_ALARM:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						saveTrackAs(EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, position);
					}
					else {
						requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, position);
					}
				}
				break;
			case LIST_ITEM_CONTEXT_NOTIFICATION:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						saveTrackAs(EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
					}
					else {
						requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
					}
				}
				break;
			// Shares a plain-text listening line built by getListeningText. When the playlist or
			// the item is missing, a toast is shown and the menu event is still consumed.
			case LIST_ITEM_CONTEXT_SHARE:
				if (showShareMenu) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String content = getListeningText(item2);
							if (content.length() == 0) {
								content = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultAccentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, content);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
								show();
							return true;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return true;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only downloadable items that are not live streams are queued. A bound cache service
			// is called directly; otherwise the same request goes to AudioCacheService as a
			// DOWNLOAD intent with AUTOPLAY set to false.
			case LIST_ITEM_CONTEXT_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(item2.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.alneza.zik.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			// Builds a play intent for the chosen position and wraps it in a PendingIntent that
			// the cache service fires once the download finishes, so playback can begin even if
			// this activity is gone by then.
			case LIST_ITEM_CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (item2.isDownloadable() && !item2.type.isLiveStream()) {
							// PendingIntents whose intents match except for extras and that share
							// a request code are merged by the platform, so both pending intents
							// here take fresh codes from IdGenerator so as not to overwrite one
							// another's extras.
							int requestCode = IdGenerator.next();
							Playlist newPlaylist = playlist;
							String title = item2.title;
							Intent playIntent = new Intent("com.alneza.zik.audio.action.PLAY", null, this,
								AudioService.class);
							playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
							if (newPlaylist != null) {
								playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", newPlaylist.id);
							}
							playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
								Audio629011_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.alneza.zik.extra.TITLE", title);
							}
							// Wrapped so the audio service can reload the saved playlist file
							// itself when it starts from the pending intent without this activity.
							Intent loadIntent = Audio629011_PlaylistManager.createLoadIntent(this,
								"Audio629011_playlist.json");
							playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent,
								0);
							if (playPendingIntent != null) {
								// Start downloading; the pending intent starts playback once the download is done.
								if (cacheService != null) {
									cacheService.download(item2.uri, false, true, playPendingIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.alneza.zik.extra.FROM_URI", item2.uri);
									cacheIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							}
						}
					}
				}
				break;
			case LIST_ITEM_CONTEXT_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case LIST_ITEM_CONTEXT_PLAY_CACHE:
			case LIST_ITEM_CONTEXT_PLAY_LIVE:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop only act when the position is the current track of the same playlist
			// the service holds. Auto-resume is turned off and the start position reset first, so
			// the service does not pick the track back up on its own.
			case LIST_ITEM_CONTEXT_PAUSE_CACHE:
				if (audioService != null && playlist != null) {
					boolean onCurrentList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (onCurrentList) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case LIST_ITEM_CONTEXT_STOP_LIVE:
				if (audioService != null && playlist != null) {
					boolean onCurrentList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (onCurrentList) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// Resets the saved playback progress for that URI to 0. For the current track of the
			// service's list it also seeks to 0. The list is redrawn only when something was
			// reset; with no cache service and a track that is not current, nothing changes.
			case LIST_ITEM_CONTEXT_STOP_CACHE:
				if (audioService != null && playlist != null) {
					boolean dirty = false;
					boolean onCurrentList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (onCurrentList) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						dirty = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
							dirty = true;
						}
					}
					if (dirty) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case LIST_ITEM_CONTEXT_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(item2.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.alneza.zik.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.alneza.zik.extra.FROM_URI", item2.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// lookup for pendingItem.
			case LIST_ITEM_CONTEXT_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						this.pendingItem = item2;
						showDialog(DIALOG_LOADING_PROGRESS);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio629011_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the views, restores saved state, then picks how to get the playlist. If the manager
	 * service is idle, an expandable playlist is loaded from its saved file and a fixed one is
	 * built at once from the resource arrays. If the manager is busy, the playlist arrives later
	 * through PlaylistManagerReceiver. Binding and receiver registration wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629011_activity_title);
		// The controls layout is inflated into the stub, and setting NO_ID leaves the inflated
		// view's own IDs, such as music_controls used by onToolbarSwatchReady, in place.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// Locate the list view.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultAccentColor == -1) {
			defaultAccentColor = ColorUtils.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		// A parcelled pendingItem means a track-info lookup was running, so it counts as restoring
		// track info even when the dialog itself was not yet showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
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
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreating after rotation does not
		// trigger autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, passed as the playlist file's maximum
		// age. When the track-info dialog is showing or being restored, 0 is passed instead.
		if (!Audio629011_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629011_track_types,
				R.array.Audio629011_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMillis;
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAgeMillis = 1000 * 60 * 60 * 24;
				}
				else {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// A fixed playlist needs no manager service: it is built in place with the saved
				// shuffle and repeat modes and the class name as its id, so isSamePlaylist can
				// recognise it inside the service later.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio629011/playlist_1074933_794668_629011";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio629011_track_files,
					R.array.Audio629011_track_titles, R.array.Audio629011_track_descriptions,
					R.array.Audio629011_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			// On a fresh start the flags are worked out here. After recreation they came from the
			// saved state. The spinner is restarted only while an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio629011_track_types,
					R.array.Audio629011_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio629011_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * turns off the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the menu item exists, its action view is expanded now. Otherwise progressWhenReady is set
	 * so onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void startRefreshProgress()
	{
		boolean setProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			setProgress = false;
		}
		this.progressWhenReady = setProgress;
	}

	/**
	 * Builds the listening_to text. The title is followed by whatever album, artist and year exist
	 * in parentheses, in that order and separated by commas; remote items then get their URI. For
	 * example, title "Song", album "A", no artist, year "1999", local file gives "Song (A, 1999)".
	 * Without a title only the URI is used. A null item, or one with no title and no URI, gives
	 * the format wrapped around an empty string.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String yearText = item.year;
				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + albumName;
						if (hasArtist) {
							title = title + ", " + artistName;
						}
						if (hasYear) {
							title = title + ", " + yearText;
						}
					}
					else if (hasArtist) {
						title = title + artistName;
						if (hasYear) {
							title = title + ", " + yearText;
						}
					}
					else if (hasYear) {
						title = title + yearText;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
			else {
				String source = item.uri;
				if (source != null && source.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
	 * PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.alneza.zik.Audio629011.PlaylistManager.action.LOAD", null, this,
			Audio629011_PlaylistManager.class);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629011_playlist.json");
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager reads the list to save from the static setCurrentPlaylist, so it has to be
	 * published before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.alneza.zik.Audio629011.PlaylistManager.action.SAVE", null, this,
			Audio629011_PlaylistManager.class);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629011_playlist.json");
		Audio629011_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, redraws the indicator, stores
	 * the mode under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showText)
	{
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// When the service holds the same object as the activity, it was already shuffled above,
		// and hasSameOrder keeps it from being shuffled a second time. A service list with a
		// different order, or any service list when there is no local one, is shuffled on its own.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null && !servicePlaylist.hasSameOrder(this.playlist)) {
					servicePlaylist.shuffle();
				}
				else if (this.playlist == null) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so loadShuffleMode sees the new value at once;
		// getShuffleMode reads this key before any other source.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (showText != null && showText.length() > 0) {
			showToast(showText);
		}
	}

	/**
	 * OFF shows the plain icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
	 * accent colour, and ALL_TRACKS shows the plain icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its own setter, while the local playlist's field is set
	 * directly; the mode is then stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (showText != null && showText.length() > 0) {
			showToast(showText);
		}
	}

	/**
	 * The pause button shows only when the service reports playing and the list it plays is this
	 * one; in every other case the play button shows. Exactly one of the two is visible after each
	 * call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlayingCurrentPlaylist()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}

	/**
	 * -1 asks for the toolbar theme's primary colour. If the theme attribute is missing,
	 * accentColor keeps its previous value. The inactive tint for shuffle and repeat is derived
	 * from the accent through the same theme when it exists and otherwise equals the accent.
	 */
	private void applyTheme(int color)
	{
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				this.accentColor = color;
			}
		}
		else {
			this.accentColor = color;
		}
		toolbarTint = this.accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		ImageView play = (ImageView)(findViewById(R.id.play));
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)(findViewById(R.id.pause));
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)(findViewById(R.id.track_title));
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)(findViewById(R.id.time_current));
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)(findViewById(R.id.prev));
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)(findViewById(R.id.next));
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)(findViewById(R.id.indicator_shuffle));
		if (shuffle != null) {
			shuffle.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)(findViewById(R.id.indicator_repeat));
		if (repeat != null) {
			repeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)(findViewById(R.id.time_total));
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Every entry uses its group as the action and the list position as its item ID, which is how
	 * onContextItemSelected finds the track again. The ringtone entry is added only on devices
	 * with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = null;
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(LIST_ITEM_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(LIST_ITEM_CONTEXT_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(LIST_ITEM_CONTEXT_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(LIST_ITEM_CONTEXT_ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(LIST_ITEM_CONTEXT_SHARE, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions, such as an adapter's "no position", are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The toast is created once with empty text and afterwards only has its text replaced; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll. Autoplay starts only if the service is stopped, or paused on a different
	 * list, so a paused track of this list is not restarted. autoPlayTrack is cleared even when it
	 * did not start; if the service is not yet bound, both requests wait for onServiceConnected.
	 */
	private void refreshList()
	{
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio629011));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean onCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !onCurrentList)) {
						// Start playing the desired position in the list.
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else {
					if (!pendingRefresh) {
						return;
					}
					boolean onCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !onCurrentList)) {
						// Start playing the desired position in the list.
						playTrack(0);
					}
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads the per-activity preferences file from getPreferences, which is a different file from
	 * the one getPrefs returns; 0 is used when nothing was saved yet.
	 */
	private void restoreScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION mapped to 0, and alongside it the
	 * playlist's player state and current index.
	 */
	private void saveScroll()
	{
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Returns true if this activity's playlist is the one being played back by the
	// audio playback service. Returns false if the service is not connected.
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlayingCurrentPlaylist = false;
		if (audioService != null && this.playlist != null) {
			isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlayingCurrentPlaylist;
	}

	/**
	 * A backgroundTint of -1 leaves the controls background as it is, while the accent colour is
	 * applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundTint, int accentColor)
	{
		if (backgroundTint != -1) {
			this.controlsColor = backgroundTint;
			LinearLayout root = (LinearLayout)findViewById(R.id.music_controls);
			if (root != null) {
				root.setBackgroundColor(this.controlsColor);
			}
		}
		applyTheme(accentColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The refresh action stays only while needRefresh is true; any spinner request made before the
	 * menu existed is started here. The return value is whatever the three-argument super call
	 * returns.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean rtnValue = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is reset here on every rebuild, so it never points at an item from an older
		// menu.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		if (super.onCreateOptionsMenu(inflater, menu, false)) {
			rtnValue = true;
		}
		return rtnValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rtnValue = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.share:
				// Order of sources: the service's now-playing text, unless it equals the no_track
				// string, plus the URI for remote items; otherwise the local current item through
				// getListeningText; otherwise the fallback built from defaultAccentColor.
				String content2 = "";
				if (audioService != null && audioService.hasTrack()) {
					String listeningText = audioService.getNowPlayingText();
					if (listeningText != null && listeningText.length() > 0 && !listeningText.equals(getString(R.string.no_track))) {
						content2 = getString(R.string.listening_to, listeningText);
					}
					AudioItem displayedItem = audioService.getCurrentItem();
					if (displayedItem != null) {
						if (displayedItem.isRemote()) {
							if (content2.length() > 0) {
								content2 += " ";
							}
							content2 += displayedItem.uri;
						}
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						content2 = getListeningText(playlist.getCurrentItem());
					}
				}
				if (content2.length() == 0) {
					content2 = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultAccentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, content2);
				startActivity(shareIntent);
				rtnValue = true;
				break;
			case R.id.refresh:
				saveScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				rtnValue = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rtnValue = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				rtnValue = true;
				break;
			// The shuffle cases leave rtnValue false, so super.onOptionsItemSelected is also
			// called for them. The repeat cases consume the event only when a playlist exists.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				rtnValue = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				rtnValue = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					rtnValue = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					rtnValue = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					rtnValue = true;
				}
				break;
			default:
				break;
		}
		if (!rtnValue) {
			rtnValue = super.onOptionsItemSelected(item);
		}
		return rtnValue;
	}

	/**
	 * The scroll position is written on every pause, so restoreScroll can bring it back in
	 * refreshList even after the process has ended.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScroll();
		configRetained = false;
	}

	/**
	 * Track-info dialog: the OK button and cancel both clear showingTrackInfo, so
	 * onSaveInstanceState stops restoring it. Progress dialog: cancel stops the lookup and removes
	 * the dialog, so the next showDialog builds a fresh one; when no task is running, cancel
	 * leaves the dialog registered.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
			}
			break;
			case DIALOG_LOADING_PROGRESS:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING_PROGRESS);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// Each section (artist, album, year, stream status, description) has a heading, a
				// divider and a text view; all three are hidden when its string is null or empty.
				// trackInfoView is the view inflated in onCreateDialog, so onCreateDialog has to
				// run first.
				if (showingTrackInfo && trackInfoView != null) {
					TextView scrollText;
					View trackInfoView2;
					String trackTitle;
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						trackTitle = trackInfoTitle;
						if (trackTitle != null && trackTitle.length() > 0) {
							trackTitle = trackInfoTitle;
						}
						else {
							trackTitle = getString(R.string.track_has_no_title);
						}
						titleText.setText(trackTitle);
					}
					trackInfoView2 = trackInfoView.findViewById(R.id.artist_heading);
					View header = trackInfoView.findViewById(R.id.artist_line);
					scrollText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.VISIBLE);
						}
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (scrollText != null) {
							scrollText.setText(trackInfoArtist);
							scrollText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.GONE);
						}
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (scrollText != null) {
							scrollText.setVisibility(View.GONE);
						}
					}
					trackInfoView2 = trackInfoView.findViewById(R.id.album_heading);
					header = trackInfoView.findViewById(R.id.album_line);
					scrollText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.VISIBLE);
						}
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (scrollText != null) {
							scrollText.setText(trackInfoAlbum);
							scrollText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.GONE);
						}
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (scrollText != null) {
							scrollText.setVisibility(View.GONE);
						}
					}
					trackInfoView2 = trackInfoView.findViewById(R.id.year_heading);
					header = trackInfoView.findViewById(R.id.year_line);
					scrollText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.VISIBLE);
						}
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (scrollText != null) {
							scrollText.setText(trackInfoYear);
							scrollText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.GONE);
						}
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (scrollText != null) {
							scrollText.setVisibility(View.GONE);
						}
					}
					trackInfoView2 = trackInfoView.findViewById(R.id.shoutcast_heading);
					header = trackInfoView.findViewById(R.id.shoutcast_line);
					scrollText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.VISIBLE);
						}
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (scrollText != null) {
							scrollText.setText(trackInfoShoutcast);
							scrollText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.GONE);
						}
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (scrollText != null) {
							scrollText.setVisibility(View.GONE);
						}
					}
					trackInfoView2 = trackInfoView.findViewById(R.id.description_heading);
					header = trackInfoView.findViewById(R.id.description_line);
					scrollText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.VISIBLE);
						}
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (scrollText != null) {
							scrollText.setText(trackInfoDescription);
							scrollText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description text has its height; an earlier scrollTo would be
								// clamped to zero. trackInfoScrollY is 0 for fresh info and the
								// saved offset after recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (trackInfoView2 != null) {
							trackInfoView2.setVisibility(View.GONE);
						}
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (scrollText != null) {
							scrollText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live streams fetch their status unless their URI equals lastHtml, in which case
			// empty info is shown at once. Assets are read through AssetManager.openFd and other
			// tracks through StreamInfoTask. Every path ends in showTrackInfo or one of the posted
			// runnables, which close the progress dialog.
			case DIALOG_LOADING_PROGRESS:
				if (pendingItem != null) {
					final AudioItem pendingItem2 = pendingItem;
					if (pendingItem2.type.isLiveStream()) {
						boolean newHtml = hasNewHtml(pendingItem2.uri);
						if (newHtml) {
							pendingItem = pendingItem2;
							StreamStatusTask.LoadCallback callback = new Audio629011_StreamInfoCallback(this, pendingItem2);
							loadTask = new StreamStatusTask(callback);
							((StreamStatusTask)loadTask).execute(pendingItem2.uri);
						}
						else {
							showTrackInfo(pendingItem2, ShoutcastInfo.empty());
						}
					}
					else {
						pendingItem = pendingItem2;
						TrackInfoCallback callback = new Audio629011_TrackInfoCallback(this, pendingItem2);
						if (pendingItem2.isAsset()) {
							loadTask = new AssetInfoTask(callback);
							try {
								String source = pendingItem2.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when it is set;
								// for example folder "music" and URI "a.mp3" open "music/a.mp3".
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + source : source;
								((AssetInfoTask)loadTask).execute(getAssets().openFd(path));
							}
							catch (IOException e) {
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio629011_EmptyTrackInfoRunnable(this, pendingItem2));
								}
							}
						}
						else {
							loadTask = new StreamInfoTask(callback);
							((StreamInfoTask)loadTask).execute(pendingItem2.uri);
						}
					}
				}
				else if (handler != null) {
					// Posting an error runnable covers the case where the progress dialog is being
					// re-prepared after pendingItem was already cleared.
					handler.post(new Audio629011_TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * True only for a non-null URI that differs from lastHtml; null gives false.
	 */
	private boolean hasNewHtml(String urlString)
	{
		boolean hasNewHtml = false;
		if (urlString != null) {
			hasNewHtml = !urlString.equals(lastHtml);
		}
		return hasNewHtml;
	}

	/**
	 * Task callbacks call this method. The task references are cleared at once, and all view and
	 * dialog work is posted to the main-thread handler, because showDialog and removeDialog must
	 * run on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_LOADING_PROGRESS);
						String shoutcastText;
						// ShoutcastInfo.empty() is compared by identity, so only that exact
						// instance counts as having no stream data. For a stream, the song title
						// follows the track title after a blank line, and the status lines say
						// online for any non-zero status.
						if (info != null && info != ShoutcastInfo.empty()) {
							// This is a shoutcast stream.
							String endLine = System.getProperty("line.separator");
							if (info.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + endLine + endLine + info.getSongTitle();
							}
							else {
								trackInfoTitle = item.title;
							}
							shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								endLine + getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) + endLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + endLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + endLine +
								getString(R.string.metadata_bitrate, info.bitrate);
						}
						else {
							trackInfoTitle = item.title;
							shoutcastText = "";
						}
						trackInfoShoutcast = shoutcastText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_SHOW_TRACK_INFO);
						hasNewHtml(item.uri);
					}
				});
		}
	}

	/**
	 * An empty grantResults array, as when the prompt is interrupted, counts as denied. The
	 * pending pair is cleared afterwards whatever the outcome, including request codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only expandable playlists are refreshed when coming back from the background. An EXPANDED
	 * status triggers a new expansion, and SAVED reloads the file with the one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio629011_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The dialog's scroll offset is read from the live view, because trackInfoScrollY only holds
	 * the value last restored or reset.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		boolean showingTrackInfo = this.showingTrackInfo;
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The flag is set only while the activity hands over to a new instance on a configuration
	 * change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binding and receiver registration are paired with onStop. The null checks on the receivers
	 * and the bind flags keep a second onStart from registering or binding twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if needed; audioService is set only when
		// onServiceConnected runs.
		if (!serviceBound && !serviceBindRequested) {
			// Bind to the audio playback service.
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Registered through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach these receivers.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.alneza.zik.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
					ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
				"com.alneza.zik.Audio629011.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioServiceFilter.addAction("com.alneza.zik.Audio629011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioServiceFilter.addAction("com.alneza.zik.Audio629011.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioServiceFilter.addAction("com.alneza.zik.Audio629011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioServiceFilter.addAction("com.alneza.zik.Audio629011.PlaylistManager.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
					audioServiceFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleOption != null) {
			SubMenu subMenu = shuffleOption.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = subMenu.findItem(checkId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
		if (repeatOption != null) {
			SubMenu subMenu = repeatOption.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(checkId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Holds the shuffle and repeat modes under a fixed file name that does not depend on this
	 * activity class.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.alneza.zik.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Stored names go back through valueOf, so a stored string that matches no constant throws
	 * IllegalArgumentException. A missing key gives SEQUENTIAL (REPEAT_MODE gives OFF in
	 * loadRepeatMode).
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	// Returns the repeat mode that should be applied for the current playlist.
	private Playlist.RepeatMode getRepeatMode()
	{
		// The playlist and service fallbacks apply only when loadRepeatMode returns null, which
		// happens only when getPrefs returns null; getShuffleMode works the same way.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Returns the shuffle mode that should be applied for the current playlist.
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The playlist file is saved only while the manager is neither saving nor expanding, so a
	 * write in progress is not started again. The cached titleView and seekBar are dropped, so
	 * they are looked up again after restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio629011_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Collapses the spinner if it is showing and cancels any pending start still waiting for the
	 * menu.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Cancels the info task and drops the service reference before super, so no callback finds a
	 * half-destroyed activity through them; blinker is stopped so it stops touching the time
	 * label.
	 */
	@Override
	public void onDestroy()
	{
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs on the main thread after bindService. It reads the service from the binder's reference,
	 * which may yield null, restarts the blink for a paused track of this list, reconciles the two
	 * playlists and then serves any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			Playlist servicePlaylist;
			// If the service already plays a non-empty playlist that isSamePlaylist as ours, the service's
			// instance is adopted so both share one current index and state. If the service has an
			// empty playlist or none, ours is handed to it. A different non-empty playlist is left
			// untouched.
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// autoPlayTrack takes priority over pendingRefresh, and both are cleared once
				// playback starts, so refreshList does not start a second track.
				if (autoPlayTrack >= 0) {
					// Start playing the desired position in the list.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at the shared cache file and the
	 * activity-specific cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCacheKey("audio_cache.dat");
			cacheService.mergeAndDelete("Audio629011_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheConnectionState = null;
		}
	};

	// Toggles the current time label to make it blink while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Does nothing while the label has not been looked up, so stopping the blink cannot leave an
	 * unknown view hidden.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reschedules itself once a second while the service reports playing, and stops without
	 * rescheduling once it does not. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the seek bar up each time, because onStop clears the field. The bar is live only while
	 * the service plays this list: it then takes duration, position and title from the service and
	 * starts progressUpdater. In every other case the whole control strip is reset to its idle
	 * state.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is overwritten only when no title is shown yet or it still reads
					// no_track, so a message set by a broadcast, such as an error, is not replaced
					// on each update.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user's touch seek, and the service is told to seek only
				// when it plays this list; changes made in code through setProgress leave playback
				// alone.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean isTouch)
					{
						if (isTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// player controls
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reuses the cached seek bar when there is one and otherwise looks it up.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * False for a missing cache service and for a null or empty file name; otherwise it checks
	 * that the file at the path the cache service reports exists.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping the service's current track if it is in the list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Tries to keep the service's track. When the service's index does not point
					// at the item it is playing, the item is looked up in the new list, first by
					// identity and then by URI; for example, if the service plays an item whose
					// URI is now at position 4, the new list's cursor moves to 4. An index the new
					// list does not have leaves its cursor as it is.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Gives "audio_event" every time.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText keeps the shown title; other code compares it with no_track, and
	 * onSaveInstanceState stores it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The local cursor moves before the item is read, and the item comes from the adapter, not
	 * from the playlist. With no service reference, nothing beyond the cursor move happens.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		else {
			item = null;
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				titleView = null;
				// If the service is known but the binding was lost, the same intent is used to
				// bind again, and onServiceConnected refreshes the controls; a live binding
				// refreshes them here.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and telephony for the ringtone type only. Each failure shows its own toast, and
	 * success hands the item and the playlist folder to SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Records the request first, because the rationale dialog and the permission prompt answer
	 * later. The positive button requests the permission with pendingRequestCode, and
	 * onRequestPermissionsResult finishes the save.
	 */
	private void saveTrackAs(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		// When storage permission is already granted, the save runs straight away and the pending
		// pair is cleared.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission.
								ActivityCompat.requestPermissions(Audio629011.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(message, onClick, onCancel);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else {
			// Permission has already been granted.
			switch (requestCode) {
				case EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Assigned in onCreate, before onStart and onStop register and unregister receivers through
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's list, so another
	 * playlist's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.alneza.zik.extra.STATE");
					intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
					// The state extra is parsed with valueOf, so a missing or unknown name throws.
					// Preparing shows the pause button and a reset position before sound starts,
					// and Stopped clears the title unless it already reads no_track.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							// Reset the seek bar.
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// Reset the seek bar.
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track. While the service is stopped, a real title
					// already shown is replaced by an empty one instead of the new text.
					String nowPlaying = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.alneza.zik.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Takes the playlists produced by the manager service. On LOADED and EXPANDED the new list
	 * gets the stored modes, is synced to the service and shown; LOADED also saves it again.
	 * NOT_LOADED falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alneza.zik.Audio629011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the list being replaced: the service is updated only when it has
				// no list or already plays the same playlist, so a different playlist that is
				// playing is left alone.
				boolean updateService = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist2 = Audio629011_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.alneza.zik.Audio629011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.alneza.zik.Audio629011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist2 = Audio629011_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.alneza.zik.Audio629011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.alneza.zik.Audio629011.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.alneza.zik.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the playback state.
	final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean>
	{
		Audio629011 activity;
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Runs on a worker thread and checks isCancelled on every item. With a service, each
			// cached item's downloaded flag is matched to the file on disk, queued items start
			// downloading when auto-download is on, stale PLAYING or STREAMING marks become
			// STOPPED, and the item being played in this list gets PLAYING, STREAMING or PAUSED.
			// Without a service only the flags are reconciled.
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadMissing = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean onCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = onCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					cacheChanged = false;
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							boolean isPlayingItem = item.matches(playingItem);
							// A downloaded flag without a file, or with caching off, is cleared. A
							// DOWNLOADED state without the flag either gets the flag, when the
							// file exists, or is reset to NONE.
							if (activity.cacheService.isDownloaded(source)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(source);
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										// The saved file is gone, so clear the flag.
										activity.cacheService.setDownloadFlag(source, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloadFlag(source, true);
									}
									else {
										// If the file is missing, reset to none.
										activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadMissing && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!onCurrentList || !isPlayingItem)) {
									// The song isn't playing anymore.
									activity.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The playing item's state is set on every run even if it did not
							// change, so cacheChanged becomes true and the list is redrawn. When
							// the service is neither playing nor paused, the item is skipped.
							if (onCurrentList && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
								}
								cacheChanged = true;
							}
						}
					}
				}
				else {
					// Without a service no item counts as playing, so only the download flags are
					// compared with the files on disk.
					int len = activity.playlist.size();
					cacheChanged = false;
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							if (activity.cacheService.isDownloaded(source)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(source);
								if (cacheItem.downloaded) {
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloadFlag(source, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloadFlag(source, true);
									}
									else {
										// If the file is missing, reset to none.
										activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.cacheService;
			}
			return Boolean.valueOf(cacheChanged);
		}
		@Override
		protected void onCancelled()
		{
		}
		/**
		 * Runs on the main thread and redraws the list only when the task was not cancelled and
		 * some cache state changed.
		 */
		@Override
		protected void onPostExecute(Boolean cacheChanged)
		{
			if (!isCancelled() && cacheChanged.booleanValue() && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
