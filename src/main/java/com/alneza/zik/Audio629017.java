/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle,
 * repeat, seek and share controls, and drives playback through a bound AudioService. The playlist
 * is either built at once from resource arrays or obtained from the Audio629017_PlaylistManager
 * service, which loads a saved JSON file or expands the arrays and reports back by local broadcast
 * to PlaylistManagerReceiver. onStart binds the player and registers the three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service updates reach the screen
 * only between those two calls. The activity's playlist and the service's copy are reconciled when
 * the service connects, when a playlist arrives and whenever a track is played, while shuffle and
 * repeat modes are kept in shared preferences. A per-row context menu sets a track as ringtone,
 * notification or alarm sound behind two permission steps, shares it, or opens a track info dialog
 * filled by background tasks.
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
 * Acts as the click and context-menu listener of its own PlaylistAdapter, and is passed as the
 * host object to the track info callbacks and runnables created in onPrepareDialog; showTrackInfo
 * and setLastBadHtml are its public entry points.
 */
public class Audio629017 extends AndromoActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ItemContextListener,
                                     TrackInfoHost
{

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the argument "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * -1 means no color chosen yet; onCreate then takes the theme accent color, and both share
     * actions use ColorUtils.getLabel of this color as their fallback text.
     */
    int defaultColor = -1;

    /**
     * Remembers which sound the user asked for across the confirm dialogs, the system settings
     * screen and the permission callback: 1 ringtone, 2 notification, 3 alarm, and -1 when nothing
     * is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index of the track to be set as a sound, kept beside pendingRequestCode and reset
     * to -1 together with it whenever a request finishes or is refused.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Accent color from onToolbarSwatchReady, used as the background of the music control bar.
     */
    private int toolbarColor;
    /**
     * Tint for enabled controls, the title and the time labels; applyToolbarColor replaces this
     * starting value once the theme or the swatch color is known.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while off; applyToolbarColor derives it from
     * activeColor through the toolbar theme, or copies activeColor when no such theme is set.
     */
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text handed to setTrackTitle, kept even while the view is missing; it is saved under
     * "StatusText" and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * Looked up lazily; playTrack and onStop set it to null so the next setTrackTitle finds the
     * view again.
     */
    private TextView trackTitleView;

    /**
     * Looked up in onCreate and again lazily by updatePlayPauseButtons, which keeps exactly one of
     * the two buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Receivers and broadcast manager for service communications
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registers and unregisters the three receivers in onStart and onStop; being local, it
     * delivers only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy; every use
     * checks it for null because the service may not be bound yet.
     */
    private AudioService audioService;

    /**
     * Created on the thread that builds the activity, so runnables posted by the track info code
     * run there and may touch views, which showTrackInfo relies on.
     */
    private final Handler handler = new Handler();

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops the loop once the service is gone or onStop has released the seek bar.
            if (audioService == null || seekBar == null)
            {
                return;
            }

            // A position of -1 means the service has none to report; that branch shows "0:00"
            // instead of formatting it.
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // Re-posts itself only while playing, so the loop ends by itself on pause or stop;
            // updateSeekBar starts it again when playback resumes.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    // Audio service
    private int pendingAutoPlayTrack = -1;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind a
     * second time while a connection is still on its way.
     */
    private boolean serviceBindRequested = false;
    /**
     * Connection to AudioService; its connect callback is also where a waiting auto-play request
     * is carried out once both the service and the playlist exist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds its service through serviceRef; a null result is allowed for by the
            // null checks below and throughout the class.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the seek bar, times, title and play/pause buttons in line with whatever the
            // service is already doing.
            updateSeekBar();

            // A service already paused on this playlist makes the current time start blinking, as
            // the Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            // Nothing is exchanged until both sides exist; if the playlist is still loading,
            // PlaylistManagerReceiver does this work later through syncServicePlaylist and
            // refreshAdapter.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here on the activity and the service hold one and the same Playlist
                        // object, so index and mode changes made on either side are seen by both.
                        playlist = servicePlaylist;

                        // The same two settings, startPosition 0 and auto-resume off, follow every
                        // playlist hand-over to the service in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet: hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A specific track from the launching intent wins over autoPlayPending, which
                // means track 0; both are cleared so the auto-play happens only once.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators read the saved preference first, so they show the persisted modes
            // even when the service's playlist holds other values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its old reference, so the next
            // playTrack sees serviceBound false and binds again.
            serviceBound = false;
        }
    };

    // Cache service
    boolean audioCacheBound;
    /**
     * Bound cache service, or null; the download and delete actions fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    /**
     * On connect it sets the cache key to the shared file name before calling mergeAndDelete with
     * this activity's own cache file name; on disconnect it clears the bound flag and cacheApi.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCacheKey("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio629017_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Root view of the track info dialog, made in onCreateDialog and read again by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * When true the share item is pinned to the toolbar; when false onCreateOptionsMenu removes it
     * from the menu.
     */
    private boolean showShareAction = true;

    private Playlist playlist;

    // Blinks the current time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips titleBlinkVisible, so the label alternates between visible and
            // invisible; without a view the flag is left unchanged.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink()
    {
        if (titleBlinker == null || currentTimeView == null)
            return;

        // Stopping alone could leave the label in its hidden phase, so it is made visible again
        // afterwards.
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches for the context menu entries; onCreateItemContextMenu and onContextItemSelected
     * both check them, and all four start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Saved to instance state.
    boolean showingTrackInfo;

    // For track info dialog scrolling
    int trackInfoScrollY;

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * Rows report their index; a negative one is ignored, any other starts that track through
     * playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Title and type labels reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * The parent screens this activity may return to come from the string array
     * activity_000_classes.
     */
    @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);		
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the text in statusText before touching the view, so the title survives into
     * onSaveInstanceState even when the layout has no title view yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI for
     * remote tracks, and wraps the result in the listening_to string. Example: title "Song", no
     * artist, album "Live", year "1999" gives "Song (Live, 1999)"; with none of artist, album or
     * year, no parentheses are written.
     */
    private String describeTrack(AudioItem track)
    {
        String trackDescription = "";
        if (track != null && track.title != null && track.title.length() > 0)
        {
            String artistName = track.artist;
            String albumName = track.album;
            String year = track.year;

            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            trackDescription = track.title;

            // The flag ties the closing ")" to the opening one, so both appear or neither does.
            boolean didInsertLeftParen = false;
            if (hasArtist || hasAlbum || hasYear)
            {
                trackDescription += " (";
                didInsertLeftParen = true;
            }

            if (hasArtist)
            {
                trackDescription += artistName;
                if (hasAlbum)
                    trackDescription += ", " + albumName;
                if (hasYear)
                    trackDescription += ", " + year;
            }
            else if (hasAlbum)
            {
                trackDescription += albumName;
                if (hasYear)
                    trackDescription += ", " + year;
            }
            else if (hasYear)
            {
                trackDescription += year;
            }

            if (didInsertLeftParen)
            {
                trackDescription += ")";
            }

            // A remote track gets a space and its URI after the text, e.g. "Song (Live, 1999)"
            // followed by the stream address.
            if (track.isRemote())
            {
                if (trackDescription.length() > 0)
                    trackDescription += " ";

                trackDescription += track.uri;
            }
        }
        else if (track != null)
        {
            // Without a title the URI alone describes the track; with neither, or with a null
            // track, the description stays empty but the listening_to text around it is still
            // returned, so the result is never empty.
            if (track.uri != null && track.uri.length() > 0)
            {
                trackDescription = track.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Storage permission step: records what was asked for, then either sets the sound at once when
     * WRITE_EXTERNAL_STORAGE is held, or asks for it; the answer comes back to
     * onRequestPermissionsResult under the same request code 1, 2 or 3.
     */
    private void setTrackSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says an explanation is due, a confirm dialog comes first; OK
            // starts the real request, anything else drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio629017.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    // showConfirmDialog wires the Cancel button to this same
                                    // listener, so this branch is the negative answer.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // canceled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed: the request goes out straight away and its result lands
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio629017.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // The request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm; any
            // other code sets nothing but still clears the pending state.
            switch (requestCode)
            {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
     * through unchanged; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the arrays instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent i = new Intent("com.alneza.zik.Audio629017.PlaylistManager.action.LOAD",
                null, this, Audio629017_PlaylistManager.class);
        i.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                "Audio629017_playlist.json");
        i.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(i);
    }

    /**
     * Shows the info dialog for an item; the UI work is posted to the handler, and clearing
     * currentInfoTask and pendingTrackInfoItem first tells the progress dialog's cancel handler
     * and onSaveInstanceState that no fetch is in progress any more.
     */
    public void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        currentInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is removed, not only dismissed, so the next request runs
                // onCreateDialog afresh.
                removeDialog(ID_GETTING_TRACK_INFO);

                // The comparison is by reference: only the shared empty() object, or null, counts
                // as having no server data.
                if (info != null && info != ShoutcastInfo.empty())
                {
                    String nl = System.getProperty("line.separator");

                    // With a song title from the server the dialog title becomes the item title, a
                    // blank line and the song title, e.g. "Station", "", "Song" on three lines.
                    if (info.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Five lines of server status: online or offline (any non-zero status counts
                    // as online), current and unique listeners, peak listeners, maximum listeners
                    // and bitrate.
                    trackInfoShoutcast =
                            getString(info.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // No tags are read on this path, so artist, album and year are blanked, which
                // hides those rows in onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog runs onPrepareDialog, which copies the fields set above into the
                // dialog's views.
                showDialog(ID_TRACK_INFO);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the indicator, stores the mode in preferences and
     * shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only re-shuffle the service's copy when it does not
                // already share our order.
                if (this.playlist != null && servicePlaylist.hasSameOrder(this.playlist))
                {
                    // already shuffled consistently
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // Save the shuffle mode to shared settings too.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously; getShuffleMode reads this preference before looking
                // at any playlist, so the stored name is what later calls see.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current image and only switches to the active tint; the other cases
     * restore the plain shuffle image with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode without any reordering: service first, then the local
     * playlist, the indicator, the preference and the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save the mode to shared settings too.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    /**
     * OFF and any unknown value use the plain repeat image with the inactive tint; ONE_TRACK
     * switches to the repeat-one image and ALL_TRACKS to the plain image, both ending with the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by which; the cancel listener
     * covers back presses and touches outside, where no button is pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when play is true and the service holds this playlist; exactly one of the
     * two buttons ends up visible, and each is looked up again if missing.
     */
    private void updatePlayPauseButtons(boolean play)
    {
        boolean showPause = play && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Bundle key for lastBadHtml; onSaveInstanceState writes the same text as a literal, so the
     * two must stay equal.
     */
    private final static String lastHtmlKey = "LastBad7Html";
    /**
     * URL of the last live stream whose status fetch failed; volatile so a value written on
     * another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    public void setLastBadHtml(String url)
    {
        lastBadHtml = url;
    }

    /**
     * True for a non-null URL other than the recorded one; with "a" recorded, "a" gives false and
     * "b" gives true, so only the most recent failing URL is skipped.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path; with no service, or a
     * null or empty name, it reports false without touching the disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * First permission step for setting sounds: explains the need, then opens the system
     * write-settings screen for this package under request code 50, which onActivityResult
     * answers; refusing drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // The result comes back in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alneza.zik"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // canceled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private Toast toast = null;

    /**
     * One Toast is made lazily and reused, so each new message replaces the text of the previous
     * one; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the active and inactive tints and applies them to the controls; -1 asks for the
     * primary color of the toolbar theme, and if that theme attribute is missing the earlier
     * activeColor stays. The shuffle and repeat indicators get the inactive tint here whatever
     * their mode, until updateShuffleIndicator or updateRepeatIndicator runs again.
     */
    private void applyToolbarColor(int color)
    {
        // -1 means: take the color from the toolbar theme
        if (color == -1)
        {
            int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
                this.activeColor = color;
            }
        }
        else
        {
            this.activeColor = color;
        }

        // Without a toolbar theme the inactive tint equals the active one, so the indicators' on
        // and off states look alike.
        inactiveColor = this.activeColor;

        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResource), this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.activeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.activeColor);
    }

    /**
     * Runs its checks in order, each failure ending in a long toast: storage mounted, playlist
     * present, valid index, not a live stream, and a phone radio for ringtones only. Then
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index gives null instead of reaching getItem.
        AudioItem item = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) :
                null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", soundType);
        // the result comes back as a broadcast
        startService(intent);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the index on the local playlist, takes the item from the adapter, hands the whole
     * playlist to the service and sends it a play intent carrying the index. The current index
     * changes even when no item or no service is found and nothing plays.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        // recyclerView is used without a check; onCreate sets it before any click can arrive.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // This will create the service (if required)
        // and then call play onStartCommand.
        Intent trackIntent =
                new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

        trackIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);

        startService(trackIntent);

        // Forces the next setTrackTitle to look the title view up again.
        trackTitleView = null;

        // Reached only with a service reference but no live binding, as after onStop or
        // onServiceDisconnected; binding again lets onServiceConnected refresh the display.
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(trackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updateSeekBar();
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Only the three RingtoneManager types reach this from setTrackAsSound; anything else throws
     * IllegalArgumentException, which is not caught here.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));

        }

        return getString(id);
    }
    /**
     * Stores a playlist descriptor (path, automatic source, current modes, class name as id) as
     * the manager's current playlist, then asks the manager to fill it from the four track arrays
     * and save it to the JSON file. The reply is PLAYLIST_EXPANDED or an ERROR carrying
     * ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
                new Intent("com.alneza.zik.Audio629017.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio629017_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio629017/playlist_1074933_794668_629017";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio629017_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629017_track_files);
        expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629017_track_titles);
        expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629017_track_descriptions);
        expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629017_track_types);
        expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                "Audio629017_playlist.json");
        expandIntent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter on first use, with this activity as click and context listener, or gives
     * the existing one the current playlist; then restores the list position and carries out a
     * waiting auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // If needed, create the data adapter
        if (this.recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629017);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // if the user tapped on play track x, start it playing.
            if (pendingAutoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSameList = playlist.isSamePlaylist(servicePlaylist);

                // Java binds && tighter than ||, so the track starts when the service is stopped,
                // or paused on another playlist; a track of this playlist that is playing or
                // paused is left alone. Example: service paused on this same list gives false ||
                // (true && false), so nothing restarts.
                if (audioService.isStopped() || audioService.isPaused() && !playingSameList)
                {
                    playTrack(pendingAutoPlayTrack);
                }
                // The pending index is used up whether or not the track started, so a later reload
                // does not start it.
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSameList = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !playingSameList)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One private preferences file under a fixed name; shuffle and repeat are stored there as enum
     * names under PLAYLIST_MODE and REPEAT_MODE, not per playlist.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.alneza.zik.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because loadRepeatMode defaults to OFF, it returns null only when getPrefs gives null; only
     * then are the playlist, the service and finally OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, else playlist, else service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
     * setRepeatMode only ever stores name().
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    // From saved state, if any:
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same as loadRepeatMode, with SEQUENTIAL as the default when nothing is stored.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    // True when the playlist is built by expanding the track arrays
    private boolean playlistExpandable;

    /**
     * When true, the first track is started once both the playlist and the service are ready;
     * onCreate sets it false and both auto-play paths clear it.
     */
    private boolean autoPlayPending;

    /**
     * Scrolls to the row saved by saveListState in this activity's own preferences, or to the top
     * when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        // Save the first visible position to the activity prefs
        if (layoutManager == null)
            return;

        int position;
        // NO_POSITION comes back when no row is fully visible, such as for an empty list or a row
        // taller than the screen; 0 is stored then.
        position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = 0;

        SharedPreferences prefs = getPreferences(0);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", position);

        // Besides the position, the playlist's player state name and current index go into the
        // same preferences.
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * True when the service holds this playlist, whatever its playback state, so paused and
     * stopped count too.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The run-time write-settings grant exists from API 23 (M) on; older versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings()
    {
        boolean hasWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasWriteSettings = Settings.System.canWrite(this);
        else
            hasWriteSettings = true;

        return hasWriteSettings;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts, and so does a missing TelephonyManager, so
     * only a device that reports no phone radio loses the ringtone option.
     */
    private boolean hasTelephony()
    {
        boolean canMakePhoneCalls;
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        canMakePhoneCalls = (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return canMakePhoneCalls;
    }

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int ID_TRACK_INFO = 2;
    private final static int ID_GETTING_TRACK_INFO = 3;

    // Menu
    private boolean needRefreshAction;
    /**
     * Refresh item of the options menu, null whenever onCreateOptionsMenu removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when an animation was requested before the refresh item existed; onCreateOptionsMenu
     * then starts it, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;

    // Track info
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, cancelled from the progress dialog or in onDestroy and cleared by
     * showTrackInfo.
     */
    TrackInfoTask currentInfoTask;
    /**
     * The texts onPrepareDialog shows; a null or empty one hides its heading, line and value.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise leaves
     * refreshAnimating true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            // start once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Clears the request in either case so a later menu build does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again if onStop released it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without a service or a loaded playlist; when the service is on a
        // different playlist, the early return below leaves it untouched.
        if (audioService == null || loadedPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Called before equals() on every sync; keep the two calls together and in this
            // order.
            Playlist.checkState();

            // Callers assign the loaded playlist to the playlist field first, so this compares the
            // service's list with the loaded one.
            if (!servicePlaylist.equals(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    return;

                // The service's own index is kept when its list still holds the playing item
                // there; otherwise the playing item is searched in the loaded list, first as an
                // object and then by URI. Example: index -1 and the item's URI at position 2 of
                // the loaded list make the loaded list's current index 2.
                int servicePlayingTrackIndex = servicePlaylist.getCurrentIndex();
                if (servicePlayingTrackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(servicePlayingTrackIndex),
                                audioService.getCurrentItem()))
                {
                    AudioItem playingTrackItem = audioService.getCurrentItem();
                    if (playingTrackItem != null)
                    {
                        servicePlayingTrackIndex = loadedPlaylist.indexOf(playingTrackItem);
                        if (servicePlayingTrackIndex == -1)
                        {
                            servicePlayingTrackIndex = loadedPlaylist.indexOfUri(playingTrackItem.uri);
                        }
                    }
                    else
                        servicePlayingTrackIndex = -1;
                }

                // An index still -1, or out of range, leaves the loaded list's own current index.
                if (loadedPlaylist.isValidIndex(servicePlayingTrackIndex))
                    loadedPlaylist.setCurrentIndex(servicePlayingTrackIndex);
            }

            // The loaded copy takes over the service's playback state, which saveListState later
            // stores.
            loadedPlaylist.playerState = audioService.getState();
        }

        // The service gets the loaded list even when it held none before.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Redraws the playback area from the service. While the service is missing or on another
     * playlist everything is reset to the empty no_track state; otherwise the bar gets the track
     * duration as maximum and the position as progress, a title is filled in if none is shown, and
     * the once-a-second updater starts when playing.
     */
    private void updateSeekBar()
    {
        // Looked up every time because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // We are playing, and service is available.
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // A title already showing is kept, since NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts
            // may have set it; only a missing view, no text or the no_track text is replaced.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 from the service means no position or no duration; the bar and labels then show
            // zero.
            int position = audioService.getCurrentPosition();
            String currentValue = "0:00";
            if (position != -1)
            {
                seekBar.setProgress(position);
                currentValue = TimeFormat.format(position);
            }
            else
            {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(currentValue);

            position = audioService.getDuration();
            String totalValue = "0:00";
            if (position != -1)
            {
                totalValue = TimeFormat.format(position);
            }
            setTotalTimeText(totalValue);

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek, and only while the service holds this playlist; the
                // label follows the thumb either way.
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
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write the JSON file;
     * the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent =
                new Intent("com.alneza.zik.Audio629017.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio629017_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                "Audio629017_playlist.json");

        Audio629017_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Handles the return from the write-settings screen under request code 50: with the grant in
     * place the stored request moves on to the storage permission step, otherwise it is dropped.
     * All codes also reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setTrackSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
     * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
     * its current index, or 0 without a playlist; previous and next go to the service when it
     * holds this playlist, otherwise they only move the highlighted row; shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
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
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                // With this list not in the service, the current index moves locally and the list
                // redraws to show it, without starting playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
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

    /**
     * Builds the controls and list, restores saved state and starts obtaining the playlist. Views
     * must exist before listeners are attached, and applyToolbarColor runs last because it tints
     * the views inflated above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629017_activity_title);

        // Inflate the music controls from their ViewStub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // No null check: the audio_main layout must contain the recycler view, and later code uses
        // it unguarded.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = ColorUtils.getAccentColor(this);
        }

        boolean restoredStatusFromState = false;

        // After recreation the dialog texts, the title, the refresh flags and the last failed
        // stream URL come back from the bundle; a saved pending info item marks a fetch that was
        // still running.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(lastHtmlKey);

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoredStatusFromState = true;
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
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // start playing track if we were asked to.
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreating the activity after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its reply
        // reaches PlaylistManagerReceiver once onStart has registered it.
        if (!Audio629017_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629017_track_types,
                    R.array.Audio629017_track_files);

            // An expandable playlist goes through the manager service and keeps the refresh item;
            // 86400000 ms is one day.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // load the saved .json playlist; force a reload when track info was showing
                loadPlaylist(showingTrackInfo || restoredStatusFromState ? 0 : 86400000L);
            }
            else
            {
                // build it from the playlist arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio629017/playlist_1074933_794668_629017";
                builder = builder.fromResources(this,
                        R.array.Audio629017_track_files,
                        R.array.Audio629017_track_titles,
                        R.array.Audio629017_track_descriptions,
                        R.array.Audio629017_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                // refreshAdapter runs now, normally before the service has connected, so any
                // auto-play then waits for onServiceConnected.
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // needRefreshAction is worked out again only on a fresh start; after recreation the
            // saved value stands.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629017_track_types,
                        R.array.Audio629017_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio629017_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1: use the toolbar theme's color
        applyToolbarColor(-1);
    }

    /**
     * Called once per id until removeDialog; per-show work, including starting the track info
     * fetch, therefore lives in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case ID_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag makes onPrepareDialog skip filling and
                                // onSaveInstanceState skip the scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case ID_GETTING_TRACK_INFO:

                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Removing the dialog along with cancelling the task makes the next
                        // request build a new one through onCreateDialog.
                        if (currentInfoTask != null)
                        {
                            // Stop trying to get track info.
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned or removed according to showShareAction; the refresh item is kept
     * only when needRefreshAction, and a waiting animation starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // set up the refresh animation item
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad into the same container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);
    }

    /**
     * Unbinding happens in onStop; here only the info task, the pending item, the service
     * reference and the blinker are let go.
     */
    @Override
    public void onDestroy()
    {
        if (currentInfoTask != null)
        {
            // Stop trying to get track info.
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Returns true for items it handles and otherwise defers to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:

                String trackDescription = "";

                // Text priority: the service's now-playing text (unless it is no_track) plus the
                // URI of a remote item, then a description of this playlist's current item, then
                // listening_to with the default color's label. The first branch uses any track the
                // service has, even one from another playlist.
                if (audioService != null &&
                        audioService.hasTrack())
                {
                    String serviceSongTitle = audioService.getNowPlayingText();
                    if (serviceSongTitle != null && serviceSongTitle.length() > 0 &&
                            !serviceSongTitle.equals(getString(R.string.no_track)))
                    {
                        trackDescription = getString(R.string.listening_to, serviceSongTitle);
                    }

                    AudioItem originalItem = audioService.getCurrentItem();
                    if (originalItem != null && originalItem.isRemote())
                    {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";

                        trackDescription += originalItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // No playing track but we have a current track
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0)
                    trackDescription = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));

                Intent sendIntent = new Intent();
                sendIntent.setAction(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);

                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.repeat_mode_off:

                // The repeat entries count as handled only with a playlist; without one the base
                // class sees them.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list can return to
                // the same place.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here keeps the scroll position when the activity is left or recreated.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs on every show. For ID_TRACK_INFO it fills the title and shows only the non-empty
     * attribute rows; for ID_GETTING_TRACK_INFO it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == ID_TRACK_INFO)
        {
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null)
            {
                String title = getString(R.string.track_has_no_title);
                // An empty or missing title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    title = trackInfoTitle;
                }
                trackTitle.setText(title);
            }

            View attributeHeader;
            View attributeLine;
            TextView attributeValue;

            attributeHeader = trackInfoView.findViewById(R.id.artist_heading);
            attributeLine = trackInfoView.findViewById(R.id.artist_line);
            attributeValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.VISIBLE);
                if (attributeLine != null) attributeLine.setVisibility(View.VISIBLE);
                if (attributeValue != null)
                {
                    attributeValue.setText(trackInfoArtist);
                    attributeValue.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.GONE);
                if (attributeLine != null) attributeLine.setVisibility(View.GONE);
                if (attributeValue != null) attributeValue.setVisibility(View.GONE);
            }

            attributeHeader = trackInfoView.findViewById(R.id.album_heading);
            attributeLine = trackInfoView.findViewById(R.id.album_line);
            attributeValue = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.VISIBLE);
                if (attributeLine != null) attributeLine.setVisibility(View.VISIBLE);
                if (attributeValue != null)
                {
                    attributeValue.setText(trackInfoAlbum);
                    attributeValue.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.GONE);
                if (attributeLine != null) attributeLine.setVisibility(View.GONE);
                if (attributeValue != null) attributeValue.setVisibility(View.GONE);
            }

            attributeHeader = trackInfoView.findViewById(R.id.year_heading);
            attributeLine = trackInfoView.findViewById(R.id.year_line);
            attributeValue = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.VISIBLE);
                if (attributeLine != null) attributeLine.setVisibility(View.VISIBLE);
                if (attributeValue != null)
                {
                    attributeValue.setText(trackInfoYear);
                    attributeValue.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.GONE);
                if (attributeLine != null) attributeLine.setVisibility(View.GONE);
                if (attributeValue != null) attributeValue.setVisibility(View.GONE);
            }

            attributeHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            attributeLine = trackInfoView.findViewById(R.id.shoutcast_line);
            attributeValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.VISIBLE);
                if (attributeLine != null) attributeLine.setVisibility(View.VISIBLE);
                if (attributeValue != null)
                {
                    attributeValue.setText(trackInfoShoutcast);
                    attributeValue.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.GONE);
                if (attributeLine != null) attributeLine.setVisibility(View.GONE);
                if (attributeValue != null) attributeValue.setVisibility(View.GONE);
            }

            attributeHeader = trackInfoView.findViewById(R.id.description_heading);
            attributeLine = trackInfoView.findViewById(R.id.description_line);
            attributeValue = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.VISIBLE);
                if (attributeLine != null) attributeLine.setVisibility(View.VISIBLE);
                if (attributeValue != null)
                {
                    attributeValue.setText(trackInfoDescription);
                    attributeValue.setVisibility(View.VISIBLE);

                    // Restore the scroll position:
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    // Posting defers the scroll until the view has been laid out with its new
                    // text.
                    if (scrollView != null)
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
            else
            {
                if (attributeHeader != null) attributeHeader.setVisibility(View.GONE);
                if (attributeLine != null) attributeLine.setVisibility(View.GONE);
                if (attributeValue != null) attributeValue.setVisibility(View.GONE);
            }
        }
        else if (id == ID_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingTrackInfoItem;

            if (item == null)
            {
                // With no item to fetch, the error runnable is posted rather than run, so it runs
                // after this callback returns.
                if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
                return;
            }

            // Live streams are queried for server data unless their URL failed last time. A
            // failure with no status page records the URL, then the item's own info is shown.
            if (item.type.isLiveStream())
            {
                if (hasNewHtml(item.uri))
                {
                    pendingTrackInfoItem = item;

                    final StreamStatusTask.LoadCallback streamCallback = new TrackInfoLoadCallback(this, item);

                    StreamStatusTask streamInfoTask = new StreamStatusTask(streamCallback);
                    currentInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                }
                else
                {
                    // show track info based on the playlist item itself
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            }
            else
            {
                pendingTrackInfoItem = item;
                final TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);

                // Local assets are read from the app's assets folder
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    currentInfoTask = assetInfoTask;

                    try
                    {
                        // A playlist folder is put in front of the asset path; folder "music" and
                        // URI "a.mp3" give "music/a.mp3", while an empty or null folder leaves the
                        // URI unchanged.
                        String fileUriPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        boolean useSubPath = folder != null && !"".equals(folder);

                        if (useSubPath)
                            fileUriPath = folder + "/" + fileUriPath;

                        assetInfoTask.execute(getAssets().openFd(fileUriPath));
                    }
                    catch (IOException err)
                    {
                        // An unreadable asset still gets a dialog, built from the playlist item
                        // alone.
                        err.printStackTrace();

                        currentInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                            handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                }
                else
                {
                    // Anything that is neither an asset nor a live stream is read from its URI by
                    // StreamInfoTask.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    currentInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; an unknown
     * repeat mode falls through to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null)
        {
            SubMenu shuffleModeMenuItem = shuffleModeMenu.getSubMenu();
            if (shuffleModeMenuItem != null)
            {
                int shuffleItemResource = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem currentShuffleItem = shuffleModeMenuItem.findItem(shuffleItemResource);

                if (currentShuffleItem != null)
                {
                    currentShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu repeatModeMenuItem = repeatModeMenu.getSubMenu();
            if (repeatModeMenuItem != null)
            {
                int repeatItemResource;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        repeatItemResource = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemResource = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        repeatItemResource = R.id.repeat_mode_off;
                        break;
                }

                MenuItem currentRepeatItem = repeatModeMenuItem.findItem(repeatItemResource);

                if (currentRepeatItem != null)
                {
                    currentRepeatItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries no track, so the index kept in pendingTrackIndex is used. A denial sets
     * nothing; the pending pair is cleared after every result, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: after the ad refresh, an EXPANDED status expands
     * again and SAVED reloads the file with the one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
        }
        else
        {
            return;
        }

        PlaylistStatus status = Audio629017_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is going through a configuration change rather than finishing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is written only while the info dialog is up; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a binding exists or is on its way, registers
     * each receiver only when its field is null, then redraws; until onServiceConnected runs, that
     * redraw shows the empty state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service and register the receivers
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.alneza.zik.audio.action.START",
                    null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.alneza.zik.Audio629017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alneza.zik.Audio629017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alneza.zik.Audio629017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alneza.zik.Audio629017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alneza.zik.Audio629017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters, and drops cached views. Clearing serviceBindRequested
     * together with the unbind lets the next onStart bind again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio629017_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so the next updateSeekBar and setTrackTitle look them up
        // again.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * An accent of -1 leaves the control bar background unchanged; the highlight color goes to
     * applyToolbarColor, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int highlightColor)
    {
        if (accentColor != -1)
        {
            this.toolbarColor = accentColor;

            LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlBar != null)
                musicControlBar.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(highlightColor);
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
     * Applies the player's local broadcasts to the screen, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                // Leave titles etc as they are if not playing
                // our playlist
                return;

            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateString =
                        intent.getStringExtra("com.alneza.zik.extra.STATE");

                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to name a PlaybackState constant exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateString);

                switch (state)
                {
                    // A track being prepared gets its title from the service, shows the pause
                    // button, stops blinking and puts the position back to zero.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A real title is blanked on stop; the no_track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        // updateSeekBar also restarts the once-a-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // The list redraws after every state change so the rows can reflect the new state.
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
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingTitle = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a title that is showing is blanked
                // instead of replaced, matching the Stopped branch above.
                if (nowPlayingTitle == null || nowPlayingTitle.length() == 0)
                    nowPlayingTitle = getString(R.string.no_track);
                else if (audioService != null &&
                        AudioService.PlaybackState.Stopped == audioService.getState() &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingTitle = "";
                }
                setTrackTitle(nowPlayingTitle);
            }
            else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.alneza.zik.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                        intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // The error message takes the place of the title; a missing message changes
                    // nothing.
                    setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.alneza.zik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist produced by the manager and makes it current in this activity and, where
     * it applies, in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alneza.zik.Audio629017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so it compares the service's list with
                // the playlist this activity had until now; a service without a playlist counts as
                // the same.
                boolean playingSameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio629017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // The modes come from preferences and override whatever the loaded file holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles indexes with the service before refreshAdapter, whose auto-play
                    // check reads the service's list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, with its modes and index now updated, is written back
                    // to the file.
                    savePlaylist();

                    if (playingSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.alneza.zik.Audio629017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.alneza.zik.Audio629017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingSameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio629017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the load branch no save follows here; the expand request already set
                    // SAVE_AFTER_EXPANDING.
                    if (playingSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.alneza.zik.Audio629017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alneza.zik.Audio629017.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING gets a response,
                // stopping the refresh animation.
                String status = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

                    switch (statusValue)
                    {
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

    // Brings the cache states of the playlist items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads, from its background thread.
         */
        Audio629017 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changesMade = false;

            // Both a playlist and a bound cache service are needed; otherwise nothing changes and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another playlist the current item is AudioItem.empty(), and
                    // isCurrentSong is used only together with playingSameList below.
                    AudioItem currentlyPlayingItem = playingSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // isCancelled is checked on every pass so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;

                        boolean isCurrentSong = item.matches(currentlyPlayingItem);
                        if (activity.audioCacheService.isDownloaded(itemUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                            // A set download flag is kept only while caching is enabled and the
                            // file exists; otherwise it is cleared.
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloadFlag(itemUrl, false);
                                    changesMade = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloadFlag(itemUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued items are downloaded again when auto-download is on, provided
                            // they are downloadable and not live streams.
                            if (resumeQueued && itemState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) &&
                                    (!playingSameList || !isCurrentSong))
                            {
                                // no longer playing this item
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changesMade = true;
                            }
                        }

                        // The current song's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other player state the item is
                        // skipped. This runs for every item, downloaded or not.
                        if (playingSameList && isCurrentSong)
                        {
                            CacheItem.CacheState intendedState;

                            if (activity.audioService.isPlaying())
                            {
                                intendedState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                intendedState = CacheItem.CacheState.PAUSED;
                            }
                            else
                                continue;

                            activity.audioCacheService.setItemStatus(itemUrl, intendedState);
                            changesMade = true;
                        }
                    }
                }
                else
                {
                    // Without a player only the download flag and the DOWNLOADED state are
                    // reconciled, by the same rules as above.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;

                        if (activity.audioCacheService.isDownloaded(itemUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                            if (cacheItem.downloaded)
                            {
                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setDownloadFlag(itemUrl, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloadFlag(itemUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changesMade = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changesMade;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object returnValue)
        {
            // The result is the Boolean from doInBackground, unboxed here.
            boolean changesMade = (boolean)returnValue;

            // A cancelled task or one with no changes leaves the list as it is; otherwise the
            // whole list redraws.
            if (isCancelled()) return;

            if (!changesMade) return;

            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back. An
     * invalid position gives no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem playlistItem = playlist.getItem(position);

        if (playlistItem != null)
        {
            contextMenu.setHeaderTitle(playlistItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs a phone radio as well as its switch.
        if (ringtoneEnabled && hasTelephony())
        {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches by group id with the row position taken from the item id; each handled group
     * returns true, while -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            default:
                return super.onContextItemSelected(item);

            // Setting a sound passes two gates: the write-settings grant (dialog, system screen,
            // onActivityResult), then storage permission in setTrackSoundWithPermission, before
            // setTrackAsSound runs.
            case 1:
                if (ringtoneEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(1, position);
                        break;
                    }

                    setTrackSoundWithPermission(1, position);
                }

                break;
            case 2:
                if (notificationEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(2, position);
                        break;
                    }

                    setTrackSoundWithPermission(2, position);
                }

                break;
            case 3:
                if (alarmEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(3, position);
                        break;
                    }

                    setTrackSoundWithPermission(3, position);
                }

                break;
            case 4:
                if (shareEnabled)
                {
                    // Sharing a row uses describeTrack; a missing playlist or item shows an error
                    // toast and opens no share sheet.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            String trackDescription = describeTrack(selectedItem);
                            if (trackDescription.length() == 0)
                            {
                                trackDescription = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                            }

                            intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    trackDescription);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11: // Download and play when done
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);

                if (audioItem == null || !audioItem.isDownloadable() ||
                        audioItem.type.isLiveStream())
                    break;

                // Each PendingIntent gets a fresh request code from IdGenerator; intents that
                // differ only in extras would otherwise match an earlier PendingIntent, and the
                // platform would hand back that one with its old extras.
                int activityPendingIntentId = IdGenerator.next();

                Playlist itemPlaylist = playlist;
                String itemTitle = audioItem.title;

                // The cache service starts this play intent once the download is done
                Intent playerIntent = new Intent("com.alneza.zik.audio.action.PLAY",
                        null, this,
                        AudioService.class);
                playerIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
                playerIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                if (itemPlaylist != null)
                    playerIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", itemPlaylist.id);

                playerIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio629017_PlaylistManager.getKeyPrefix());

                if (itemTitle != null && !itemTitle.isEmpty())
                    playerIntent.putExtra("com.alneza.zik.extra.TITLE", itemTitle);

                Intent loadIntent = Audio629017_PlaylistManager.createLoadIntent(this, "Audio629017_playlist.json");

                // Pass the load intent along with the play intent
                playerIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this,
                        activityPendingIntentId, // request code
                        playerIntent, // intent
                        0); // flags

                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // With a bound cache service the download is requested directly; otherwise a
                // DOWNLOAD intent with the same URI, autoplay flag and pending intent starts the
                // service.
                if (audioCacheService != null)
                {
                    audioCacheService
                            .download(audioItem.uri, false,
                                    true, // autoplay
                                    pendingIntent);
                }
                else
                {
                    Intent intent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                    intent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
            }

            break;
            case 12: // Download file (no autoplay)
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);

                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);

                    startService(intent);
                }
            }

            break;

            case 13: // Cancel download

                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            case 15: // Play the track
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: // Pause the current track

                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; any other row does nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    break;
                }

                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(pauseIntent);
                break;

            case 17: // Stop the current track

                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    break;
                }

                Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(stopIntent);
                break;

            case 18: // Rewind to the start

                if (audioService != null &&
                        playlist != null)
                {
                    boolean playOrPause = false;

                    // On the current track the player seeks to 0; in either branch a bound cache
                    // service has the stored progress for the URI reset to 0, and the list
                    // redraws.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(
                                    playlist.getUri(position), 0);
                        }
                        playOrPause = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(
                                playlist.getUri(position), 0);

                        playOrPause = true;
                    }

                    if (playOrPause)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 19: // Delete the downloaded file
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);

                if (audioItem == null) break;

                // Deleting goes through the bound service when there is one, else through a DELETE
                // intent to AudioCacheService.
                if (audioCacheService == null)
                {
                    Intent intent = new Intent("com.alneza.zik.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);

                    startService(intent);
                }
                else
                {
                    audioCacheService.deleteFromCache(audioItem.uri);
                }
            }

            break;
        }

        return true;
    }
}
