/*
 * Shows one fixed playlist of audio tracks with player controls and hands playback to a bound
 * AudioService, which it talks to through direct calls and start intents. The playlist either
 * comes straight from resource arrays or, when it can be expanded, is loaded, expanded and saved
 * by the Audio629007_PlaylistManager service, whose results come back as local broadcasts. Binding
 * and receiver registration happen in onStart and are undone in onStop, and the playlist reaches
 * the service through setPlaylist. Shuffle and repeat modes are kept in shared preferences. A
 * per-track context menu covers track info dialogs, sharing, cache actions and setting a track as
 * ringtone, notification or alarm sound, with the permission requests these need.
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

public class Audio629007 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	/**
	 * FILE_PLAYLIST names the file the playlist manager loads, saves and expands into. FILE_CACHE
	 * is merged into the cache service once it connects.
	 */
	static final String FILE_PLAYLIST = "Audio629007_playlist.json";
	static final String FILE_CACHE = "Audio629007_cache.dat";

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. GET_STREAM_INFO is the
	 * progress dialog shown while info is fetched, and TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GET_STREAM_INFO_ID = 3;

	/**
	 * Matched in onActivityResult when the user returns from the system write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * These three values serve as the runtime-permission request codes and also choose the
	 * ringtone type in setAsSound and onRequestPermissionsResult.
	 */
	public final static int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	public final static int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	public final static int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

	private static boolean analyticsEnabled = true;
	/**
	 * Shared by every instance and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarSwatchColor;
	/**
	 * Last text given to setTrackTitleText. It is compared with the no-track string to decide
	 * whether a title is showing, and it is saved across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * The receivers are non-null only between onStart and onStop, and that null check is what
	 * prevents a second registration.
	 */
	private AudioServiceReceiver receiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are filled before the dialog shows, read by
	 * onPrepareDialog and saved in onSaveInstanceState so a recreated activity can show the dialog
	 * again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null only between the context-menu request and
	 * showTrackInfo, and it is saved so the fetch can restart after recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Compared in isNewBadHtml. It is volatile because background info tasks and the UI thread can
	 * both reach this field.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist must go through the playlist manager rather than being built directly
	 * from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or finishInitialization starts track 0 and clears the
	 * flag. autoPlayTrack takes precedence over it.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Records a refresh-progress request made before the options menu existed, so that
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept or removed in onCreateOptionsMenu.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open. Both of its dismiss paths clear it, and it gates
	 * onPrepareDialog and the scroll save.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. onServiceConnected may swap it for the service's copy when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheApi playerBinder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved. onCreate fills it from ColorUtils, and it feeds the fallback
	 * share label.
	 */
	int defaultColor = -1;
	/**
	 * -1 in both fields means no permission flow is pending. They are set before any dialog or
	 * permission request, so the asynchronous callbacks know which track and sound type to use.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting value until applyThemeColors replaces accentColor and tintColor.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is true once connected. serviceBindRequested also covers the gap before the
	 * connection arrives, so onStart and playTrackAt do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick. The next tick applies it, so the time text alternates between
	 * visible and invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation time.
	 */
	private int screenRotation = -1;
	/**
	 * Track index requested through the launch intent, or -1 when there is none. It waits until
	 * both the playlist and the service exist, then is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService from its binder, reconciles the two playlists and runs any pending
	 * autoplay. Until this runs, audioService stays null and most controls do nothing.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service comes from a reference held by the binder. Later lines test it for null
			// before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused service is shown by blinking the current time. The blink only starts when
			// the service holds this playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}
			if (playlist != null && audioService != null)
			{
				// If audio service is playing the current track, then it may
				// have a more recent version of the playlist.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// If the service already has this playlist, its copy is taken over, since its
					// current index and state may be newer. The adapter is pointed at that same
					// object so the list draws from it.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						// Each place that hands a playlist to the service also resets startPosition
						// and turns off auto-resume. Keep the three steps together.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// If the service has no playlist or an empty one, the activity's playlist is
					// handed over so the controls act on it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Autoplay from the launch intent wins over a pending refresh. Both are cleared
				// here so that finishInitialization does not start them again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service and reading its state. On connection it sets the cache key and
	 * folds the per-activity cache file FILE_CACHE into the shared one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.setCacheKey("audio_cache.dat");
			cacheService.mergeAndDelete(FILE_CACHE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// playerBinder is dropped along with the connection.
			playerBinder = null;
		}
	};

	// Makes the current time text blink while playback is paused.
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// timeVisible holds the state for the next tick. Starting from false, the first
				// tick hides the text and the next one shows it.
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time from the service once a second. It stops re-posting itself
	 * once the service reports it is not playing, and updatePlayerUi posts it again.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when no position is known, and the text then
					// shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share message for one track. A title with details becomes "Title (details)",
	 * where the details join artist, album and year with ", " and skip empty parts. For example,
	 * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Remote items get
	 * their uri appended after a space. A track with no title falls back to its uri. The result is
	 * always wrapped in the listening_to string, so it is returned even for a null item.
	 */
	private String getShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are only added when at least one detail exists. A bare title stays
				// as it is.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Only remote items carry their uri, since a local path means nothing to the
				// recipient.
				if (item.isRemote())
				{
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String location = item.uri;
				if (location != null && location.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Even when text is empty, the listening_to template is still filled in.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets track trackIndex as the sound type chosen by requestCode, once WRITE_EXTERNAL_STORAGE
	 * is granted. If the permission is missing, it asks for it, optionally after a rationale
	 * dialog, and returns while leaving the pending fields set. onRequestPermissionsResult then
	 * finishes the job. If the permission is already held, it starts the ringtone service at once
	 * and clears the pending state.
	 */
	private void setAsSound(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale case shows a confirm dialog. OK requests the permission with the
			// stored code, while cancel, dismiss or any other button clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String messageText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio629007.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
							default:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(messageText, listener, cancel_listener);
				return;
			}
			// The pending fields are deliberately left set, because onRequestPermissionsResult
			// reads permissionTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		// The three request codes map to the three RingtoneManager types. Any other code starts
		// nothing but still clears the pending state below.
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_CODE:
			{
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
			{
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_SOUND_PERMISSION_REQUEST_CODE:
			{
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load FILE_PLAYLIST. maxFileTime is the maximum file age in
	 * milliseconds: onCreate passes 86400000, which is 24 hours, or 0 while a track info dialog is
	 * being restored, and onRestart passes 24 hours. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxFileTime)
	{
		Intent msgIntent = new Intent("com.alneza.zik.Audio629007.PlaylistManager.action.LOAD", null, this, Audio629007_PlaylistManager.class);
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileTime);
		startService(msgIntent);
	}

	/**
	 * Fills the track info fields from the item and, for streams, from the server status. Artist,
	 * album and year are reset to "" so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String infoText;
		// info is compared by reference with ShoutcastInfo.empty(). Only a real status object adds
		// the listener and bitrate lines.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineBreak = System.getProperty("line.separator");
			// When the server reports a song, it follows the track title after a blank line. For
			// example, "Radio X" with song "Tune" shows as "Radio X", an empty line, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
			int statusResId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			infoText = getString(statusResId)
				+ lineBreak
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ lineBreak
				+ getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ lineBreak
				+ getString(R.string.metadata_max_listeners, info.maxListeners)
				+ lineBreak
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			infoText = "";
		}
		trackInfoShoutcast = infoText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completion point for every info fetch. Clearing infoTask and trackInfoItem first means a
	 * later save no longer records a pending request. The dialog work is posted to handler so it
	 * runs on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog opens.
					// trackInfoScrollY is reset so a new dialog starts at the top.
					removeDialog(DIALOG_GET_STREAM_INFO_ID);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The accent color marks an active mode and tintColor an inactive one. Both enum states reuse
	 * the shuffle drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist. It then
	 * persists the mode under PLAYLIST_MODE, which getShuffleMode reads first, and updates the
	 * icon.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is shuffled only when its order differs from the activity's
				// just-shuffled list, or when there is no activity list. If both references are
				// the same object, it is not shuffled a second time.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// commit writes synchronously, so a following getShuffleMode already sees the new
				// value.
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK is the only mode with its own drawable. Any active mode gets the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity's playlist, then updates the icon and
	 * persists the mode under REPEAT_MODE. A null or empty toastMessage suppresses the toast,
	 * which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The same click listener is attached to OK and Cancel, so the listener has to tell them apart
	 * through its which argument. Back or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service holds this playlist. Buttons are looked up lazily because onStop does not keep
	 * them.
	 */
	private void updatePlayPauseButtons(boolean playingThisPlaylist)
	{
		boolean isAudioPlaying = (playingThisPlaylist && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isAudioPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isAudioPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The cache file name is resolved to a full path through cacheService. The result is false
	 * when the service is not connected or the name is null or empty.
	 */
	private boolean cacheFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Returns false for a null location or one equal to lastBadHtml, and true otherwise.
	 * onPrepareDialog uses it to skip the live-stream status request.
	 */
	private boolean isNewBadHtml(final String location)
	{
		boolean newBadHtml = true;
		if (location != null)
		{
			if (location.equals(lastBadHtml))
			{
				newBadHtml = false;
			}
		}
		else
		{
			newBadHtml = false;
		}
		return newBadHtml;
	}

	/**
	 * Stores the pending sound request, then asks the user to open the system write-settings
	 * screen for this package. On return, onActivityResult re-enters setAsSound if the permission
	 * was granted. Declining or cancelling clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		String messageText = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens this app's entry
						// on that screen. The result code routes the return to onActivityResult.
						Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						write_settings_intent.setData(Uri.parse("package:com.alneza.zik"));
						Audio629007.this.startActivityForResult(write_settings_intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(messageText, listener, cancel_listener);
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// With no service or nothing loaded, nothing changes. If the service has no playlist, the
		// loaded one is simply handed over.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// If the service holds the very playlist object the activity uses, index matching
				// is skipped and only the state is copied.
				if (!servicePlaylist.equals(playlist))
				{
					// A different playlist in the service is left alone: the method returns before
					// setPlaylist.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service list's current index is trusted only if it points at the item
					// the service reports as current. Otherwise the item is found in the loaded
					// list, by item first and then by uri. For example, a track at index 3 that
					// the reload moved to 5 yields 5.
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null)
						{
							currentTrackIndex = loadedPlaylist.indexOf(serviceCurrentItem);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					// A -1 from the searches fails isValidIndex, so the loaded list keeps its own
					// current index.
					if (loadedPlaylist.isValidIndex(currentTrackIndex))
					{
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copying the state keeps the loaded playlist's play or pause display consistent
				// with the service.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Like the other hand-offs, this resets the service's startPosition to 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast instance is kept and its text replaced, so consecutive messages update the
			// same toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A newAccentColor of -1 means the toolbar theme's primary color is used. Otherwise the given
	 * color is used. tintColor is the inactive shade for shuffle and repeat: it is derived from
	 * the accent through the toolbar theme, or equals the accent when no toolbar theme is set.
	 */
	private void applyThemeColors(int newAccentColor)
	{
		if (newAccentColor == -1)
		{
			int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
			}
		}
		else
		{
			accentColor = newAccentColor;
		}
		// tintColor starts equal to the accent, so it has a value even when the theme lookup below
		// finds no style.
		tintColor = accentColor;
		int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			// The shuffle and repeat icons start in the inactive tint here. updateShuffleIcon and
			// updateRepeatIcon recolor them for an active mode.
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackNameText = (TextView)findViewById(R.id.track_title);
		if (trackNameText != null)
		{
			trackNameText.setTextColor(accentColor);
		}

		TextView curTimeText = (TextView)findViewById(R.id.time_current);
		if (curTimeText != null)
		{
			curTimeText.setTextColor(accentColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that trackId is a
	 * valid index, that the track is not a live stream and, for the ringtone type only, that the
	 * device has telephony. The first check that fails shows its own toast. When all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int trackId, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null);
				if (item != null)
				{
					// Live streams have no file that could become a sound.
					if (item.type.isLiveStream())
					{
						// Can't set ringtone(s) for internet radio streams.
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean canSetSound = true;
						// Devices without telephony can still set notification and alarm sounds.
						// Only the ringtone type is refused.
						if (!hasTelephony())
						{
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
							{
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								canSetSound = false;
							}
						}

						if (canSetSound)
						{
							// The service reports back through the RINGTONE_SET and ERROR
							// broadcasts that SetRingtoneReceiver listens for.
							Intent msgIntent = new Intent(this, SetRingtoneService.class);
							msgIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
							msgIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							msgIntent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(msgIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes index the playlist's current track and asks the service to play it. The item comes
	 * from the adapter, so recyclerView must already have one, and a null item does nothing beyond
	 * moving the index. If the service is not bound yet, the same intent is used to bind, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// recyclerView is dereferenced without a check. It is set in onCreate before any caller
		// can run.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The service's own action string and class are used, so the intent targets whichever
			// AudioService instance is bound.
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);
			startService(playTrackIntent);

			// Clearing titleView makes updatePlayerUi treat the title as unset and take the
			// service's now-playing text.
			titleView = null;

			// serviceBindRequested is set before binding so onStart does not issue a second bind.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getActivityEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				// Only the three RingtoneManager types have names. Any other value is a
				// programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(resId);
	}

	/**
	 * Sets the track name across the top of the player view.
	 *
	 * @param status String is displayed.
	 */
	private void setTrackTitleText(String status)
	{
		// statusText is recorded even when the view is missing, because updatePlayerUi and
		// AudioServiceReceiver compare it with the no-track text and onSaveInstanceState stores
		// it.
		statusText = status;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(status);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager, which also
	 * saves it. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast with status
	 * ERROR_EXPANDING, and both hide the refresh progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent("com.alneza.zik.Audio629007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629007_PlaylistManager.class);
		// The builder uses the current shuffle and repeat modes and this class name as id, so the
		// expanded list is recognised as the same playlist.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio629007/playlist_1074933_794668_629007";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		// The manager reads the playlist from its static slot, so it is published there before the
		// service starts.
		Audio629007_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629007_track_files);
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629007_track_titles);
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629007_track_descriptions);
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629007_track_types);
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		// Asks the manager to save the expanded playlist to FILE_PLAYLIST as well.
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		// If the menu does not exist yet, showRefreshItem only records the request for
		// onCreateOptionsMenu.
		showRefreshItem();
	}

	/**
	 * Binds the current playlist to the list and then runs any pending autoplay or refresh start.
	 * Without a recyclerView it does nothing. When the playlist or service is still missing,
	 * autoPlayTrack and refreshPending stay set for onServiceConnected.
	 */
	private void finishInitialization()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once. Later loads only swap its playlist, which keeps the list's
		// view state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629007));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved position comes from the per-activity preferences written in
		// saveScrollPosition.
		restoreScrollPosition();

		// Playback is only started when the service is stopped, or paused on another playlist. For
		// example, if the service is paused on this same playlist, the request is dropped but
		// still cleared.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start the requested track unless another track of this playlist is already playing.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With neither autoplay nor refresh pending, there is nothing to start or clear.
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * Modes live in a file with a fixed name rather than the per-activity preferences that
	 * getPreferences uses for the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.alneza.zik.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Prefers the saved mode. If none is available, it takes the playlist's, then the service's,
	 * then OFF. With preferences present, loadRepeatMode returns OFF as its own default, so the
	 * fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode;
		repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;
		shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Returns null only when there are no preferences. A stored name not in the enum makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		else
		{
			repeatMode = null;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		else
		{
			shuffleMode = null;
		}
		return shuffleMode;
	}

	/**
	 * getPreferences(0) is the activity's private preferences file. A missing key gives index 0,
	 * the top of the list.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, along with the playlist's player state and current
	 * index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
	 * that is stored as 0.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void resetSeekBarAndTime()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings permission, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean ok = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only the phone type NONE returns
	 * false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then progressWhenReady
	 * remembers the request, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. Live values are
	 * shown only while the service holds this playlist. Otherwise everything is reset to the
	 * no-track state and the list is redrawn.
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call, because onStop clears the cached view.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is set yet or it shows no_track. This
					// keeps any newer text already received by broadcast.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the once-a-second updater, which keeps itself going while playback
					// lasts.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only moves made by the user seek. Progress set by code has fromUser false, so
				// the service is not asked to seek to its own position.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reached when there is no service or it holds another playlist. Seeking is disabled
			// and the blink is stopped.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static slot and asks it to write FILE_PLAYLIST.
	 * The manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent msgIntent = new Intent("com.alneza.zik.Audio629007.PlaylistManager.action.SAVE", null, this, Audio629007_PlaylistManager.class);
		msgIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		Audio629007_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Leaves the time visible after stopping, whichever phase the blink was in. Nothing happens
	 * before currentTimeView has been looked up.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// RecyclerView reports -1 for a row that no longer has a position, and such clicks are
		// ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getActivityEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item uses its group id to encode the action and its item id to carry the row
	 * position. onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
	 * notification sound, 3 alarm sound and 4 share. An index outside the playlist produces an
	 * empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices without telephony, matching the check in
			// startSetRingtoneService.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio629007_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Coming back from the write-settings screen. If the permission is now held and a request is
	 * pending, the flow continues with the storage permission through setAsSound. Otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both fields must be set. A cleared request does nothing here.
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					setAsSound(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play, pause and stop go to the service. Previous and next go
	 * through the service only when it holds this playlist, and otherwise just move the local
	 * current index. Shuffle toggles, and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands the activity's playlist to the service first, so it plays from this
				// list even if another one was loaded.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
				startService(intent);
				getActivityEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Without the service on this playlist, previous and next only move the highlighted
			// track. The list is redrawn and nothing plays.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle works from the persisted mode rather than the icon state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
			// naming the new mode.
			switch (getRepeatMode())
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Decodes the context menu: the group id picks the action and the item id is the track's
	 * position in playlist. Groups not handled here go to the superclass. Handled groups return
	 * true even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no track position.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only records the item and opens the progress dialog. The fetch itself starts
		// in onPrepareDialog.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					trackInfoItem = track;
					showDialog(DIALOG_GET_STREAM_INFO_ID);
				}
			}
			return true;
		}
		// Groups 1 to 3 need write-settings access first. If it is already granted, setAsSound
		// goes straight to the storage permission, and otherwise the write-settings request runs
		// first.
		switch (groupId)
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setAsSound(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setAsSound(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setAsSound(ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							String text = getShareText(track);
							String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 11:
			{
				// Download the track to the cache and play it once it is there.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator. That way
						// a new play or load intent does not match and reuse an earlier one with
						// the same code.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.alneza.zik.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
						if (list != null)
						{
							playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", list.id);
						}
						// The play intent carries what the service needs to find the playlist
						// again, namely its id, the manager prefix and a pending load intent,
						// because the download may finish after this activity is gone.
						playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX", Audio629007_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.alneza.zik.extra.TITLE", title);
						}
						Intent loadIntent = Audio629007_PlaylistManager.createLoadIntent(this, FILE_PLAYLIST);
						// The load intent is wrapped as a service PendingIntent so it can be fired
						// later on the app's behalf.
						playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// With the cache service bound, it is called directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the play intent to the
							// service.
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getActivityEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Download without playing. This group has the same direct-call and intent
						// fallbacks as group 11, with AUTOPLAY false.
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.downloadFile(track.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service. There is no intent fallback.
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrackAt(itemId);
				getActivityEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause and stop act only when the chosen row is the service's current track on
				// this playlist. Resetting startPosition and auto-resume matches the other
				// hand-offs.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// Group 18 resets a track's progress. For the current track of this playlist it
				// also seeks to 0. For any other track only the stored progress is cleared, which
				// needs the cache service. The list is redrawn only when something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						// Deletion goes through the bound cache service, or through a DELETE
						// intent when none is bound.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.alneza.zik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.alneza.zik.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteFromCache(track.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores state from a recreation, and then obtains the
	 * playlist. It is built directly from resources, or requested from the playlist manager when
	 * it is expandable or the manager is already busy with it. Service binding and receivers come
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio629007_activity_title);

		// The controls layout is inflated through a ViewStub. If inflation returns nothing, the
		// stub is hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = ColorUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// The keys read here must match those written in onSaveInstanceState. A pending track info
		// request also counts as restoring the dialog.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved trackInfoItem means an info fetch was running when the activity was
			// destroyed. Keeping it lets onPrepareDialog restart the fetch when the dialog comes
			// back.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// If the manager is already loading or expanding, no new request is sent. The broadcast
		// for the running job delivers the playlist.
		if (!Audio629007_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629007_track_types, R.array.Audio629007_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// A 24-hour maximum age is used normally. 0 is passed while a track info dialog is
				// open or being restored.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays and shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio629007/playlist_1074933_794668_629007";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio629007_track_files, R.array.Audio629007_track_titles, R.array.Audio629007_track_descriptions, R.array.Audio629007_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				finishInitialization();
			}
		}
		else
		{
			// On a fresh start with a busy manager, the expandable flag still has to be computed.
			// After recreation it was restored from the bundle.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio629007_track_types, R.array.Audio629007_track_files);
			}
			// An expansion already in progress keeps its refresh progress visible.
			if (Audio629007_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// The hardware volume keys then control music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display's rotation is read once here into screenRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}

		// -1 selects the theme's own colors until onToolbarSwatchReady supplies new ones.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two dialogs once. Their content is set each time in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GET_STREAM_INFO_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the running fetch. Removing the dialog
				// means the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_STREAM_INFO_ID);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar or removed, depending on showShareAction. The
	 * refresh item is kept only when refreshNeeded, and refreshItem then points at it for
	 * showRefreshItem and hideRefreshItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// A refresh requested before the menu existed is shown now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The info task is cancelled before destruction so its callback does not act on a dead
	 * activity. Dropping audioService stops the remaining code paths from calling a service it no
	 * longer owns.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		timeBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items that report false fall through to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so finishInitialization can
				// restore it once the expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
				getActivityEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			// Sharing uses the service's now-playing text, plus the uri for a remote current item,
			// when the service has a track. Otherwise it uses the local current item via
			// getShareText. If the text is still empty, a label from ColorUtils is shared.
			case R.id.share:
			{
				String text = "";
				// hasTrack is checked without isPlayingThisPlaylist, so the shared text can
				// describe a track from another playlist.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getShareText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items return false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position is saved on every pause, so it survives leaving and returning.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Called on each showDialog. TRACK_INFO copies the stored fields into the view and hides the
	 * heading, line and text of each empty field. GET_STREAM_INFO is where the info fetch actually
	 * starts, and its callbacks end in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				// Without the inflated view, or when the dialog is not meant to be showing, the
				// fields are left untouched.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						String titleStr = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						titleText.setText(titleStr);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View stationHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View stationLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView stationText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (stationHeading != null)
						{
							stationHeading.setVisibility(View.VISIBLE);
						}
						if (stationLine != null)
						{
							stationLine.setVisibility(View.VISIBLE);
						}
						if (stationText != null)
						{
							stationText.setText(trackInfoShoutcast);
							stationText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (stationHeading != null)
						{
							stationHeading.setVisibility(View.GONE);
						}
						if (stationLine != null)
						{
							stationLine.setVisibility(View.GONE);
						}
						if (stationText != null)
						{
							stationText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable, so it takes
							// effect after the new text is laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GET_STREAM_INFO_ID:
			{
				// Live streams ask for server status. Assets read a file descriptor, and anything
				// else is probed by uri. A missing item posts an error runnable instead of a
				// fetch.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream that fails isNewBadHtml skips the request and shows the dialog
						// with empty status.
						if (isNewBadHtml(item.uri))
						{
							trackInfoItem = item;
							StreamStatusTask.LoadCallback callback = new Audio629007_StreamInfoCallback(this, item);
							StreamStatusTask task = new StreamStatusTask(callback);
							infoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}

					trackInfoItem = item;
					TrackInfoCallback callback = new Audio629007_TrackInfoCallback(this, item);
					// Assets are read from the APK through an AssetFileDescriptor.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try
						{
							String uri = item.uri;
							String projectFolder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset path. For example, folder
							// "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
							// uses the uri as it is.
							String path = (projectFolder != null && !"".equals(projectFolder)) ? projectFolder + "/" + uri : uri;
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// a runnable that shows empty info is posted.
								handler.post(new Audio629007_EmptyTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Other tracks are probed by uri in the background.
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				}
				else if (handler != null)
				{
					// No item to describe means the error runnable reports the failure.
					handler.post(new Audio629007_TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the current persisted modes before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// OFF is the default tick. The switch only changes it for the two repeating modes.
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Result of the storage permission request. When it is granted, the ringtone service starts
	 * for the stored track index, with a type picked by request code. A denial or an empty result
	 * does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_PERMISSION_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared whatever the outcome, so a later result cannot reuse a
		// stale track index.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * When an expandable playlist returns from the background, it is picked up again according to
	 * the manager's status. EXPANDED runs the expansion again, and SAVED reloads the saved file
	 * with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio629007_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The flag marks a retained-instance change. onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, refresh and title state that onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise
		// trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless a bind is already in place or pending, then registers the
	 * three local receivers and refreshes the UI. Until the connection arrives, updatePlayerUi
	 * shows the no-track state.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Without serviceBindRequested, a restart before onServiceConnected would bind a second
		// time.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start. onStop unregisters it and sets
		// it back to null.
		if (receiver == null)
		{
			IntentFilter filter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
			filter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
			filter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
			filter.addAction("com.alneza.zik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			if (receiver != null)
			{
				broadcastManager.registerReceiver(receiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alneza.zik.Audio629007.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Redraws the controls right away. The connection callback redraws them again with live
		// values.
		updatePlayerUi();
	}

	/**
	 * Undoes onStart: it saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds the service, unregisters the receivers and drops
	 * cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipping the save while the manager is busy keeps two writes of FILE_PLAYLIST from
		// overlapping.
		if (playlistExpandable && !Audio629007_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (receiver != null)
		{
			broadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are looked up again next time, because the layout may have changed in the
		// meantime.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * A swatchColor of -1 means no swatch, so the control bar keeps its background. The text color
	 * is passed to applyThemeColors, where -1 likewise keeps the theme's primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(textColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.alneza.zik.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists replace the
	 * activity's list, get the persisted modes and are synced with the service. A missing saved
	 * file starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed against the previous playlist before it is replaced. It is also
				// true when the service has no playlist at all.
				boolean playingCurrentPlaylist =
					audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The persisted modes override whatever the loaded file contained.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio629007_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before finishInitialization, so the service's
					// current track is already matched when autoplay decides whether to start.
					syncServicePlaylist(playlist);

					finishInitialization();

					updateModeIcons();

					// A freshly loaded list is saved again, so the file on disk keeps the current
					// modes.
					savePlaylist();

					// If the service was on this playlist, or had none, it is given the new object
					// directly.
					if (playingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file means the playlist is expanded from resources.
				expandPlaylist();
			}
			else if ("com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except the manager already saved the list because of
				// SAVE_AFTER_EXPANDING. The refresh progress is hidden even when no playlist
				// arrived.
				boolean playingCurrentPlaylist =
					audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio629007_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					finishInitialization();

					updateModeIcons();

					if (playingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.alneza.zik.Audio629007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.alneza.zik.Audio629007.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has a visible effect here, where it ends the refresh
				// progress.
				String statusStr = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reflects AudioService broadcasts in the controls. Broadcasts are handled only while the
	 * service holds this playlist, so another playlist's playback does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.alneza.zik.extra.STATE");
				intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
				// The state extra is the PlaybackState name, as sent by the service.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped resets the seek bar and time. It blanks the title unless the title
					// already shows no_track.
					case Stopped:
					{
						resetSeekBarAndTime();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Comparing with no_track keeps the no-track message rather than replacing
						// it with an empty title.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					}
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					// Paused leaves the position in place and blinks the time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}
					default:
					{
						break;
					}
				}
				// The list is redrawn after every state change, so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. New text that arrives while stopped, with a title
				// still shown, is blanked instead, matching the Stopped case above.
				String newText = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
				if (newText != null && newText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						newText = "";
					}
				}
				else
				{
					newText = getString(R.string.no_track);
				}
				setTrackTitleText(newText);
			}
			else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.alneza.zik.broadcast.ERROR".equals(action))
			{
				// Errors replace the title. A null message leaves the title unchanged.
				String error = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitleText(error);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the cache files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services the task reads.
		 */
		Audio629007 activity;

		/**
		 * Runs on a background thread and walks every track, stopping early once cancelled.
		 * Downloaded flags are reconciled with the cache files, queued items are resumed, and each
		 * track's cache state is matched to the player. The return value says whether anything
		 * changed, and onPostExecute redraws the list only then.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean changed = false;

			if (list != null && activity.cacheService != null)
			{
				// With caching disabled, available is always false, so every downloaded flag set
				// on a track is cleared.
				boolean shouldCheckExternalStorage = CacheSettings.isCacheEnabled();
				boolean shouldBeQueueing = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Player-related states are touched only for tracks of the playlist the
					// service holds.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					// isCancelled is checked before each track, so cancelling the task in onStop
					// ends the loop early.
					for (int i = 0; i < numTracks && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// A track flagged as downloaded whose file is gone loses the
									// flag.
									boolean available = shouldCheckExternalStorage && activity.cacheFileExists(cacheItem.fileName);
									if (!available)
									{
										activity.cacheService.setDownloadFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A track in state DOWNLOADED without the flag gets the flag
									// if its file exists, and otherwise is reset to NONE.
									boolean available = shouldCheckExternalStorage && activity.cacheFileExists(cacheItem.fileName);
									if (available)
									{
										activity.cacheService.setDownloadFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Queued tracks are resumed when auto-download is on. A PLAYING or
								// STREAMING state on a track the player is not on is changed to
								// STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (shouldBeQueueing && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, and PAUSED while paused. A stopped player leaves it
							// as it is.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks are made, since there is no
					// player state to compare.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									boolean available = shouldCheckExternalStorage && activity.cacheFileExists(cacheItem.fileName);
									if (!available)
									{
										activity.cacheService.setDownloadFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean available = shouldCheckExternalStorage && activity.cacheFileExists(cacheItem.fileName);
									if (available)
									{
										activity.cacheService.setDownloadFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread. A cancelled task or an unchanged cache does not redraw the list.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
