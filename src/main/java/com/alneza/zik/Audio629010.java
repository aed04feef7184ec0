/*
 * An Android screen that lists one playlist of audio tracks and offers play, pause, seek, shuffle,
 * repeat, share, track info and ringtone actions. Playback is delegated to AudioService, which the
 * activity binds to in onStart and unbinds from in onStop. Downloads go to AudioCacheService, and
 * playlist loading, expanding and saving go to Audio629010_PlaylistManager; all of these requests
 * are sent as startService intents. Results come back as local broadcasts to inner receivers,
 * which exist only between onStart and onStop. Most UI decisions compare the activity's playlist
 * with the service's using isSamePlaylist, so controls affect playback only when the service holds
 * this playlist.
 */
package com.alneza.zik;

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
import android.content.res.AssetFileDescriptor;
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
 * The activity is handed to PlaylistAdapter three times (as context, click listener and
 * context-menu listener), so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Audio629010 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

	/**
	 * Keeps onStart and playTrackAt from calling bindService again while a bind is already
	 * pending. onStop clears it, and only after an actual unbind.
	 */
	private boolean bindingRequested=false;
	/**
	 * The activity's own list of tracks. It stays null until onCreate builds it or a
	 * PlaylistManager broadcast delivers it. When the bound service turns out to hold the same
	 * playlist, this field is replaced by the service's instance so both share one current index
	 * and state.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the next place that has both a playlist and a service (the connection callback or
	 * refreshPlaylistView) plays track 0 and then resets the flag.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	private AudioCacheApi pendingCacheConnection;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The value -1 means not yet resolved. onCreate fills it from ColorUtils, and the share
	 * actions use it to build a fallback label.
	 */
	int accentColor=-1;
	private Toast toast=null;
	/**
	 * Placeholder until applyThemeColor runs. onColor tints active controls and text, and offColor
	 * tints the shuffle and repeat indicators when their mode is off.
	 */
	private int onColor=-536870913;
	private int offColor=-536870913;
	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;
	private PlayerType playerType=PlayerType.STREAM;
	private boolean serviceBound=false;
	private int themeColor;
	private boolean ringtoneEnabled =true;
	private boolean notificationEnabled =true;
	private boolean alarmEnabled =true;
	private boolean shareEnabled =true;
	private String statusText;
	private boolean showShareAction=true;
    private boolean titleBlinkState=false;
	/**
	 * Created while the activity is constructed, so it posts to the main looper. Track-info
	 * results use it to reach the UI thread.
	 */
	private final Handler handler=new Handler();
	private int displayRotation=-1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private MenuItem refreshMenuItem;
	/**
	 * Track index from the launch intent extra "AutoPlayTrack". -1 means none, and it is reset to
	 * -1 once it has been acted on, so the track plays at most once per launch.
	 */
	private int autoPlayTrack=-1;
	/**
	 * The pending "set as sound" request. The type is 1 for ringtone, 2 for notification or 3 for
	 * alarm, and the same number is used as the permission request code. The index is the track
	 * position. Both stay set across the rationale dialog, the permission prompt or the
	 * write-settings screen, and are reset to -1 when the flow ends.
	 */
	private int pendingSoundType=-1;
	private int pendingSoundIndex=-1;

	/**
	 * Runs when AudioService binds. It reconciles the activity and service playlists, then carries
	 * out any pending auto-play.
	 */
	private ServiceConnection audioConnection=new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is read through the binder's serviceRef. It can come back null,
			// which is why every use below checks audioService first.
			Audio629010.this.audioService=(AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio629010.this.serviceBound = true;
			Audio629010.this.refreshPlayerUi();
			// On reconnect the service may already be paused on this playlist; restarting the
			// blinker makes the paused state visible again.
			if ((Audio629010.this.audioService != null) && (Audio629010.this.isCurrentPlaylistPlaying()) &&
					(Audio629010.this.audioService.getState() == AudioService.PlaybackState.Paused) &&
                            (Audio629010.this.titleBlinker != null)) {
                Audio629010.this.titleBlinker.start();
            }
			if ((Audio629010.this.playlist != null) && (Audio629010.this.audioService != null)) {
				Playlist audioServicePlaylist = Audio629010.this.audioService.getPlaylist();
				// A service with no tracks is given this playlist with position 0 and auto-resume
				// off, so binding alone starts nothing. If the service already holds the same
				// playlist, the activity adopts the service's object and pushes it to the adapter.
				// If the service holds a different playlist, it is left untouched.
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
					Audio629010.this.audioService.setPlaylist(Audio629010.this.playlist);
					Audio629010.this.audioService.startPosition = 0;
					Audio629010.this.audioService.setAutoResume(false);
				} else {
					if(Audio629010.this.playlist.isSamePlaylist(audioServicePlaylist)){
						Audio629010.this.playlist=audioServicePlaylist;
						Audio629010.this.audioService.startPosition=0;
						Audio629010.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter=(PlaylistAdapter)Audio629010.this.recyclerView.getAdapter();
						if(adapter!=null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// An explicit track index takes priority over autoPlayFirst, and both are cleared.
				// For example, launched with AutoPlayTrack=3: playTrackAt(3) runs, then
				// autoPlayTrack becomes -1 and autoPlayFirst false.
				if (Audio629010.this.autoPlayTrack >= 0) {
					Audio629010.this.playTrackAt(Audio629010.this.autoPlayTrack);
					Audio629010.this.autoPlayTrack=-1;
					Audio629010.this.autoPlayFirst=false;
				} else if (Audio629010.this.autoPlayFirst) {
					Audio629010.this.playTrackAt(0);
					Audio629010.this.autoPlayFirst = false;
				}
			}
			// Icons are refreshed from getShuffleMode and getRepeatMode, which prefer the values
			// saved in preferences over the playlist's fields.
			Audio629010.this.updateShuffleIcon(Audio629010.this.getShuffleMode());
			Audio629010.this.updateRepeatIcon(Audio629010.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept, so later null checks
			// on it still pass.
			Audio629010.this.serviceBound=false;
		}

	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The shared cache key is set before mergeAndDelete is given the per-screen cache file
			// name.
			Audio629010.this.cacheService=(AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio629010.this.cacheBound = true;
			Audio629010.this.cacheService.setCacheKey("audio_cache.dat");
			Audio629010.this.cacheService.mergeAndDelete("Audio629010_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio629010.this.cacheBound=false;
			Audio629010.this.pendingCacheConnection=null;
		}
	};

	/**
	 * Snapshot of what track-info dialog 2 displays. The fields are written by showTrackInfo and
	 * read by onPrepareDialog, and they round-trip through onSaveInstanceState and onCreate so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker =new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if(Audio629010.this.currentTimeView!=null) {
						Audio629010.this.currentTimeView.setVisibility(Audio629010.this.titleBlinkState ? View.VISIBLE : View.INVISIBLE);
						Audio629010.this.titleBlinkState=!Audio629010.this.titleBlinkState;
					}
				}
			}
	);
	TrackInfoTask trackInfoTask;
	/**
	 * Moves the seek bar and the current-time label once a second. It reschedules itself only
	 * while the service reports playing, so a pause or stop ends the ticking until refreshPlayerUi
	 * posts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(Audio629010.this.audioService!=null){
				if(Audio629010.this.seekBar!=null){
					int progress = Audio629010.this.audioService.getCurrentPosition();
					if (progress != -1) {
						Audio629010.this.seekBar.setProgress(progress);
						Audio629010.this.setCurrentTimeText(TimeFormat.format(progress));
					}else{
						Audio629010.this.seekBar.setProgress(progress);
						Audio629010.this.setCurrentTimeText("0:00");
					}
					if(Audio629010.this.audioService.isPlaying())
						Audio629010.this.seekBar.postDelayed(Audio629010.this.progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * Compared by isNewErrorHtml with a live stream's uri. A stream whose uri equals it gets empty
	 * stream info at once instead of a new status request. Stored under the "LastBad7Html" state
	 * key.
	 */
	volatile String lastErrorHtml;
	/**
	 * Item whose info is being fetched for progress dialog 3. It is saved as a parcelable, and a
	 * non-null value on recreation makes onCreate reload the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while track-info dialog 2 is open. Its OK and cancel handlers clear it, and it decides
	 * whether onSaveInstanceState records the dialog's scroll position.
	 */
	boolean showingTrackInfo;

    private static boolean staticEnabled=true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private View trackInfoView;

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629010_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Formats "title (artist, album, year)", leaving out empty parts, and for remote items adds a
	 * space and the uri. For example, title "Song", artist "Ann", no album, year "Y" gives "Song
	 * (Ann, Y)". With no title, the uri alone is used, even for remote items. A null item or empty
	 * fields pass an empty string into the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String str1 = "";
		if (item != null) {
			String str2 = item.title;
			if ((str2 != null) && (str2.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist =(artist != null) && (artist.length() > 0);
				boolean hasAlbum=(album != null) && (album.length() > 0);
				boolean hasYear=(year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					str2 += " (";
					if (hasArtist) {
						str2 = str2 + artist;
						if (hasAlbum) {
							str2 = str2 + ", " + album;
						}
						if (hasYear) {
							str2 = str2 + ", " + year;
						}
					} else if (hasAlbum) {
						str2 = str2 + album;
						if (hasYear) {
							str2 = str2 + ", " + year;
						}
					} else if (hasYear) {
						str2 = str2 + year;
					}
					str2 += ")";
				}
				// Both branches start from the formatted title. A remote item then gets a
				// separator space and its uri; the space is always added here because str2 is
				// non-empty on this path.
				if (!item.isRemote()) {
					str1 = str2;
				} else {
					str1 = str2;
					if (str1.length() > 0) {
						str1 = str1 + " ";
					}
					str1 = str1 + item.uri;
				}
			} else {
				str2 = item.uri;
				if ((str2 != null) && (str2.length() > 0)) {
					str1 = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, str1);
	}

	/**
	 * Records the pending type and index first, so the permission result callback knows which
	 * track to use. Without storage write permission it shows a rationale dialog or asks directly,
	 * using the type as request code. With permission already granted it sets the sound
	 * immediately.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingSoundType = type;
		pendingSoundIndex = position;
		// A non-zero result means the permission is not PERMISSION_GRANTED, which is 0.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Any button other than OK or Cancel drops the pending request,
								// just as Cancel does.
								switch (which) {
									default:
										pendingSoundType = -1;
										pendingSoundIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingSoundType equals the type argument here, so
										// onRequestPermissionsResult can map the request code 1, 2
										// or 3 back to a ringtone kind.
										ActivityCompat.requestPermissions(Audio629010.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingSoundType = -1;
										pendingSoundIndex = -1;
										return;

								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio629010.this.pendingSoundType = -1;
								Audio629010.this.pendingSoundIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// The numbers 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
			// types. Any other value sets nothing, but the pending request is still cleared.
			switch (type) {
				case 1:
					setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingSoundIndex = -1;
		}
	}

	/**
	 * Stores the pending pair, then on OK opens the system screen that grants write-settings
	 * access to this package, using request code 50. onActivityResult checks canWriteSettings
	 * again and, if it now passes, resumes through setSoundWithPermission.
	 */
	private void requestWriteSettingsThenSet(int type, int position) {
		pendingSoundType = type;
		pendingSoundIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
								pendingSoundType = -1;
								pendingSoundIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.alneza.zik"));
								Audio629010.this.startActivityForResult(intent, 50);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingSoundIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio629010.this.pendingSoundType = -1;
						Audio629010.this.pendingSoundIndex = -1;
					}
				}
		);
	}

	/**
	 * Asks the PlaylistManager service to read the saved playlist JSON if it is no older than
	 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED,
	 * which makes PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.alneza.zik.Audio629010.PlaylistManager.action.LOAD", null, this, Audio629010_PlaylistManager.class);
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629010_playlist.json");
		intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the in-flight task and pending item right away, then posts the dialog work to the
	 * handler so that removing dialog 3 and showing dialog 2 happen on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (Audio629010.this.handler != null) {
			Audio629010.this.handler.post(new Runnable() {

				@Override
				public final void run() {
					Audio629010.this.removeDialog(3);
					String title = "";
					// ShoutcastInfo.empty() is compared by identity and serves as the marker for no
					// stream info.
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
						String nl = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// For a stream with a song title, the dialog title becomes the item
							// title, a blank line, then the song. For example, "Radio" and "Tune"
							// give "Radio", newline, newline, "Tune".
							Audio629010.this.trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
						} else {
							Audio629010.this.trackInfoTitle = item.title;
						}
						// A non-zero status counts as online. The listener counts and bitrate are
						// joined into one multi-line block shown in the dialog's stream section.
						int statusString = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						title = Audio629010.this.getString(statusString) + nl + Audio629010.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl + Audio629010.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl + Audio629010.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl + Audio629010.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						Audio629010.this.trackInfoTitle = item.title;
					}
					// Artist, album and year are emptied so onPrepareDialog hides those rows. The
					// stream block is empty for non-stream items, which hides that section too.
					Audio629010.this.trackInfoShoutcast = title;
					Audio629010.this.trackInfoArtist = "";
					Audio629010.this.trackInfoAlbum = "";
					Audio629010.this.trackInfoYear = "";
					Audio629010.this.trackInfoDescription = item.description;
					Audio629010.this.trackInfoScrollY = 0;
					Audio629010.this.showingTrackInfo = true;
					Audio629010.this.showDialog(2);
					Audio629010.this.isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the plain shuffle drawable with the off color. SHUFFLE
	 * keeps the current drawable and only tints it with the on color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = offColor;
					break;
				case SHUFFLE:
					color = onColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = offColor;
					break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity playlist and the service's playlist. When switching to
	 * shuffle, the service list is reshuffled only if hasSameOrder says its order differs from the
	 * activity's freshly shuffled one, so a shared ordering is not shuffled a second time. The
	 * mode is then saved to preferences, where getShuffleMode reads it first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist adapterPlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			adapterPlaylist = audioService.getPlaylist();
		} else {
			adapterPlaylist = null;
		}
		if (adapterPlaylist != null) {
			adapterPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean bool = false;
				if (playlist != null) {
					bool = adapterPlaylist.hasSameOrder(playlist);
				}
				if (!bool) {
					adapterPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Saved as the enum name under PLAYLIST_MODE. commit writes synchronously, so
		// getShuffleMode sees the new value immediately.
		SharedPreferences localSharedPreferences = getAudioPrefs();
		if (localSharedPreferences != null) {
			SharedPreferences.Editor editor = localSharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the repeat drawable in the off color. ONE_TRACK uses the repeat-one drawable in the
	 * on color. ALL_TRACKS uses the repeat drawable, and the final tint applied is the on color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
					break;
				case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
					break;
				case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = onColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = offColor;
					break;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity playlist, updates the icon, and saves the
	 * enum name under REPEAT_MODE, which getRepeatMode reads before any other source.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
		}
	}

	/**
	 * One listener handles both OK and Cancel and tells them apart by the which argument. The
	 * cancel listener covers back-press or outside-touch dismissal, which do not go through a
	 * button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playback is running and the service holds this playlist. In
	 * every other case the play button shows. The buttons are looked up lazily because onCreate
	 * may not have found them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean shouldShowPause=false;
		if((isPlaying)&&(isCurrentPlaylistPlaying())) {
			shouldShowPause=true;
		}
		if(playButton==null){
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null){
			if (shouldShowPause) {
				playButton.setVisibility(View.GONE);
			}else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null){
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null){
			if (shouldShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Keeps the current track and player state when a freshly loaded playlist replaces the service's one
	private void mergePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds this activity's playlist object, index recovery
				// is skipped and only the player state is carried over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position. Auto-play happens only when the service is stopped, or paused on a
	 * different playlist, so a track paused in this playlist is not replaced. autoPlayTrack is
	 * consumed even when nothing plays.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629010));
		} else {
			PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if((this.playlist==null)||(this.audioService==null))
			return;
		if (autoPlayTrack >= 0) {
			boolean itemIsFromCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !itemIsFromCurrentPlaylist)) {
				playTrackAt(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		} else {
			if (!autoPlayFirst) {
				return;
			}
			boolean itemIsFromCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped()) || ((audioService.isPaused()) && (!itemIsFromCurrentPlaylist))) {
				playTrackAt(0);
			}
		}
		autoPlayFirst = false;
	}

	/**
	 * Preferences shared across audio screens under one file name; both shuffle and repeat modes
	 * are stored here.
	 */
	private SharedPreferences getAudioPrefs() {
		SharedPreferences audioPrefs = getSharedPreferences("com.alneza.zik.AudioActivity", Context.MODE_PRIVATE);
		return audioPrefs;
	}

	/**
	 * Saved preferences win. The playlist's value is used, then the service's, then OFF, only when
	 * loadSavedRepeatMode returns null. Enum.valueOf throws IllegalArgumentException if the stored
	 * string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode powerSetting = loadSavedRepeatMode();
        if (powerSetting == null) {
            if (this.playlist != null) {
                powerSetting = this.playlist.repeatMode;
            }else if (this.audioService != null) {
                powerSetting = this.audioService.getRepeatMode();
            }else {
                powerSetting = Playlist.RepeatMode.OFF;
            }
        }
		return powerSetting;
	}

	/**
	 * Same precedence as getRepeatMode: saved preference, then the playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode powerSetting = loadSavedShuffleMode();
        if (powerSetting == null) {
            if (this.playlist != null) {
                powerSetting = this.playlist.shuffleMode;
            }else if (this.audioService != null) {
                powerSetting = this.audioService.getShuffleMode();
            }else {
                powerSetting = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return powerSetting;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			return null;
		}
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			return null;
		}
	}

	/**
	 * Reads the per-activity preferences written by saveListPosition. The default is 0, so the
	 * first launch starts at the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * stored as 0. The playlist's player state and current index are saved alongside, in the same
	 * commit.
	 */
	private void saveListPosition() {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if(playlist!=null){
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony available if a ringtone is requested. It then hands the item, playlist
	 * folder and type to SetRingtoneService. The type must be one of the three RingtoneManager
	 * constants, because the error paths call getSoundTypeLabel, which throws for anything else.
	 */
	private void setSoundFromTrack(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeString = getSoundTypeLabel(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
					} else {
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = getSoundTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView==null){
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView!=null){
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView==null){
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
        if(totalTimeView!=null){
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index before the item lookup, so an index with no adapter item
	 * still moves the selection. With a service, it hands over the playlist, resets position and
	 * auto-resume, and starts the play action with TRACK_INDEX. If the binding is gone it binds
	 * again, and the connection callback refreshes the UI; otherwise it refreshes now.
	 */
	private void playTrackAt(int itemIndex) {
		if(playlist!=null)
			playlist.setCurrentIndex(itemIndex);
		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item=null;
		if(adapter!=null){
			item=adapter.getItem(itemIndex);
		}
		if (item == null) {
			return;
		}
		if(audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition=0;
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", itemIndex);
			startService(startIntent);
			// Nulling the cached view makes refreshPlayerUi's title condition true, so the title
			// is re-read from the service's now-playing text for the new track.
			this.trackTitleView=null;
			if (!serviceBound) {
				bindingRequested=true;
				bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Maps only the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type){
		String typeString="";
		switch(type){
			case RingtoneManager.TYPE_RINGTONE:
				typeString=getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString=getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString=getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return typeString;
	}

	/**
	 * statusText keeps the shown title so it survives recreation and can be compared with the
	 * no_track string in refreshPlayerUi and the broadcast receiver.
	 */
	private void setTrackTitle(String title) {
		this.statusText=title;
		if(trackTitleView==null){
			trackTitleView=(TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView!=null){
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist descriptor (path, saved modes, class name as id) is published through the
	 * manager's static setCurrentPlaylist before startService, so the service has it when handling
	 * EXPAND. The intent carries resource ids of the track arrays and asks for a save afterwards.
	 * Completion arrives as PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent expandIntent=new Intent("com.alneza.zik.Audio629010.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio629010_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio629010/playlist_1074933_794668_629010";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist=builder.build();
		Audio629010_PlaylistManager.setCurrentPlaylist(playlist);
		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629010_track_files);
		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629010_track_titles);
		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629010_track_descriptions);
		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629010_track_types);
		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629010_playlist.json");
		expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * If the refresh menu item does not exist yet, refreshAnimating stays true.
	 * onCreateOptionsMenu then starts the animation once the item exists, and the flag is saved
	 * across recreation.
	 */
	private void startRefreshAnimation() {
		refreshAnimating=true;
		if(refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating=false;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating=false;
	}

	/**
	 * Looks up the seek bar each time because onStop nulls it. Controls are enabled only when the
	 * service holds this playlist. A duration or position of -1 shows "0:00", and the
	 * once-a-second updater is started while playing. Otherwise everything is reset to the
	 * no-track state and the list is redrawn so no row stays marked as playing.
	 */
	private void refreshPlayerUi() {
		this.seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(this.seekBar!=null){
			if((this.audioService != null)&&(isCurrentPlaylistPlaying())){
				seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int progress = this.audioService.getCurrentPosition();
					if (progress != -1) {
						this.seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}else{
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int max = this.audioService.getDuration();
					if (max != -1) {
						setTotalTimeText(TimeFormat.format(max));
					}else{
						setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A user drag seeks only when the service holds this playlist, but the time label
				// follows the thumb in either case. Each progress change during a drag issues its
				// own seekTo.
				this.seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if ((!fromUser) || (audioService == null)) {
									return;
								}
								if(isCurrentPlaylistPlaying()){
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
				);
				boolean isPlaying=audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}else{
				seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter=this.recyclerView.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Same static handoff as expandPlaylist: the playlist is published to the manager before the
	 * SAVE intent is sent.
	 */
	private void savePlaylistFile() {
		Intent saveIntent=new Intent("com.alneza.zik.Audio629010.PlaylistManager.action.SAVE", null, this, Audio629010_PlaylistManager.class);
		saveIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629010_playlist.json");
		Audio629010_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Write-settings access is a special runtime grant only from API 23, so older devices pass
	 * this check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
        return Settings.System.canWrite(this);
    }

	/**
	 * Telephony is assumed present unless the manager exists and reports PHONE_TYPE_NONE. A null
	 * manager therefore counts as a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony=true;
		TelephonyManager manager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			hasTelephony=false;
		}
		return hasTelephony;
	}

	/**
	 * Compares against the literal value of Environment.MEDIA_MOUNTED; read-only or absent storage
	 * fails.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * True whenever the service holds the same playlist, whether playing, paused or stopped.
	 * Callers combine it with state checks where that matters.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The blinker may have left the time label invisible mid-cycle, so visibility is forced back
	 * on. It does nothing until the label has been looked up.
	 */
	private void stopTitleBlink() {
		if((titleBlinker!=null)&&(currentTimeView!=null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * -1 means "derive from the toolbar theme". If the theme attribute is missing, onColor keeps
	 * its previous value. offColor is derived from onColor when the theme is available and equals
	 * it otherwise. The indicators start in offColor, and updateShuffleIcon and updateRepeatIcon
	 * later recolor them by mode.
	 */
	private void applyThemeColor(int fallbackColor) {
		TextView view;
		if (fallbackColor == -1) {
			int themeAttr=ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeAttr!=0) {
				fallbackColor=ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
				this.onColor=fallbackColor;
			}
		}else{
			this.onColor=fallbackColor;
		}
		this.offColor=this.onColor;
		int themeAttr=ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeAttr!=0) {
			this.offColor=ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), this.onColor);
		}
		ImageView playView=(ImageView)findViewById(R.id.play);
		if(playView!=null) {
			playView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView!=null) {
			pauseView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
		}
		view=(TextView)findViewById(R.id.track_title);
		if(view!=null){
			view.setTextColor(this.onColor);
		}
		view=(TextView)findViewById(R.id.time_current);
		if(view!=null){
			view.setTextColor(this.onColor);
		}
		ImageView prevView=(ImageView)findViewById(R.id.prev);
		if(prevView!=null){
			prevView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView=(ImageView)findViewById(R.id.next);
		if(nextView!=null){
			nextView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView=(ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView!=null){
			shuffleView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView=(ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView!=null){
			repeatView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
		}
		view=(TextView)findViewById(R.id.time_total);
		if(view!=null){
			view.setTextColor(this.onColor);
		}
	}

	/**
	 * One Toast is reused, so rapid shuffle and repeat taps replace the text instead of queueing
	 * several toasts. Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if(toast==null){
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast!=null){
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A null uri is never new. For example, with lastErrorHtml null and uri "x", the result is
	 * true.
	 */
	private boolean isNewErrorHtml(String currentHtml) {
		return (currentHtml != null) && (!currentHtml.equals(lastErrorHtml));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * resultCode is not consulted; write-settings access is re-checked directly. If granted, the
	 * pending request resumes, which may still prompt for storage permission. If not, the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingSoundType != -1) && (pendingSoundIndex != -1)) {
					setSoundWithPermission(pendingSoundType, pendingSoundIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingSoundIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity playlist to the service and starts its current index, or 0 without a
	 * playlist. Previous and next go to the service only when it holds this playlist; otherwise
	 * they just move the local selection and redraw the list. Shuffle toggles between two modes,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if(view==null)
			return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if(this.audioService==null)
				return;
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition=0;
			Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			int type;
			if(this.playlist!=null){
				type=this.playlist.getCurrentIndex();
			}else{
				type=0;
			}
			startIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", type);
			startIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
			startService(startIntent);
			getEventName();
			getActivityTitleForAnalytics();
		}else if (viewId == R.id.pause) {
			if(this.audioService==null)
				return;
			startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		}else if(viewId== R.id.stop){
			if(this.audioService==null)
				return;
			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}else if(viewId== R.id.prev){
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}else if(playlist!=null){
				playlist.previous();
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}else if(viewId== R.id.next){
			if(isCurrentPlaylistPlaying()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}else if(playlist!=null){
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}else if(viewId== R.id.indicator_shuffle){
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}else{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}else if(viewId== R.id.indicator_repeat){
			Playlist.RepeatMode currentMode=getRepeatMode();
			switch(currentMode){
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
			}
		}
	}

	/**
	 * The item id carries the track position and the group id selects the action, matching the
	 * menu.add calls in onCreateItemContextMenu. An id of -1 and unknown groups go to the
	 * superclass. Handled groups return true, including ones skipped because a feature is off or
	 * data is missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int itemId=item.getItemId();
        if(itemId==-1){
            return super.onContextItemSelected(item);
        }
        Intent actionIntent;
        switch(item.getGroupId()){
            // Groups 1 to 3 need write-settings access first. Without it the request is routed
            // through the system settings screen and resumed in onActivityResult.
            case 1:
                if(!this.ringtoneEnabled)
                    break;
                if(canWriteSettings()){
                    setSoundWithPermission(1,itemId);
                }else{
                    requestWriteSettingsThenSet(1,itemId);
                }
                break;
            case 2:
                if(!this.notificationEnabled)
                    break;
                if(canWriteSettings()){
                    setSoundWithPermission(2,itemId);
                }else{
                    requestWriteSettingsThenSet(2,itemId);
                }
                break;
            case 3:
                if(!this.alarmEnabled)
                    break;
                if(canWriteSettings()){
                    setSoundWithPermission(3,itemId);
                }else{
                    requestWriteSettingsThenSet(3,itemId);
                }
                break;
            // Shares plain text built from the chosen track. If the result is empty, it falls back
            // to a label derived from the accent color.
            case 4:
                if(!this.shareEnabled)
                    break;
                actionIntent=null;
				int errorMessage;
                if(this.playlist!=null){
                    AudioItem shareItem=playlist.getItem(itemId);
                    if(shareItem!=null){
                        String content=buildNowPlayingText(shareItem);
                        if(content.length()==0)
                            content=getString(R.string.listening_to, ColorUtils.getLabel(this, this.accentColor));
                        actionIntent=new Intent("android.intent.action.SEND");
                        actionIntent.setType("text/plain");
                        actionIntent.putExtra("android.intent.extra.TEXT", content);
                    }else{
                        errorMessage=R.string.error_could_not_get_selected_item;
                        Toast.makeText(this,errorMessage,Toast.LENGTH_LONG).show();
                    }
                }else{
                    errorMessage=R.string.error_no_playlist;
                    Toast.makeText(this,errorMessage, Toast.LENGTH_LONG).show();
                }
                if(actionIntent!=null)
                    startActivity(actionIntent);
                break;
            // Showing dialog 3 starts the lookup: onPrepareDialog reads pendingTrackInfoItem and
            // launches the matching info task.
            case 6:
                if(this.playlist==null)
                    break;
                AudioItem aItem=this.playlist.getItem(itemId);
                if(aItem==null)
                    break;
                this.pendingTrackInfoItem=aItem;
                showDialog(3);
                break;
            case 11:
                if(this.playlist==null)
                    break;
                AudioItem audioItem=playlist.getItem(itemId);
                // Builds a PendingIntent that plays this track in AudioService and gives it to the
                // cache service to run after the download. Each PendingIntent gets a fresh request
                // code from IdGenerator, because PendingIntents matching on intent and request
                // code are reused and extras do not take part in the match, so an older track's
                // extras could be delivered. The intent also carries a playlist load intent so the
                // service can rebuild the list.
                if(audioItem==null||!audioItem.isDownloadable()||audioItem.type.isLiveStream())
                    break;
                int requestCode= IdGenerator.next();
                Playlist currentPlaylist=this.playlist;
                String audioTitle=audioItem.title;
                Intent intent=new Intent("com.alneza.zik.audio.action.PLAY",null,this,AudioService.class);
                intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                if(currentPlaylist!=null)
                    intent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", currentPlaylist.id);
                intent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX", Audio629010_PlaylistManager.getKeyPrefix());
                if((audioTitle!=null)&&(!audioTitle.isEmpty()))
                    intent.putExtra("com.alneza.zik.extra.TITLE", audioTitle);
                Intent loadIntent=Audio629010_PlaylistManager.createLoadIntent(this,"Audio629010_playlist.json");
                intent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent actionPendingIntent=PendingIntent.getService(this,requestCode,intent,0);
                if(actionPendingIntent==null){
                    Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                    break;
                }
                // With a bound cache service the download is started directly. Otherwise an
                // explicit DOWNLOAD intent with autoplay carries the same PendingIntent.
                if(this.cacheService!=null) {
                    this.cacheService.download(audioItem.uri, false, true, actionPendingIntent);
                }else{
                    actionIntent=new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                    actionIntent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
                    actionIntent.putExtra("com.alneza.zik.extra.AUTOPLAY",true);
                    actionIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", actionPendingIntent);
                    startService(actionIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 12:
                if(this.playlist==null)
                    break;
                AudioItem downloadItem=this.playlist.getItem(itemId);
                if(downloadItem==null||!downloadItem.isDownloadable()||downloadItem.type.isLiveStream())
                    break;
                // A plain download without autoplay. It uses the bound cache service when
                // available, otherwise a DOWNLOAD intent.
                if(this.cacheService==null){
                    Intent downloadIntent=new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                    downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", downloadItem.uri);
                    downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY",false);
                    startService(downloadIntent);
                }else{
                    this.cacheService.downloadFile(downloadItem.uri);
                }
                break;
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13:
                if(this.playlist==null||this.cacheService==null)
                    break;
                AudioItem deleteItem=this.playlist.getItem(itemId);
                if(deleteItem==null)
                    break;
                this.cacheService.cancelDownload(deleteItem.uri);
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the chosen row is the service's current track
            // in this same playlist.
            case 16:
                if(this.audioService==null||this.playlist==null)
                    break;
                if(!this.playlist.isSamePlaylist(audioService.getPlaylist())||!this.playlist.isCurrentIndex(itemId))
                    break;
                this.audioService.startPosition=0;
                this.audioService.setAutoResume(false);
                actionIntent=new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass());
                startService(actionIntent);
                break;
            case 17:
                if(this.audioService==null||this.playlist==null)
                    break;
                if(!this.playlist.isSamePlaylist(audioService.getPlaylist())||!this.playlist.isCurrentIndex(itemId))
                    break;
                this.audioService.startPosition=0;
                this.audioService.setAutoResume(false);
                actionIntent=new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass());
                startService(actionIntent);
                break;
            case 18:
                if(this.audioService==null||this.playlist==null)
                    break;
                boolean needRefresh=false;
                // On the current track this seeks to 0 and, if the cache is bound, zeroes its
                // stored progress. On another track only the stored progress is zeroed, and only
                // with a bound cache. The list is redrawn when something changed.
                if(this.playlist.isSamePlaylist(audioService.getPlaylist())&&this.playlist.isCurrentIndex(itemId)){
                    this.audioService.startPosition=0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if(this.cacheService!=null){
                        this.cacheService.setProgress2(this.playlist.getUri(itemId),0);
                    }
                    needRefresh=true;
                }else if(this.cacheService!=null){
                    this.cacheService.setProgress2(this.playlist.getUri(itemId),0);
                    needRefresh=true;
                }
                if(needRefresh){
                    RecyclerView.Adapter adapter=this.recyclerView.getAdapter();
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if(this.playlist==null)
                    break;
                AudioItem deleteItem2=this.playlist.getItem(itemId);
                if(deleteItem2==null)
                    break;
                // Without a bound cache service, deletion is requested through an explicit DELETE
                // intent instead.
                if(this.cacheService==null){
                    Intent deleteIntent=new Intent("com.alneza.zik.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                    deleteIntent.putExtra("com.alneza.zik.extra.FROM_URI", deleteItem2.uri);
                    startService(deleteIntent);
                    break;
                }
                this.cacheService.deleteFromCache(deleteItem2.uri);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
	}

	/**
	 * Inflates the controls and wires the buttons, restores saved state, then decides how the
	 * playlist is obtained before loading ads and theming. Saved state is read before the playlist
	 * decision because a pending track-info request changes the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingTrackInfo = false;
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629010_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View inflatedControls = stub.inflate();
			if (inflatedControls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton==null){
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton==null){
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton=(ImageButton)findViewById(R.id.prev);
		if(prevButton!=null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton=(ImageButton)findViewById(R.id.next);
		if(nextButton!=null){
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton=(ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton!=null){
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton=(ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton!=null){
			repeatButton.setOnClickListener(this);
		}
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(this.accentColor==-1){
			this.accentColor=ColorUtils.getAccentColor(this);
		}
		if(savedInstanceState!=null){
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml=savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem=savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem!=null){
				gettingTrackInfo=true;
			}
			trackInfoTitle =savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			if(statusText!=null)
				setTrackTitle(statusText);
			refreshAnimating=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play index is taken only on a fresh launch, so recreation after rotation does
		// not restart the track.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;
		// If the manager is idle: an expandable playlist is loaded from its saved file, with age 0
		// while track info is involved and 86,400,000 ms (24 hours) otherwise; a fixed playlist is
		// built from resource arrays and shown at once. If the manager is busy, only the spinner
		// is restored, and the pending broadcast delivers the playlist.
		if(!Audio629010_PlaylistManager.isLoadingOrExpanding(this)){
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629010_track_types, R.array.Audio629010_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction=true;
				if ((this.showingTrackInfo) || (gettingTrackInfo)) {
					loadPlaylistIfStale(0L);
				} else {
					loadPlaylistIfStale(86400000L);
				}
			} else {
				Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
				builder.path="Audio629010/playlist_1074933_794668_629010";
                builder=builder.fromResources(this,R.array.Audio629010_track_files, R.array.Audio629010_track_titles,R.array.Audio629010_track_descriptions, R.array.Audio629010_track_types);
				builder.source=Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode=getShuffleMode();
				builder.repeatMode=getRepeatMode();
				builder.id=getClass().getName();
				this.playlist=builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629010_track_types, R.array.Audio629010_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio629010_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager=(WindowManager)getSystemService(WINDOW_SERVICE);
		Display display=windowManager.getDefaultDisplay();
		if(display!=null){
			this.displayRotation=display.getRotation();
		}
		// -1 makes applyThemeColor take colors from the toolbar theme; onToolbarSwatchReady may
		// apply other colors later.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 is built around trackInfoView, which is kept in a field so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll. Dialog 3 is the progress dialog, and
	 * cancelling it interrupts the running info task and removes the dialog so its state is
	 * rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
			case 2:
				trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio629010.this.showingTrackInfo = false;
							}
						}
				).create();
				return dialog;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (Audio629010.this.trackInfoTask != null) {
									Audio629010.this.trackInfoTask.cancel(true);
									Audio629010.this.trackInfoTask = null;
									Audio629010.this.pendingTrackInfoItem = null;
									Audio629010.this.removeDialog(3);
								}
							}
						}
				);
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is pinned to the action bar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removed
	 * when sharing is off. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.showShareAction){
			MenuItem share=menu.findItem(R.id.share);
			if(share!=null){
				share.setShowAsAction(2);
				if(share!=null) {
					share.setShowAsAction(2);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}
		if(this.needRefreshAction){
			this.refreshMenuItem=menu.findItem(R.id.refresh);
			if(this.refreshAnimating)
				startRefreshAnimation();
		}else{
			this.refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * cancel(true) interrupts a running info task, and the pending item and service reference are
	 * dropped. The service binding itself is released earlier, in onStop.
	 */
	@Override
	public void onDestroy() {
		if(trackInfoTask!=null) {
			trackInfoTask.cancel(true);
			trackInfoTask=null;
		}
		pendingTrackInfoItem=null;
		audioService=null;
		titleBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text, adding the uri for remote items. Without a
	 * loaded track it formats the playlist's current item, and with nothing at all it uses the
	 * accent-color label. Refresh saves the scroll position before expanding so the list can
	 * return to it. Repeat items do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if(this.playlist!=null){
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}else{
					itemHandled=false;
				}
				break;
			case R.id.repeat_mode_off:
				if(this.playlist!=null){
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}else{
					itemHandled=false;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist!=null){
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}else{
					itemHandled=false;
				}
				break;
			case R.id.share:
				String s1="";
				if ((this.audioService != null) && (this.audioService.hasTrack())) {
					String s=this.audioService.getNowPlayingText();
					if ((s != null) && (s.length() > 0) && (!s.equals(getString(R.string.no_track)))) {
						s1=getString(R.string.listening_to, s);
					}
					AudioItem item1=this.audioService.getCurrentItem();
					if ((item1 != null) && (item1.isRemote())) {
						if (s1.length() > 0) {
							s1=s1 + " ";
						}
						s1=s1 + item1.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    s1=buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (s1.length() == 0) {
					s1 = getString(R.string.listening_to, ColorUtils.getLabel(this, this.accentColor));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", s1);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled=false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled=false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			default:
				itemHandled=false;
				break;
		}
		if(!itemHandled) {
			return super.onOptionsItemSelected(item);
		} else{
			return true;
		}

	}

	/**
	 * The scroll position is saved on every pause so refresh and recreation can restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingInstance=false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream status, description) shows only when
	 * its text is non-empty; otherwise its heading, divider and text are hidden. The description's
	 * scroll offset is applied in a posted runnable, because ScrollView clamps scrollTo to its
	 * content, which has no height before layout.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View headingView;
		View headingDivider;
		TextView textView;
		switch(id){
			case 2:
				if((this.showingTrackInfo)&&(this.trackInfoView!=null)) {
					TextView titleView=(TextView)this.trackInfoView.findViewById(R.id.title_text);
					if(titleView!=null){
						String title;
						if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
							title=this.trackInfoTitle;
						} else {
							title=getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}
					headingView=this.trackInfoView.findViewById(R.id.artist_heading);
					headingDivider=this.trackInfoView.findViewById(R.id.artist_line);
					textView=(TextView)this.trackInfoView.findViewById(R.id.artist_text);
					String artist=this.trackInfoArtist;
					if ((artist != null) && (artist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(artist);
							textView.setVisibility(View.VISIBLE);
						}
					}else{
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView=this.trackInfoView.findViewById(R.id.album_heading);
					headingDivider=this.trackInfoView.findViewById(R.id.album_line);
					textView=(TextView)this.trackInfoView.findViewById(R.id.album_text);
					String album=this.trackInfoAlbum;
					if ((album != null) && (album.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(album);
							textView.setVisibility(View.VISIBLE);
						}
					}else{
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView=this.trackInfoView.findViewById(R.id.year_heading);
					headingDivider=this.trackInfoView.findViewById(R.id.year_line);
					textView=(TextView)this.trackInfoView.findViewById(R.id.year_text);
					String year=this.trackInfoYear;
					if ((year != null) && (year.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(year);
							textView.setVisibility(View.VISIBLE);
						}
					}else{
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView=this.trackInfoView.findViewById(R.id.shoutcast_heading);
					headingDivider=this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView=(TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					String shoutcast=this.trackInfoShoutcast;
					if ((shoutcast != null) && (shoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(shoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}else{
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView=this.trackInfoView.findViewById(R.id.description_heading);
					headingDivider=this.trackInfoView.findViewById(R.id.description_line);
					textView=(TextView)this.trackInfoView.findViewById(R.id.description_text);
					String description=this.trackInfoDescription;
					if ((description != null) && (description.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, Audio629010.this.trackInfoScrollY);
									}
								});
							}
						}
					}else{
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingDivider != null) {
							headingDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Dialog 3 picks the lookup by item type. Live streams use StreamStatusTask, unless
			// the uri matches lastErrorHtml, in which case empty stream info is shown. Assets use
			// AssetInfoTask on a file descriptor. Everything else uses StreamInfoTask on the uri.
			// Without a pending item, an error runnable is posted instead.
			case 3:
				if(pendingTrackInfoItem!=null){
					final AudioItem audioItem=pendingTrackInfoItem;
					if(audioItem.type.isLiveStream()){
						if(isNewErrorHtml(audioItem.uri)){
							pendingTrackInfoItem=audioItem;
							StreamStatusTask.LoadCallback listener=new Audio629010_StreamInfoCallback(this, audioItem);
							StreamStatusTask navTask = new StreamStatusTask(listener);
							trackInfoTask = navTask;
							navTask.execute(audioItem.uri);
						}else{
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}else{
						pendingTrackInfoItem=audioItem;
						TrackInfoCallback listener=new Audio629010_TrackInfoCallback(this, audioItem);
						if(audioItem.isAsset()){
							AssetInfoTask assetInfoTask=new AssetInfoTask(listener);
							trackInfoTask=assetInfoTask;
							try{
								// An asset path is prefixed with the playlist folder when it has
								// one. For example, folder "music" and uri "t.mp3" open
								// "music/t.mp3". A failed open clears the task and posts the
								// empty-info runnable.
								String assetPath=audioItem.uri;
								String audioFolder=playlist != null ? playlist.folder : null;
								if((audioFolder!=null)&&(!"".equals(audioFolder))){
									assetPath=audioFolder+"/"+assetPath;
								}
								AssetFileDescriptor assetFD=getAssets().openFd(assetPath);
								assetInfoTask.execute(assetFD);
							}catch(IOException e){
								e.printStackTrace();
								trackInfoTask=null;
								pendingTrackInfoItem=null;
								if(handler!=null){
									handler.post(new Audio629010_EmptyTrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							StreamInfoTask navTask = new StreamInfoTask(listener);
							trackInfoTask=navTask;
							navTask.execute(audioItem.uri);
						}
					}
				}else{
					if(handler!=null){
						handler.post(new Audio629010_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the radio entry matching the current modes. Unknown repeat modes fall back to the
	 * "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem;
		MenuItem playlistItem;
		Playlist.RepeatMode repeatMode;
		int submenuItemId;
		SubMenu submenu;
		boolean val;
		subMenuItem=menu.findItem(R.id.shuffle_mode);
		if(subMenuItem!=null){
			submenu=subMenuItem.getSubMenu();
			if(submenu!=null){
				int playlistModeId = 0;
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
					playlistModeId=R.id.shuffle_mode_off;
				}else{
					playlistModeId=R.id.shuffle_mode_on;
				}
				playlistItem=submenu.findItem(playlistModeId);
				if(playlistItem!=null){
					playlistItem.setChecked(true);
				}
			}
		}
		subMenuItem=menu.findItem(R.id.repeat_mode);
		if(subMenuItem!=null){
			submenu=subMenuItem.getSubMenu();
			if(submenu!=null){
				repeatMode=getRepeatMode();
				submenuItemId=R.id.repeat_mode_off;
				switch(repeatMode){
					case ONE_TRACK:
						submenuItemId=R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						submenuItemId=R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				playlistItem=submenu.findItem(submenuItemId);
				if(playlistItem!=null){
					playlistItem.setChecked(true);
				}
			}
		}
		val=super.onPrepareOptionsMenu(menu);
		return val;
	}

	/**
	 * The request code is the sound type set in setSoundWithPermission, and the track index comes
	 * from pendingSoundIndex stored before the prompt. The pending pair is cleared whether the
	 * permission was granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(this.pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(this.pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(this.pendingSoundIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingSoundType = -1;
		this.pendingSoundIndex = -1;
	}

	/**
	 * Only expandable playlists refresh on restart: a manager status of EXPANDED re-runs the
	 * expansion, and SAVED reloads the file if it is older than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable){
			AdManager.refresh();
			PlaylistStatus status=Audio629010_PlaylistManager.readStatus(this);
			if(status== PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if(status== PlaylistStatus.SAVED){
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Set when the framework retains state for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When dialog 2 is open, its current scroll offset is read from the live view and stored. The
	 * other track-info fields are saved whether or not the dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if((showingTrackInfo)&&(trackInfoView!=null)){
			View view=trackInfoView.findViewById(R.id.scrollview);
			if(view!=null){
				trackInfoScrollY=view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds with a START intent unless a bind exists or is pending. Each receiver is created and
	 * registered once per start, and onStop unregisters it. The final refreshPlayerUi uses
	 * whatever service reference is held at that moment; the connection callback refreshes again
	 * once binding completes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType= PodcastPreferences.getPlayerType(this);
		if(!this.serviceBound&&!this.bindingRequested){
			this.bindingRequested=true;
			Intent intent=new Intent("com.alneza.zik.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
			bindService(intent,this.audioConnection,BIND_AUTO_CREATE);
		}
		if(this.audioServiceReceiver==null){
			IntentFilter filter=new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
			filter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
			filter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
			filter.addAction("com.alneza.zik.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver=new AudioServiceReceiver();
			if(this.audioServiceReceiver!=null){
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if(this.ringtoneReceiver==null){
			IntentFilter filter=new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver=new SetRingtoneReceiver();
			if(ringtoneReceiver!=null){
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(this.playlistReceiver==null){
			IntentFilter filter=new IntentFilter("com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alneza.zik.Audio629010.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver=new PlaylistManagerReceiver();
			if(playlistReceiver!=null){
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * unbinds, unregisters the receivers and nulls cached views so the next refresh looks them up
	 * again, and collapses the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(this.playlistExpandable&&(!Audio629010_PlaylistManager.isSavingOrExpanding(this))){
			savePlaylistFile();
		}
		if(this.cacheSyncTask!=null){
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask=null;
		}
		if(this.serviceBound){
			unbindService(this.audioConnection);
			this.serviceBound=false;
			this.bindingRequested=false;
		}
		if(this.audioServiceReceiver!=null){
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver=null;
		}
		if(this.ringtoneReceiver!=null){
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver=null;
		}
		if(this.playlistReceiver!=null){
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver=null;
		}
		this.trackTitleView=null;
		this.seekBar=null;
		stopRefreshAnimation();
	}

	/**
	 * A theme color of -1 leaves the controls' background unchanged. The title text color goes to
	 * applyThemeColor, where -1 again means "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int themeColor, int titleTextColor) {
		if(themeColor!=-1){
			this.themeColor=themeColor;
			LinearLayout llayout=(LinearLayout)findViewById(R.id.music_controls);
			if(llayout!=null){
				llayout.setBackgroundColor(this.themeColor);
			}
		}
		applyThemeColor(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The group ids here (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) are the ones
	 * onContextItemSelected switches on, and each item id is the row position. The ringtone entry
	 * is offered only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if((this.playlist==null)||(!this.playlist.isValidIndex(position)))
			return;
		AudioItem menuItem=this.playlist.getItem(position);
		if(menuItem!=null){
			menu.setHeaderTitle(menuItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}else{
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
		if(this.ringtoneEnabled&&hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if(this.notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if(this.alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if(this.shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Negative positions are ignored; any other position goes straight to playTrackAt.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		playTrackAt(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Background pass that brings each track's cache record in line with the files on disk and
	 * with current playback. activity must be assigned before execute, because doInBackground
	 * dereferences it without a check. The loop stops early when cancelled, and onPostExecute
	 * redraws the list only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio629010 activity;

		CacheSyncTask() {}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed=false;
			// With a service present, the playing item is the service's current item when it holds
			// this playlist, and an empty placeholder otherwise, so other playlists' tracks do not
			// match.
			if((activity.playlist!=null)&&(activity.cacheService!=null)){
				boolean cacheEnabled=CacheSettings.isCacheEnabled();
				boolean cleanupEnabled=CacheSettings.isAutoDownloadEnabled();
				AudioItem item=null;
				AudioItem playingItem=null;
				boolean isPlayingThisPlaylist=false;
				if(activity.audioService!=null){
					if(activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())){
						isPlayingThisPlaylist=true;
					}else{
						isPlayingThisPlaylist=false;
					}
					if(isPlayingThisPlaylist){
						playingItem=activity.audioService.getCurrentItem();
					}else{
						playingItem=AudioItem.empty();
					}
					int count=activity.playlist.size();
					for(int i=0;(i<count)&&!this.isCancelled();i++){
						item=activity.playlist.getItem(i);
						if(item!=null){
							String link=item.uri;
							boolean isPlayingItem=item.matches(playingItem);
							if (activity.cacheService.isDownloaded(link)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(link);
								if (cacheItem.downloaded) {
									boolean shouldCache=false;
									// A downloaded flag survives only if caching is enabled and
									// the named file exists. For example, a deleted file clears
									// the flag and sets changed, which triggers a list redraw.
									if(
											(cacheEnabled)&&
													(cacheItem.fileName!=null)&&
													(cacheItem.fileName.length()>0)&&
													(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
											){
										shouldCache=true;
									}
									if(!shouldCache){
										activity.cacheService.setDownloadFlag(link, false);
										changed=true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean shouldCache=false;
									if(
											(cacheEnabled)&&
													(cacheItem.fileName!=null)&&
													(cacheItem.fileName.length()>0)&&
													(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
											){
										shouldCache=true;
									}
									if (shouldCache) {
										activity.cacheService.setDownloadFlag(link, true);
									} else {
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.NONE);
									}
									changed=true;
								}
								CacheItem.CacheState action = cacheItem.state;
								// With the auto-download setting on, queued downloadable
								// non-stream items are started. PLAYING or STREAMING records for
								// tracks that are not the current one are marked STOPPED.
								if ((cleanupEnabled) && (action == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (((action == CacheItem.CacheState.PLAYING) || (action == CacheItem.CacheState.STREAMING)) && ((!isPlayingThisPlaylist) || (!isPlayingItem))) {
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.STOPPED);
										changed=true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves it
							// unchanged.
							if((isPlayingThisPlaylist)&&(isPlayingItem)){
								if(activity.audioService.isPlaying()){
									if(activity.audioService.isStreaming()){
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.STREAMING);
									}else{
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.PLAYING);
									}
									changed=true;
								}else if(activity.audioService.isPaused()){
									activity.cacheService.setItemStatus(link, CacheItem.CacheState.PAUSED);
									changed=true;
								}
							}
						}
					}
				}else{
					// Without a service, only the downloaded-flag rules run; playback states are
					// left alone.
					int count=activity.playlist.size();
					for(int i=0;(i<count)&&!this.isCancelled();i++){
						item=activity.playlist.getItem(i);
						if(item!=null){
							String link=item.uri;
							if (activity.cacheService.isDownloaded(link)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(link);
								if (cacheItem.downloaded) {
									boolean shouldCache=false;
									if(
											(cacheEnabled)&&
													(cacheItem.fileName!=null)&&
													(cacheItem.fileName.length()>0)&&
													(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
											){
										shouldCache=true;
									}
									if(!shouldCache){
										activity.cacheService.setDownloadFlag(link, false);
										changed=true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean shouldCache=false;
									if(
											(cacheEnabled)&&
													(cacheItem.fileName!=null)&&
													(cacheItem.fileName.length()>0)&&
													(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
											){
										shouldCache=true;
									}
									if (shouldCache) {
										activity.cacheService.setDownloadFlag(link, true);
									} else {
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.NONE);
									}
									changed=true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			boolean changed=result.booleanValue();
			if(this.isCancelled())
				changed=false;
			if((changed)&&(activity.recyclerView!=null)){
				RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}

	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so playback of another
	 * screen's list does not change this screen. Preparing resets the time and shows the pause
	 * button, Playing refreshes everything, Paused starts the blinking time, and Stopped resets
	 * the display. The list is redrawn after any state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(!isCurrentPlaylistPlaying()){
				return;
			}
			if("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)){
				String stateString=intent.getStringExtra("com.alneza.zik.extra.STATE");
				intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state string.
				AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(stateString);
				switch(state){
					case Preparing:
						if(audioService!=null){
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar!=null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(titleBlinker!=null) {
							titleBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar=(SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar!=null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked on stop unless it already shows the no_track text,
						// so that text is kept.
						if((statusText!=null)&&(!statusText.equals(getString(R.string.no_track)))){
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}else if("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)){
				if(seekBar!=null){
					int pos=intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			}else if("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				// Empty text becomes the no_track string. When the service is stopped and the
				// title is not already no_track, the text is blanked, matching the Stopped branch.
				String text=intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
				if((text==null)||(text.length()==0)){
					text=getString(R.string.no_track);
				}else{
					if(audioService!=null){
						if(audioService.getState()== AudioService.PlaybackState.Stopped){
							if((statusText!=null)&&(!statusText.equals(getString(R.string.no_track)))){
								text="";
							}
						}
					}
				}
                setTrackTitle(text);
			}else if("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)){
			}else if("com.alneza.zik.broadcast.ERROR".equals(action)){
				String notification=intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
				if(notification!=null){
					setTrackTitle(notification);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist, re-applying the saved shuffle and
	 * repeat modes over whatever the file held. stopCurrent is computed before the field is
	 * replaced, so it compares the service with the old playlist. It is true when the service has
	 * no playlist or holds this one, and then the service is handed the new list. LOADED also
	 * saves the file again and refreshes the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean stopCurrent;
			String action=intent.getAction();
			if ("com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                stopCurrent=(audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode power=getRepeatMode();
				Playlist.ShuffleMode playlistMode=getShuffleMode();
				Playlist newPlaylist=Audio629010_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist!=null){
					playlist=newPlaylist;
					playlist.repeatMode=power;
					playlist.shuffleMode=playlistMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();
					if(stopCurrent){
						audioService.setPlaylist(playlist);
						audioService.startPosition=0;
					}
					refreshPlayerUi();
					if((audioService!=null)&&(isCurrentPlaylistPlaying())&&
							(audioService.getState()== AudioService.PlaybackState.Paused)&&
							(titleBlinker!=null)) {
						titleBlinker.start();
					}

				}
			} else if ("com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			} else if ("com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                stopCurrent=(audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode power=getRepeatMode();
				Playlist.ShuffleMode playlistMode=getShuffleMode();
				Playlist newPlaylist=Audio629010_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist!=null){
					playlist=newPlaylist;
					playlist.repeatMode=power;
					playlist.shuffleMode=playlistMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// EXPANDED does not save here, because expandPlaylist already asked the
					// manager to save after expanding. It stops the spinner whether or not a
					// playlist arrived.
					if(stopCurrent){
						audioService.setPlaylist(playlist);
						audioService.startPosition=0;
					}
				}
				stopRefreshAnimation();
			}else if("com.alneza.zik.Audio629010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
			}else if("com.alneza.zik.Audio629010.PlaylistManager.broadcast.ERROR".equals(action)){
				// Only ERROR_EXPANDING stops the spinner. A status string that is not a
				// PlaylistStatus name makes valueOf throw.
				String statusString=intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
				if(statusString!=null){
					PlaylistStatus status=PlaylistStatus.valueOf(statusString);
					switch(status){
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(!"com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.alneza.zik.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

}
