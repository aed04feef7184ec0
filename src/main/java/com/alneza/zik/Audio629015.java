/*
 * Runs a screen that lists the tracks of one playlist and drives playback in AudioService through
 * play, pause, stop, previous, next, seek, shuffle and repeat controls. It binds to AudioService
 * in onStart and unbinds in onStop, while actual playback stays in the service. The playlist is
 * either built straight from string-array resources or, when those resources make it expandable,
 * loaded, expanded and saved by Audio629015_PlaylistManager, which reports back through local
 * broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver broadcasts and a
 * one-second polling runnable refresh the controls, and both only act when the service holds a
 * playlist that isSamePlaylist this one. Shuffle and repeat modes persist in shared preferences,
 * and each row's context menu offers track info, sharing, and setting the track as a ringtone,
 * notification or alarm sound after permission checks.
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu callback target that refreshPlaylistView hands to PlaylistAdapter, so row taps
 * arrive in onItemClick and context menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio629015 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * for the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	// Preference keys/values
	private final static String SHUFFLE_STATE_KEY = "PLAYLIST_MODE";
	/**
	 * The shuffle and repeat keys are written to the fixed-name file from getSettingsPreferences,
	 * while the list index, player state and current track keys go to this activity's own
	 * getPreferences file, so the two sets live in different preference files.
	 */
	private final static String REPEAT_STATE_KEY = "REPEAT_MODE";
	private final static String LIST_INDEX_SAVE_KEY = "listIndex";
	private final static String PLAYER_STATE_SAVE_KEY = "playerState";
	private final static String CURRENT_TRACK_SAVE_KEY = "currentTrack";

	/**
	 * Intent extra holding a zero-based track index to start on launch; onCreate reads it only
	 * when there is no saved instance state, so a rotation does not restart the track.
	 */
	private final static String AUTOPLAY_TRACK_INDEX_KEY = "AutoPlayTrack";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view is missing; it is
	 * saved under STATUS_TEXT and compared with the no_track string to decide whether a title may
	 * be overwritten.
	 */
	private String statusText;
	private TextView trackTitleView;
	/**
	 * One Toast reused by showToast, so rapid toggles of shuffle or repeat replace the visible
	 * message instead of queueing several.
	 */
	private Toast toast = null;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private SeekBar progressBar;

	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A value of -1 means no request; the first of refreshPlaylistView or onServiceConnected to
	 * see both a playlist and a service consumes the index and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no explicit index is pending, the first track (index 0) is played under the
	 * same conditions as autoPlayTrack; onCreate starts it false.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which sets it back
	 * to false.
	 */
	private boolean retainingInstance;

	/**
	 * cacheBound and audioCacheService are set in cacheServiceConnection; while audioCacheService
	 * is null the context-menu cache actions fall back to sending intents to AudioCacheService
	 * instead of calling it directly.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheCallback;

	/**
	 * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the started state.
	 */
	private CacheSyncTask cacheSyncTask;

	// Receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the action: STATE_CHANGED swaps play and pause buttons, resets or
		 * refreshes progress and starts or stops the blinking time; POSITION_CHANGED moves the
		 * seek bar and time label; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
		 * message as the title. TRACK_CHANGED is in the filter registered in onStart but matches
		 * no branch here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds a playlist that isSamePlaylist this
			// screen's, so playback started from another screen never drives these controls.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be the exact name of an AudioService.PlaybackState
				// constant, because the switch below converts it with valueOf, which throws on any
				// other string and on null.
				String state = intent.getStringExtra("com.alneza.zik.extra.STATE");
				intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);

				// Update buttons and progress bar
				switch (AudioService.PlaybackState.valueOf(state)) {
					// onStop nulls progressBar, so the seek bar is looked up again here before
					// being reset to 0.
					case Stopped: {
						if (progressBar == null)
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressBar != null)
							progressBar.setProgress(0);

						setCurrentTime("0:00");
						updateControlButtons(false);
						stopBlinking();

						// Blanks the title unless it already shows the no_track placeholder, so
						// the placeholder set by updatePlayerUi survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}
					// Preparing shows the service's now-playing text and the pause button at once,
					// before any position updates arrive, and zeroes the progress from the
					// previous track.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updateControlButtons(true);
						stopBlinking();

						if (progressBar != null)
							progressBar.setProgress(0);

						setCurrentTime("0:00");
						break;
					}
					// updatePlayerUi re-reads duration and position from the service and restarts
					// the one-second progress polling while playing.
					case Playing: {
						updatePlayerUi();

						updateControlButtons(true);
						stopBlinking();
						break;
					}
					// Only the paused state starts the blinker; every other state calls
					// stopBlinking, which forces the time label visible again.
					case Paused: {
						updateControlButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}
					default:
						break;
				}

				// Every row is rebound after any state change, whichever state arrived.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent; TimeFormat turns the same value
				// into the label text that sits beside the bar.
				if (progressBar != null) {
					int position = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					String timeString = TimeFormat.format(position);
					setCurrentTime(timeString);
				}
			} else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track placeholder; non-empty text is
				// blanked instead while the service is stopped and the title is not already the
				// placeholder, matching what the Stopped branch shows.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			} else if ("com.alneza.zik.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title unchanged.
				String message = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}


	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR actions while the screen is started,
	 * since onStart registers it with the local broadcast manager and onStop removes it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.alneza.zik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	private static String getAnalyticsEventName() {
		return "audio_event";
	}
	

	/**
	 * Each tick flips the current-time label: timeVisible starts false, so the first tick hides
	 * the label, the second shows it, and so on. The Paused branch and onServiceConnected start
	 * it; stopBlinking stops it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Read and flipped by the blinker runnable; being an instance field, its declaration after
	 * blinker does not matter at run time.
	 */
	private boolean timeVisible = false;

	/**
	 * Created when the activity object is built on the main thread, so runnables posted to it by
	 * showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the chain ends by itself on pause or stop. updatePlayerUi starts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar is given -1, which
					// ProgressBar clamps to its minimum, and the label is reset to 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						String timeString = TimeFormat.format(position);
						setCurrentTime(timeString);
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						progressBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// Display rotation when the activity was created
	private int displayRotation = -1;

	// Builds the share text for a track
	private String buildNowPlayingText(AudioItem item) {
		// Returns the share text for one track, always passed through the listening_to format
		// string, so even an item with no title and no uri yields the formatted text around an
		// empty string.
		String nowPlayingText = "";
		
		if (item != null) {
			String baseText = item.title;
			if (baseText != null && baseText.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Only the non-empty fields are joined with ", " in album, artist, year order; for
				// title "Song", no album, artist "Band" and year "1999" the result is "Song (Band,
				// 1999)", and with none of the three the title stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					baseText+=" (";
					if (hasAlbum) {
						baseText+=album;
						if (hasArtist) {
							baseText+=", "+artist;
							if (hasYear)
								baseText+=", "+year;
						}
						else if (hasYear) {
							baseText+=", "+year;
						}
					}
					else if (hasArtist) {
						baseText+=artist;
						if (hasYear)
							baseText+=", "+year;
					}
					else if (hasYear) {
						baseText+=year;
					}
					
					baseText+=")";
				}
				
				// Remote items also carry their uri after a space, so the shared text links to the
				// stream, for example "Song (Band) " followed by the uri.
				if (item.isRemote()) {
					if (baseText.length() > 0)
						baseText+=" ";
					
					baseText+=item.uri;
				}

				nowPlayingText = baseText;
			}
			else {
				// Without a title the uri alone is used, and only when it is non-empty; album,
				// artist and year are then ignored.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	// Context menu selection
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; each starts true and no method of this class assigns
	 * them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu instead of
	 * pinning it.
	 */
	private boolean showShareAction = true;

	/**
	 * On connection it refreshes the controls, reconciles the service's playlist with this
	 * screen's, then runs any pending auto-play and finally redraws the shuffle and repeat icons;
	 * the auto-play must come after reconciliation so it plays from the playlist the service now
	 * holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder localizedBinder = (ServiceBinder) binder;
			// The binder exposes the service through serviceRef; the null checks that follow allow
			// get() to return null.
			audioService = (AudioService) localizedBinder.serviceRef.get();

			serviceBound = true;

			updatePlayerUi();

			// Resumes the time blinking when the service is already paused on this playlist, since
			// no STATE_CHANGED broadcast arrives for a state that does not change.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();

				}
			}

			// An empty or missing service playlist is replaced by this screen's; a playlist that
			// is not isSamePlaylist is left alone, so playback started elsewhere keeps running and
			// this screen's controls stay idle.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// Use our playlist as the new src playlist for the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When both are the same logical playlist, the screen adopts the service's
					// instance and hands it to the adapter, so the current index and shuffled
					// order are shared between screen and service.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						// Use playlist as the new src playlist for the service
						playlist = audioPlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}

				// Unlike refreshPlaylistView, this path plays the requested track whatever state
				// the service is in, then clears both requests so they run only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// getShuffleMode and getRepeatMode read the saved preference first, so the icons
			// reflect the persisted modes rather than the service's.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at the shared cache key, after which
	 * mergeAndDelete is called with this screen's own cache file name, so the key is in place
	 * before that call.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder localizedBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) localizedBinder.serviceRef.get();

			cacheBound = true;

			audioCacheService.setCacheKey("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio629015_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheCallback is cleared alongside the flag; audioCacheService keeps its reference.
			cacheBound = false;
			cacheCallback = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio629015_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" theme name.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A fixed file name in private mode, so the saved shuffle and repeat modes are read back by
	 * any code that opens the same file name.
	 */
	private SharedPreferences getSettingsPreferences() {
		return getSharedPreferences("com.alneza.zik.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A missing key defaults to OFF, so this returns non-null whenever the preferences object
	 * exists; a stored string that is not a RepeatMode constant name makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			// The default is the enum name, so valueOf receives the same string that setRepeatMode
			// stores with mode.name().
			Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(settings.getString(
					REPEAT_STATE_KEY, Playlist.RepeatMode.OFF.name()));

			return mode;
		}

		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getSettingsPreferences();
		if (settings != null)
			mode = Playlist.ShuffleMode.valueOf(settings.getString(
					SHUFFLE_STATE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));

		return mode;
	}

	/**
	 * Precedence is saved preference, then this playlist's mode, then the service's mode, then
	 * OFF; the later fallbacks apply only when getSettingsPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode != null)
			return mode;

		return playlist != null ? playlist.repeatMode
				: (audioService != null ? audioService.getRepeatMode()
						: Playlist.RepeatMode.OFF);
	}

	/**
	 * Same precedence as getRepeatMode: saved preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode != null)
			return mode;
		
		return playlist != null ? playlist.shuffleMode
					: (audioService != null ? audioService.getShuffleMode()
							: Playlist.ShuffleMode.SEQUENTIAL);
	}

	/**
	 * Reads the activity-private preferences written by saveListScroll; a list that was never
	 * saved scrolls to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(LIST_INDEX_SAVE_KEY, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's player state and current index, and
	 * writes nothing at all when no layout manager exists yet.
	 */
	private void saveListScroll() {
		int listIndex = 0;
		
		if (layoutManager != null) {
			// -1 comes back when no row is completely visible, such as an empty list or a single
			// row taller than the viewport; it is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_SAVE_KEY, listIndex);
					
					if (playlist != null) {
						// playerState.name() is stored so it can be read back as an enum constant
						// name.
						editor.putString(PLAYER_STATE_SAVE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_SAVE_KEY, playlist.getCurrentIndex());
					}
							
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * This is true whenever the service holds a playlist that isSamePlaylist this one, in any playback
	 * state, including paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
	 * is made.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Only PHONE_TYPE_NONE, such as on a Wi-Fi-only tablet, counts as not phone-capable; a missing
	 * TelephonyManager is treated as capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			// A false result hides the ringtone entry in the context menu and blocks
			// setTrackAsSound for the ringtone type.
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}
		
		return true;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only or removed card makes setTrackAsSound show the
	 * no-storage toast.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The cache file name is resolved to a full path by the cache service; an empty or null name,
	 * or an unbound service, yields false without touching the file system.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshAction call made before the options menu exists; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found, and the value survives rotation through the saved
	 * state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * needRefreshAction keeps the refresh item in the menu, and playlistExpandable records whether
	 * the resource arrays describe a playlist that the manager must expand, which also drives
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * deferred through startProgressWhenReady.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the action view and cancels any deferred request, so a later onCreateOptionsMenu
	 * does not expand it again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		startProgressWhenReady = false;
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate wait shown while that info is
	 * fetched; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Track info
		case 2: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill its
				// fields each time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState
							// stops recording the dialog and a rotation does not reopen it.
							showingTrackInfo = false;
						}
					
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
		}
		// Get track info
		case 3: {
				// Indeterminate because the info tasks report no progress, only a result through
				// their callbacks.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait cancels the running task and forgets the item, so
						// its callback result is not shown later.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							// removeDialog discards the cached dialog, so the next showDialog(3)
							// builds a fresh one and runs onPrepareDialog again.
							removeDialog(3);
						}
					}
				});
				break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog, including the automatic re-show after recreation; for id 3 it is
	 * what actually starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// Fields are filled only while showingTrackInfo is set, from the trackInfo strings
			// that showTrackInfo or onCreate's restore provide.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider and text only when its string
				// is non-empty; GONE hides empty ones without leaving space.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has been laid out, when
							// the saved offset can take effect; trackInfoScrollY is the value from
							// onSaveInstanceState or 0 for a new dialog.
							scrollView.post(new Runnable() {
					            @Override
					            public void run() {
					            	scrollView.scrollTo(0, trackInfoScrollY);
					            }
					        });
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3: {
			// Live streams are queried for stream status, asset tracks through a file descriptor
			// from the app's assets, and any other track through its uri; each task reports to a
			// callback that ends in showTrackInfo.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				// A live stream whose uri equals lastBadHtml is not queried again; it goes
				// straight to showTrackInfo with empty stream info.
				if (item.type.isLiveStream()) {
					// Don't re-query
					if (isNewHtml(item.uri)) {
						// pendingItem and pendingTask stay set while the query runs, so
						// onSaveInstanceState can keep the item and the cancel listener can stop
						// the task.
						pendingItem = item;

						StreamStatusTask.LoadCallback callback = new Audio629015_StreamInfoCallback(this, item);
						
						StreamStatusTask task = new StreamStatusTask(callback);
						pendingTask = task;
						
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;

					TrackInfoCallback callback1 = new Audio629015_TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback1);
						pendingTask = task;

						try {
							// Asset paths are relative to the playlist folder when one is set:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filePath = folder + "/" + filePath;
							
							task.execute(getAssets().openFd(filePath));
						}
						catch (IOException e) {
							// openFd throws when the asset is missing; the pending state is
							// cleared and an empty-info runnable is posted so it runs after
							// onPrepareDialog returns.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							// handler is final and initialised at construction, so this branch
							// always posts.
							if (handler != null) {
								handler.post(new Audio629015_EmptyTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback1);
						pendingTask = task;

						task.execute(item.uri);
					}
				}
			} else {
				// Without a pending item, as after a restore that saved none, an error runnable is
				// posted instead of starting a query.
				if (handler != null) {
					handler.post(new Audio629015_TrackInfoErrorRunnable(this));
				}
			}

			break;
		}
		default:
			break;
		}
	}

	
	// Pending permission request and the track it applies to
	private int permissionRequestCode = -1;
	/**
	 * permissionRequestCode holds 1 for ringtone, 2 for notification or 3 for alarm, and
	 * permissionType holds the track position passed from onContextItemSelected; -1 in either
	 * means nothing is pending across the settings screen or permission dialog.
	 */
	private int permissionType = -1;

	/**
	 * Records the pending request, asks for confirmation, and on OK opens the system
	 * write-settings screen for this package with request code 50; onActivityResult then checks
	 * again and continues.
	 */
	private void requestWriteSettingsWithPermission(int requestCode,
			int type) {
		this.permissionRequestCode = requestCode;
		this.permissionType = type;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Any button other than positive, and cancelling, clear the pending request, so a
				// later result for code 50 does nothing.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent permissionIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permissionIntent.setData(Uri.parse("package:com.alneza.zik"));

					// The 50 here must match the case in onActivityResult.
					startActivityForResult(permissionIntent, 50);

					break;
				}
				default: {
					permissionRequestCode = -1;
					permissionType = -1;
					break;
				}
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionType = -1;
			}
		});
	}

	/**
	 * Second step after write-settings access: checks WRITE_EXTERNAL_STORAGE, shows a rationale
	 * dialog when the platform asks for one, otherwise requests it directly; with the permission
	 * already granted it sets the sound at once. Despite its name, type carries the track
	 * position.
	 */
	private void setSoundWithPermission(int requestCode, int type) {
		this.permissionRequestCode = requestCode;
		this.permissionType = type;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK passes permissionRequestCode as the request code, so
			// onRequestPermissionsResult receives the same 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(
									Audio629015.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;
						}
						default: {
							permissionRequestCode = -1;
							permissionType = -1;
							break;
						}
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio629015.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			// Maps request codes 1, 2 and 3 to the RingtoneManager types; any other code sets
			// nothing but still clears the pending request.
			case 1:
				setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			permissionRequestCode = -1;
			permissionType = -1;
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener ok,
			DialogInterface.OnCancelListener cancel) {
		
		// The OK listener is used for both buttons; callers tell them apart through the which
		// argument, where only BUTTON_POSITIVE proceeds.
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, ok)
			.setNegativeButton(android.R.string.cancel, ok)
			.setOnCancelListener(cancel)
			.create();
		
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			// resultCode is not checked; the settings screen result is judged by asking
			// canWriteSettings again, and only a still-pending request continues to the storage
			// permission step.
			if (canWriteSettings()) {
				if (this.permissionRequestCode != -1
						&& this.permissionType != -1)
					setSoundWithPermission(this.permissionRequestCode,
							this.permissionType);
			} else {
				this.permissionRequestCode = -1;
				this.permissionType = -1;
			}

			break;
		default:
		}

		// The superclass still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Codes 1 to 3 set the sound only when the first result is a grant; an empty grantResults
	 * array, which the platform uses when the request is interrupted, sets nothing.
	 */
	@Override
	// Result from user's acceptance/rejection of permission
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionType, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case 2: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionType,
						RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionType, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// The pending request is cleared for every code, granted or not, including codes passed on
		// to the superclass.
		permissionRequestCode = -1;
		permissionType = -1;
	}

	// Asks SetRingtoneService to set the track as ringtone, notification or alarm sound
	private void setTrackAsSound(int trackIndex, int soundType) {
		// Checks run in this order: mounted storage, a playlist, a valid index, not a live stream,
		// and phone capability for the ringtone type; each failure ends in a toast naming the
		// sound type.
		if (!isStorageMounted()) {
			String toastText = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}

		// permissionType, passed here as trackIndex, is the row position chosen in the context
		// menu.
		if (playlist != null) {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(trackIndex))
				selectedItem = playlist.getItem(trackIndex);

			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					String toastText = getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));
					Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				} else if (!isPhoneCapable()
						&& soundType == RingtoneManager.TYPE_RINGTONE) {
					String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				} else {
					// The item itself, the playlist folder and the sound type go to
					// SetRingtoneService as extras; the service does the work after startService
					// returns.
					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);

					setRingtoneIntent.putExtra(
							"com.alneza.zik.SetRingtoneService.AUDIO_ITEM", selectedItem);
					
					setRingtoneIntent.putExtra(
							"com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

					setRingtoneIntent
							.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE",
									soundType);

					startService(setRingtoneIntent);
				}
			} else {
				String toastText = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastText = getString(R.string.error_no_playlist);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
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
			// Any type other than alarm, notification or ringtone throws; every caller in this
			// class passes one of those three constants.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service by intent; previous and next go to the service only
	 * while it holds this playlist and otherwise just move the local index; shuffle and repeat
	 * cycle their modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play always hands this playlist to the service, taking over from any playlist
			// started elsewhere, and starts at the playlist's current index, or 0 when there is no
			// playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Use playlist as the new src playlist for the service
					audioService.setPlaylist(playlist);

					// startPosition 0 makes the service start the track from its beginning rather
					// than a remembered offset.
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService
							.getPlayAction(), null, this, audioService.getClass());

					int currentIndex = (playlist != null ? playlist
							.getCurrentIndex() : 0);
					intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
					startService(intent);
					

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// Pause and stop act on the service whatever playlist it holds.
				if (audioService != null) {
					Intent intent = new Intent(audioService
							.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService
							.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays another playlist or none, only this playlist's current
				// index moves and the rows redraw; nothing starts playing.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService
							.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService
							.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The current mode comes from preferences first, so the toggle is based on the
				// persisted value.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
	 * they survive rotation and process recreation but not a fresh launch.
	 */
	private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_PAGE = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	/**
	 * -1 means not resolved yet; onCreate sets it to the accent color, and ColorUtils.getLabel
	 * turns it into the fallback label for share text.
	 */
	int defaultColor = -1;

	private static final String STATUS_TEXT = "StatusText";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * Text for the info dialog sections, filled by showTrackInfo, saved in onSaveInstanceState and
	 * restored in onCreate so the dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Vertical scroll of the info dialog, read from its scroll view when state is saved and
	 * reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;		

	/**
	 * True while dialog 2 is open; it also makes onCreate reload the playlist with a maximum age
	 * of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * The item being queried for info and its running task; showTrackInfo, the cancel listener and
	 * onDestroy clear them.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * isNewHtml compares a live-stream uri with this value so the same failing address is not
	 * queried again; it is kept across rotation through the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * Order matters: views and listeners are wired before saved state is restored, because
	 * restoring calls setTrackTitle, and the playlist source is chosen only after the auto-play
	 * extra has been read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio629015_activity_title);
		
		// The stub is replaced by the music_controls layout; setInflatedId(NO_ID) leaves the
		// inflated root's own id as it is instead of assigning one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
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
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// recyclerView is assumed present in audio_main; later calls such as playTrack dereference
		// it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value kept from an earlier call is not overwritten.
		if (defaultColor == -1)
			defaultColor = ColorUtils.getAccentColor(this);

		// True when a track-info dialog was showing or an info query was in flight before
		// recreation.
		boolean trackInfoPending;

		// Remember last bad HTML page, so we don't end up re-hitting
		// the same broken link after device rotation.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_PAGE);

			// Preserve any item currently being queried
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
			// An item still being queried counts as pending info, so the playlist reload below
			// uses a maximum age of 0 rather than one day.
			if (pendingItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			// The restored title is shown immediately, before the service connects and
			// updatePlayerUi may replace it.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		// Understand auto-play requests (track index should be zero-based)
		Intent intent = getIntent();
		// Read only on a fresh launch; after rotation savedInstanceState is non-null and the extra
		// is skipped, so the same track is not restarted.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INDEX_KEY, -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, the resource arrays decide the source: an
		// expandable playlist is loaded asynchronously from its saved JSON, otherwise it is built
		// synchronously from the arrays right here.
		if (!Audio629015_PlaylistManager.isLoading(this)) {
			// bundled playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio629015_track_types, R.array.Audio629015_track_files);

			if (playlistExpandable) {
				// The list stays empty until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives in
				// PlaylistManagerReceiver.
				needRefreshAction = true;

				// Reload the saved playlist at most once a day
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? (1000l * 60 * 60 * 24) : 0L);
			} else {
				// The builder path, AUTOMATIC source and class-name id are the same values
				// expandPlaylist uses, so both routes build playlists with matching identity
				// fields.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio629015/playlist_1074933_794668_629015";

				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, 
						R.array.Audio629015_track_files,
						R.array.Audio629015_track_titles,
						R.array.Audio629015_track_descriptions,
						R.array.Audio629015_track_types);
				// Modes come from preferences, so the freshly built playlist starts in the last
				// saved shuffle and repeat state.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// A load is already in progress: the expandable flag is computed only on a fresh
			// launch, since after rotation it was restored from the bundle, and the refresh action
			// is shown while the manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio629015_track_types, R.array.Audio629015_track_files);
			}

			if (Audio629015_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept in displayRotation.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to derive the icon colors from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * Starting values for the control tints; applyToolbarTheme replaces both whenever a status bar
	 * color or a toolbar theme attribute is available.
	 */
	private int defaultIconColor = -536870913;
	private int activeIconColor = -536870913;
	private int toolbarColor;
	
	/**
	 * Asks the manager service to load the saved playlist JSON, passing how old in milliseconds a
	 * saved copy may be; the outcome arrives as a PlaylistManager broadcast. One day is
	 * 1000*60*60*24 = 86,400,000 ms.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.alneza.zik.Audio629015.PlaylistManager.action.LOAD", null, this,
				Audio629015_PlaylistManager.class);

		loadIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
				"Audio629015_playlist.json");

		loadIntent.putExtra(
				"com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * The share item is pinned to the toolbar with its icon; the refresh item is kept only when
	 * needRefreshAction is set, and a refresh request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured so showRefreshAction and hideRefreshAction can expand and
		// collapse it later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu is about to open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode in the sub-menu
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL ticks the shuffle-on entry.
				Playlist.ShuffleMode mode = getShuffleMode();
				
				int resourceId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					resourceId = R.id.shuffle_mode_off;

				MenuItem item = subMenu.findItem(resourceId);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Check the current repeat mode in the sub-menu
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				int resourceId = R.id.repeat_mode_off;

				// OFF and any unlisted mode keep the repeat-off entry ticked.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case ALL_TRACKS: {
					resourceId = R.id.repeat_mode_all;
					break;
				}
				case ONE_TRACK: {
					resourceId = R.id.repeat_mode_single;
					break;
				}
				case OFF:
				default:
					break;
				}

				MenuItem item = subMenu.findItem(resourceId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result stays false for the shuffle cases and for repeat cases without a playlist, so those
	 * items are also passed to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();

			result = true;
			break;
		}
		// The scroll is saved before expanding, so refreshPlaylistView restores it when the
		// expanded playlist arrives.
		case R.id.refresh: {
			saveListScroll();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			result = true;
			break;
		}
		// A null message shows no toast for menu-driven changes.
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
			break;
		}
		// Repeat changes from the menu apply only when a playlist exists; the control-button path
		// in onClick has no such check.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);

				result = true;
			}

			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);

				result = true;
			}

			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);

				result = true;
			}

			break;
		}
		// Global stop
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService
						.getStopAction(), null, this, audioService.getClass());
				
				startService(intent);
			}

			result = true;
			break;
		}
		// Share text prefers the service's current track, which may come from another screen's
		// playlist, then this playlist's current item, then a label derived from the accent color.
		case R.id.share: {
			String nowPlayingText = "";

			// The service's now-playing text is used unless it is empty or the no_track
			// placeholder; a remote item's uri is appended either way.
			if (audioService != null && audioService.hasTrack()) {
				String baseText = audioService.getNowPlayingText();
				if (baseText != null && baseText.length() > 0 && !baseText.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, baseText);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					
					nowPlayingText += currentItem.uri;
				}
			}
			else {
				// A current index of -1 means no item is selected, so no per-track text is built.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
			}
			
			// Only empty text reaches this fallback.
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						ColorUtils.getLabel(this, defaultColor));
			}

			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

			startActivity(share);

			result = true;
			break;
		}
		default:
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed here: an EXPANDED status triggers a fresh expansion
	 * and skips the load, while SAVED reloads the saved copy if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio629015_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(1000l * 60 * 60 * 24);
		}
	}

	/**
	 * Set when the activity is being recreated for a configuration change; the next onPause clears
	 * it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list position and player state are written every time the screen leaves the foreground,
	 * not only when it is destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListScroll();
		
		retainingInstance = false;
	}

	// For dialog re-construction
	@Override
	public void onSaveInstanceState(Bundle state) {
		// Every field restored in onCreate is written here; the info dialog's scroll is read from
		// its live view only while the dialog is showing, otherwise its key is not written and
		// onCreate reads back 0.
		super.onSaveInstanceState(state);

		// Remember any item currently being queried
		if (pendingItem != null) {
			// Kept so onCreate treats the query as pending and can re-run it when dialog 3 is
			// shown again.
			state.putParcelable(GETTING_TRACK_INFO_ITEM, pendingItem);
		}

		// Remember last bad HTML page viewed, so we don't end up re-hitting
		// the same dead link after device rotation.
		state.putString(LAST_BAD_HTML_PAGE, lastBadHtml);
		// Restored in onCreate as both showingTrackInfo and trackInfoPending.
		state.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
		
		// Remember scroll position
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is recorded in trackInfoScrollY as well as in the bundle, so
			// onPrepareDialog can use it within this instance.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		
		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		// These flags let the recreated activity decide whether to show the refresh action and
		// whether the playlist is expandable without recomputing them.
		state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Binds the service, registers the three local receivers and refreshes the controls; onStop
	 * undoes each step, and the null checks keep receivers from being registered twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type is re-read from preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to player service
		if (!serviceBound && !serviceBindRequested) {
			// Set before bindService so a second onStart before the connection completes does not
			// bind again.
			serviceBindRequested = true;

			Intent i = new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
			
			// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
			// arrives later on the main thread.
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The filter lists five actions; AudioServiceReceiver handles four of them and matches
		// TRACK_CHANGED to no branch.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.alneza.zik.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneSetFilter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
			ringtoneSetFilter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
			ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSetFilter);
		}

		// The five PlaylistManager actions cover load, failed load, save, expansion and error;
		// PLAYLIST_SAVED reaches the receiver but matches none of its branches.
		if (playlistReceiver == null) {
			IntentFilter playlistLoadedFilter = new IntentFilter(
					"com.alneza.zik.Audio629015.PlaylistManager.broadcast.PLAYLIST_LOADED");
		
			playlistLoadedFilter.addAction("com.alneza.zik.Audio629015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistLoadedFilter.addAction("com.alneza.zik.Audio629015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistLoadedFilter.addAction("com.alneza.zik.Audio629015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistLoadedFilter.addAction("com.alneza.zik.Audio629015.PlaylistManager.broadcast.ERROR");
			playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistLoadedFilter);
		}

		// Runs before the service connects, using whatever audioService currently holds, which is
		// null on the first start.
		updatePlayerUi();
	}

	/**
	 * Returns false for null and for the uri recorded as lastBadHtml, so only other live-stream
	 * addresses are queried.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Swaps in the playlist the manager has just loaded or expanded, keeping the persisted modes
	 * and the service's current track, and hides the refresh action once expansion succeeds or
	 * fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Computed before the playlist is replaced: true when the service holds no playlist or
			// one that isSamePlaylist the old one, which decides whether the new instance is
			// handed to the service.
			boolean playlistWasPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

			// A loaded playlist gets the persisted modes, is synced with the service, shown in the
			// list, and then sent back to the manager to be saved.
			if ("com.alneza.zik.Audio629015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio629015_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The manager's current playlist becomes this screen's; with no playlist
					// available, nothing changes.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshPlaylistView so the current index copied from the service
					// is in place when the rows are bound and any auto-play starts.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// savePlaylist publishes this playlist to the manager before asking it to
					// save.
					savePlaylist();

					// When the check above is true the playlist is set on the service again here,
					// even though syncServicePlaylist may already have done so.
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
								if (blinker != null)
									blinker.start();

						}
					}
				}
			} else if ("com.alneza.zik.Audio629015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Could not get the playlist; build it from the resources
				expandPlaylist();
			} else if ("com.alneza.zik.Audio629015.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, without the save, because expandPlaylist already asked the
				// manager to save after expanding; the refresh action is hidden at the end.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio629015_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hidden even when the manager returned no playlist, so the action does not stay
				// expanded.
				hideRefreshAction();
			} else if ("com.alneza.zik.Audio629015.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the refresh action; a missing status is ignored, and
				// a status that is not a PlaylistStatus name makes valueOf throw.
				String statusString = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different Playlist object for the same logical playlist, the
		// service's current track is carried into the new one before the new one replaces it; if
		// it holds an unrelated playlist, the method returns without touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// The comparison is with the playlist field, which callers have already set to
				// newPlaylist, so an identical service instance skips the index search.
				if (!servicePlaylist.equals(playlist)) {
					// An unrelated playlist in the service ends the method here, leaving the other
					// screen's playback and this playlist's index unchanged.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept when the item at it is still the service's
					// current item; otherwise, for example index 3 now holding a different track,
					// the current item is looked up in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Lookup by item first, then by uri, so a track whose other fields
							// changed in the reload is still found; -1 from both leaves the new
							// playlist's index untouched.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}

					// Invalid indices, including -1, are skipped rather than set.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new playlist takes the service's playback state, so rows and saved state
				// show whether the track is playing.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached whenever the service holds no playlist, the same instance, or a matching
			// playlist; startPosition 0 makes the next play start from the beginning.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Saves the playlist to the JSON file through the manager service.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.alneza.zik.Audio629015.PlaylistManager.action.SAVE", null, this,
				Audio629015_PlaylistManager.class);

		saveIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
				"Audio629015_playlist.json");

		// The manager's static current playlist must be set before startService, because the save
		// action works on that playlist rather than on anything in the intent.
		Audio629015_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	/**
	 * Builds an empty playlist with the same identity fields as the resource-built one, publishes
	 * it to the manager, and sends the resource array ids so the manager fills it in and saves it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.alneza.zik.Audio629015.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio629015_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio629015/playlist_1074933_794668_629015";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		
		// This local shadows the field; the screen keeps showing its old playlist until
		// PLAYLIST_EXPANDED delivers the expanded one.
		Playlist playlist = builder.build();
		Audio629015_PlaylistManager.setCurrentPlaylist(playlist);
		
		
		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio629015_track_files);

		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio629015_track_titles);

		expandIntent.putExtra(
				"com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio629015_track_descriptions);

		expandIntent.putExtra(
				"com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio629015_track_types);

		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
				"Audio629015_playlist.json");

		// The expanded result is saved to the same JSON file that startPlaylistLoad reads.
		expandIntent.putExtra(
				"com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		
		// Shown as soon as the expansion is requested and hidden by PlaylistManagerReceiver on
		// success or on an expansion error.
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so the list keeps
	 * its view holders; the scroll position is restored before any auto-play starts.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		
		// The adapter gets this activity three times, as context, item-click listener and
		// context-menu listener.
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this,
							this,
							this, playlist,
							R.layout.audio_list_row_audio629015));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreListScroll();
		
		// Start any pending auto-play track
		if (playlist != null && audioService != null) {
			// Auto-play runs only when the service is stopped, or is paused on another playlist.
			// The request is consumed either way. Without a bound service it waits for
			// onServiceConnected.
			if (autoPlayTrack >= 0) {
				// Example: the service is paused on another screen's playlist, so track 2 starts;
				// paused on this playlist, the request is dropped so the paused track is not
				// replaced.
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(autoPlayTrack);
				}

				// The explicit index is cleared whether or not it was played, so it is attempted
				// at most once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}
	
	/**
	 * Sets the playlist's current index, then starts the track through the service only when the
	 * adapter has an item at that index and a service is known; otherwise only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		// The item comes from the adapter, which holds the playlist given in refreshPlaylistView
		// or onServiceConnected.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null)
			selectedItem = adapter.getItem(index);
		
		// setAutoResume(false) means the service should not resume an earlier position for this
		// explicit start.
		if (selectedItem != null && audioService != null) {
			// Use playlist as the new src playlist for the service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService
					.getPlayAction(), null, this, audioService.getClass());
			
			intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the cached title view makes updatePlayerUi treat the title as unset and
			// fill it with the new now-playing text.
			trackTitleView = null;
			
			// A service reference that is no longer bound is bound again with the play intent;
			// otherwise the controls refresh at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Each entry's group id is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and its item id is the row position, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				// The info entry is added only for an existing item; a null item gets the generic
				// header and no info entry.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry additionally requires a phone-capable device.
			if (ringtoneEnabled) {
				boolean isPhoneCapable = isPhoneCapable();
				if (isPhoneCapable)
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Implementation of the ItemClickListener interface
	@Override
	public void onItemClick(int rowNum) {
		// Negative row numbers, such as RecyclerView's -1 for no position, are ignored.
		if (rowNum >= 0) {
			playTrack(rowNum);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Called by the info callbacks once a query ends; it clears the pending state at once so a
	 * late cancel does nothing, then posts the dialog work to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The wait dialog is removed rather than dismissed, so its cached instance is
					// thrown away before the info dialog opens.
					removeDialog(3);

					String infoText = "";
					String title = "";

					// ShoutcastInfo.empty() is compared by reference, so the empty placeholder
					// shows only the item title and description.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");

						// A non-empty song title is shown under the item title after a blank line;
						// for title "Radio" and song "Tune" the dialog title is Radio, newline,
						// newline, Tune.
						if (info.getSongTitle().length() > 0)
							title = item.title + newline + newline
									+ info.getSongTitle();
						else
							title = item.title;

						// Any non-zero status is reported as online and zero as offline, followed
						// by one line each for current and unique listeners, peak, maximum and
						// bitrate.
						infoText = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						infoText += newline;

						infoText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						infoText += newline;

						infoText += getString(R.string.metadata_peak_listeners, info.peakListeners);
						infoText += newline;

						infoText += getString(R.string.metadata_max_listeners, info.maxListeners);
						infoText += newline;

						infoText += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
					}

					trackInfoTitle = title;
					trackInfoShoutcast = infoText;
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the
					// fields.
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Has two modes: when the service holds this playlist, the seek bar is enabled and synced with
	 * the service's duration, position and title and polling starts; otherwise everything is reset
	 * to zeros and the no_track placeholder.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop nulls the field.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				progressBar.setEnabled(true);

				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached, nothing was shown
					// yet, or the placeholder is showing, so an error message or newer broadcast
					// text stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// -1 means the service has no position yet; the bar and label then show 0.
					int position = audioService.getCurrentPosition();
					String timeString = "0:00";
					if (position != -1) {
						progressBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						progressBar.setProgress(0);
					}

					setCurrentTime(timeString);

					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total, while the bar's maximum was
					// already set to that value above.
					String durationString = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTime(durationString);

					// Starts the one-second polling chain in progressRunnable only while audio is
					// playing.
					if (audioService.isPlaying())
						progressBar.postDelayed(progressRunnable, 1000);
				} else {
					progressBar.setProgress(0);
				}

				// A new listener is installed on each call, replacing the previous one.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only touches from the user seek; the polling and broadcast calls to
						// setProgress also trigger this method but with fromUser false, so they do
						// not seek in a loop.
						if (fromUser && audioService != null) {
							// Checked again on each change, since the service may have switched to
							// another playlist after the listener was installed; the label still
							// follows the drag.
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							String timeString = TimeFormat.format(progress);
							setCurrentTime(timeString);
						}
					}
				});

				// The pause button shows only while the service is playing this playlist.
				updateControlButtons(audioService.isPlaying());
			} else {
				// The controls show an idle player whenever the service is missing or busy with
				// another playlist.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);

				updateControlButtons(false);
				 
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// The rows are rebound so none of them keeps showing an earlier state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only acts once the time view has been looked up; it then stops the blinker and forces the
	 * label visible so it cannot stay hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The view is looked up lazily and cached; the same pattern is used for the total-time label.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, redraws the icon, persists
	 * the mode and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			// Switching to SHUFFLE reorders the playlist each time; switching to SEQUENTIAL only
			// changes the mode field here.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			// The service playlist is shuffled only when its order differs from this playlist's,
			// so a shared instance that was just shuffled above is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum name so loadSavedShuffleMode can rebuild it with valueOf.
				editor.putString(SHUFFLE_STATE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The argument is ANDed with isCurrentPlaylistPlaying, so pause is shown and play hidden only
	 * when the service holds this playlist; for example playback from another screen leaves play
	 * visible.
	 */
	private void updateControlButtons(boolean bringToFront) {
		bringToFront &= isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (bringToFront) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (bringToFront) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon with activeIconColor, which applyToolbarTheme sets from
	 * ThemeUtils.getInactiveColor, and SHUFFLE draws it with defaultIconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color = -1;

			// The SHUFFLE case keeps whatever drawable is already set and changes only its tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				
				// toggle appearance
				color = activeIconColor;
				break;
			case SHUFFLE:
				// toggle appearance
				color = defaultIconColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service first, then on this playlist, then redraws the icon, persists
	 * the enum name and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_STATE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color = -1;

			// OFF uses activeIconColor; ALL_TRACKS and ONE_TRACK use defaultIconColor and differ
			// in drawable, plain repeat versus repeat-one.
			switch (repeatMode) {
			case OFF:
				// toggle default repeat icon
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				
				// toggle appearance
				color = activeIconColor;
				break;
			case ALL_TRACKS:
				// toggle default repeat icon
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				
				// toggle appearance
				color = defaultIconColor;
				break;
			case ONE_TRACK:
				// toggle repeat once icon
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				
				// toggle appearance
				color = defaultIconColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and reused, so each new message replaces
			// the previous one.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * unbinds the service, unregisters all three receivers and drops cached views so the next
	 * onStart looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipping the save while one is in progress avoids queueing a second save for the same
		// file.
		if (playlistExpandable && !Audio629015_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		
		// Both binding flags are cleared together so the next onStart binds again.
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
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so the next onStart finds them fresh.
		trackTitleView = null;
		progressBar = null;
	
		// Collapses the refresh action and cancels any deferred request to show it.
		hideRefreshAction();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group id is the action, as set in
		// onCreateItemContextMenu.
		int position = item.getItemId();
		// Group ids 1 to 3 set sounds, 4 shares, 6 fetches info, 11 to 13 download or cancel, 14
		// and 15 play, 16 to 18 pause, stop or rewind the current track, and 19 deletes from the
		// cache; unknown groups and position -1 go to the superclass.
		if (position != -1) {
			int type = item.getGroupId();
			switch (type) {
				case 1:
					if (ringtoneEnabled) {
						// Write-settings access is checked first; setSoundWithPermission then
						// handles the storage permission. The position is passed where those
						// methods expect a type.
						boolean canSetSetting = canWriteSettings();
						if (!canSetSetting)
							requestWriteSettingsWithPermission(1, position);
						else
							setSoundWithPermission(1, position);
					}
		
					break;
				case 2:
					if (notificationEnabled) {
						boolean canSetSetting = canWriteSettings();
						if (!canSetSetting)
							requestWriteSettingsWithPermission(2, position);
						else
							setSoundWithPermission(2, position);
					}
		
					break;
				case 3:
					if (alarmEnabled) {
						boolean canSetSetting = canWriteSettings();
						if (!canSetSetting)
							requestWriteSettingsWithPermission(3, position);
						else
							setSoundWithPermission(3, position);
					}
		
					break;
		
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
		
						// The share text for any row comes from buildNowPlayingText, not from what
						// the service is playing.
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								String nowPlayingText = buildNowPlayingText(item2);
								if (nowPlayingText.length() == 0)
									nowPlayingText = getString(R.string.listening_to,
											ColorUtils.getLabel(this, defaultColor));
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								String toastText = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
							}
						} else {
							String toastText = getString(R.string.error_no_playlist);
							Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
						}
		
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
		
					break;
				case 6:
					AudioItem item2;
					if (playlist != null) {
						item2 = playlist.getItem(position);
						if (item2 != null) {
							// onPrepareDialog for dialog 3 reads pendingItem and starts the query,
							// so it must be set before showDialog.
							pendingItem = item2;

							showDialog(3);
						}
					}
		
					break;
				// Downloads the track and asks the cache to play it afterwards: the play intent
				// names the track index, playlist id and manager prefix and carries a
				// PendingIntent that reloads the playlist.
				case 11: {
					AudioItem item3;
					if (playlist != null) {
						item3 = playlist.getItem(position);
						if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
							// A fresh request code from IdGenerator keeps this PendingIntent
							// distinct, because intents that differ only in extras would otherwise
							// match an earlier PendingIntent and reuse its extras.
							int jobId = IdGenerator.next();
		
							// The playlist reference is taken once so its id is read from the same
							// object that was checked above.
							Playlist playlistSnapshot = playlist;
							String trackTitle = item3.title;
							
							Intent actionIntent = new Intent("com.alneza.zik.audio.action.PLAY", null,
									this, AudioService.class);
							
							actionIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
							actionIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
		
							if (playlistSnapshot != null)
								actionIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID",
										playlistSnapshot.id);
		
							actionIntent.putExtra(
									"com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
									Audio629015_PlaylistManager.getActionPrefix());
		
							if (trackTitle != null && !trackTitle.isEmpty())
								actionIntent.putExtra("com.alneza.zik.extra.TITLE", trackTitle);
							
							// The load intent is wrapped in its own PendingIntent with another
							// fresh request code, so the service can reload the playlist from its
							// JSON file before playing.
							Intent playlistLoadIntent = Audio629015_PlaylistManager.buildLoadIntent(this, "Audio629015_playlist.json");
		
							actionIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
		
							PendingIntent pendingIntent = PendingIntent.getService(
									this, jobId, actionIntent, 0);
		
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true carries the same PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(item3.uri, false, true, pendingIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									
									cacheIntent.putExtra("com.alneza.zik.extra.FROM_URI", item3.uri);
									cacheIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT",
											pendingIntent);
									
									startService(cacheIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
		
					break;
				}
		
				// Downloads without playing; a bound service is called directly, otherwise a
				// DOWNLOAD intent with AUTOPLAY false is sent.
				case 12: {
					AudioItem item3;
					if (playlist != null) {
						item3 = playlist.getItem(position);
						if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
							Intent cacheIntent = null;
							if (audioCacheService != null)
								audioCacheService.downloadFile(item3.uri);
							else {
								cacheIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								
								cacheIntent.putExtra("com.alneza.zik.extra.FROM_URI", item3.uri);
								cacheIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
							}
		
							if (cacheIntent != null)
								startService(cacheIntent);
						}
					}
		
					break;
				}
		
				// Cancelling needs the bound cache service; there is no intent fallback for this
				// action.
				case 13: {
					AudioItem item3;
					if (playlist != null && audioCacheService != null) {
						item3 = playlist.getItem(position);
						if (item3 != null)
							audioCacheService.cancelDownload(item3.uri);
					}
		
					break;
				}
		
				// Both groups just play the row, like a tap.
				case 14:
				case 15:
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
		
					break;
				// Pauses only when the service holds this playlist and the row is its current
				// index; other rows are ignored.
				case 16: {
					boolean isCurrent = false;
					if (audioService != null && playlist != null)
						isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
		
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
		
						Intent intent = new Intent(audioService
								.getPauseAction(), null, this, audioService.getClass());
		
						startService(intent);
					}
		
					break;
				}
		
				case 17: {
					boolean isCurrent = false;
					if (audioService != null && playlist != null)
						isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
		
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
		
						Intent intent = new Intent(audioService
								.getStopAction(), null, this, audioService.getClass());
		
						startService(intent);
					}
		
					break;
				}
		
				// Rewinds the row to 0: a current track is sought to the start and its cached
				// progress reset, while any other row only has its cached progress reset, and rows
				// are redrawn when something changed.
				case 18: {
					boolean isCurrent = false;
					if (audioService != null && playlist != null) {
						isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
						
						boolean contentChanged = false;
						if (isCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
		
							audioService.seekTo(0);
		
							if (audioCacheService != null)
								audioCacheService.setProgress2(playlist.getUri(position), 0);
							
							contentChanged = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							
							contentChanged = true;
						}
		
						if (contentChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
		
					break;
				}
		
				// Removes the row's file from the cache, directly when the cache service is bound
				// and through a DELETE intent otherwise.
				case 19: {
					AudioItem item2b;
					if (playlist != null) {
						item2b = playlist.getItem(position);
						if (item2b != null) {
							Intent intent = null;
							if (audioCacheService != null)
								audioCacheService.deleteFromCache(item2b.uri);
							else {
								intent = new Intent("com.alneza.zik.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.alneza.zik.extra.FROM_URI", item2b.uri);
							}
		
							if (intent != null)
								startService(intent);
						}
					}
					
					break;
				}
				
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the status bar color still
	 * goes to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		if (toolbarColor != -1) {
			Audio629015.this.toolbarColor = toolbarColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(Audio629015.this.toolbarColor);
			}
		}
		
		applyToolbarTheme(statusBarColor);
	}

	/**
	 * defaultIconColor comes from statusBarColor, or from the toolbar theme's primary color when
	 * statusBarColor is -1; activeIconColor starts equal to it and is then replaced by the theme's
	 * inactive variant. Both are applied to all controls.
	 */
	private void applyToolbarTheme(int statusBarColor) {
		
		// With -1 and no toolbar_theme attribute, defaultIconColor keeps its previous value.
		if (statusBarColor == -1) {
			int themeAttr = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);

			if (themeAttr != 0) {
				int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
				statusBarColor = primaryColor;
						
				Audio629015.this.defaultIconColor = statusBarColor;
			}
		}
		else {
			Audio629015.this.defaultIconColor = statusBarColor;
		}
		
		// toggle appearance
		Audio629015.this.activeIconColor = Audio629015.this.defaultIconColor;
		
		// Without a toolbar theme attribute activeIconColor stays equal to defaultIconColor, so
		// shuffle and repeat look the same in either mode.
		int themeAttr = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		
		if (themeAttr != 0) {
			int primaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), Audio629015.this.defaultIconColor);
			Audio629015.this.activeIconColor = primaryColor;
		}
		
		// Play, pause, previous, next and the time and title texts use defaultIconColor; shuffle
		// and repeat start with activeIconColor until their update methods recolor them.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(defaultIconColor);
		}
		
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(defaultIconColor);
		}
		
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Cancels any info query, forgets the pending item and service reference, and stops the
	 * blinker before the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
	
		audioService = null;
		
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * The ad is loaded again into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Brings the cache state of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning screen whose playlist and services the background pass reads; it must be set
		 * before execute, because doInBackground dereferences it without a check.
		 */
		Audio629015 activity;

		/**
		 * Returns a Boolean telling onPostExecute whether any cache state changed; it does nothing
		 * without a playlist or a bound cache service and stops early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Whether the cache is enabled and whether automatic downloads are allowed are
				// read once for the whole pass.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in so that
					// no track here matches as current.
					AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentItem = trackItem.matches(currentItem);
							// Only tracks the cache service reports as downloaded are reconciled
							// against their files.
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag whose file is gone, or with the cache
								// disabled, is cleared; a DOWNLOADED state without the flag is
								// either flagged when the file exists or reset to NONE.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloadFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloadFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED tracks are downloaded only when automatic downloads are
								// allowed and the track is downloadable and not a live stream.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(trackItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playlistIsCurrent || !isCurrentItem)) {
									// A PLAYING or STREAMING state left on a track that is no
									// longer the service's current one is turned into STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state skips the
							// update.
							if (playlistIsCurrent && isCurrentItem) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled; continue skips
					// rows that need no change so they do not set changed.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloadFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloadFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after a flag or state was rewritten.
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Rows are rebound only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
