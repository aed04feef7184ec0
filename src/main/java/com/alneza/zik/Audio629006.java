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
 * The activity is its own click listener for the music control buttons (onClick) and its own item
 * click and item context listener for PlaylistAdapter, so list taps arrive at onItemClick and long
 * presses at onCreateItemContextMenu.
 */
public class Audio629006 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextListener
{
    private static boolean controlsEnabled = true;

    /**
     * Last text passed to setTrackTitle. Several branches compare it with the no_track string to
     * tell a real status message apart from the placeholder, and it is saved in instance state so
     * the title line survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills its views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog so a rotated dialog opens where the user
     * left it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content shown by dialog 2; showTrackInfo writes them and they
     * are saved and restored one by one under matching keys, so adding a field means adding it to
     * both onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while dialog 3 is working, and it is
     * saved as a parcelable so a recreated activity knows a fetch was underway.
     */
    AudioItem trackInfoItem;
    /**
     * Background task for the current info fetch; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals this value skips the stream
     * status task and shows empty info. It is persisted under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that needs loading or expanding through
     * the playlist manager rather than a fixed resource list; it decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; refreshList and
     * onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, captured only when needRefreshAction is set;
     * startRefreshProgress expands it as a spinner and stopRefreshProgress collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is available; it is also kept across
     * recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It is replaced wholesale when the playlist manager reports a
     * load or expansion, and it may be swapped for the service's instance in onServiceConnected
     * when both describe the same playlist.
     */
    private Playlist playlist;

    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate then fills it from ColorUtils.getAccentColor, and the
     * share paths use it to build a fallback label.
     */
    int accentColor = -1;

    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and list index kept while a
     * permission dialog or the system settings screen is open; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Background colour given to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created once and reused by showToast, so rapid mode changes replace the
     * visible message instead of stacking new toasts.
     */
    private Toast toast = null;

    // active and inactive button colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colours start equal; applyToolbarColor replaces them with the toolbar-derived active
     * colour and a theme-derived inactive shade used for the shuffle and repeat indicators when
     * off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // this is true while our activity is bound to the audio service
    private boolean serviceBound = false;

    // this is true when we've requested a bind but have not gotten it yet
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu entries and the share action; onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them before offering or acting on an
     * entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Phase of the paused-state blink; each blink tick shows or hides the current time label and
     * flips this flag.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted here, such as the track
     * info dialog work, run on that thread.
     */
    private final Handler handler = new Handler();

    // The rotation of the default display when the activity was created.
    private int displayRotation = -1;

    // If set, auto play this track when the service becomes connected.
    private int autoPlayTrack = -1;

    // Determines if this activity has a viable "up" path.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for one item. For title T with artist A and year Y but no album the
     * inner text is "T (A, Y)"; a remote item then gains a space and its uri. With no title the
     * uri alone is used, and a null item leaves the inner text empty.
     */
    private String getListeningText(AudioItem audioItem)
    {
        String text = "";
        // A null item keeps the inner text empty, so the result is the listening_to string
        // formatted with "".
        if(audioItem != null)
        {
            text = audioItem.title;
            // A missing or empty title falls back to the uri, and the artist, album, year and
            // remote uri suffix are then skipped entirely.
            if((text == null) || (text.length() <= 0))
            {
                String uri = audioItem.uri;
                text = "";

                if((uri != null) && (uri.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The parenthesised part lists whichever of artist, album and year are present, in
                // that order, comma separated, and is left out when all three are empty.
                if(haveArtist || haveAlbum || haveYear)
                {
                    text += " (";

                    if(haveArtist)
                    {
                        text += artist;

                        if(haveAlbum)
                        {
                            text += ", " + album;
                        }

                        if(haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if(haveAlbum)
                    {
                        text += album;

                        if(haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if(haveYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items also carry their uri so the recipient of the share can open the
                // stream.
                if(audioItem.isRemote())
                {
                    if(text.length() > 0)
                    {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            }
        }

        // listening_to is a format string with one argument; the assembled text is substituted
        // into it.
        return getString(R.string.listening_to, text);
    }

    /**
     * Receiver for broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts. Everything is dropped unless this screen's playlist is the
         * one the service is playing, so another screen's playback never changes this screen's
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the playlist is not active, state changes should be ignored.
            if(!isPlaylistActive())
            {
                return;
            }

            // The state name is carried as a string extra and turned back into a PlaybackState;
            // Enum.valueOf throws if the extra is missing or names an unknown state.
            if("com.alneza.zik.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.alneza.zik.extra.STATE");
                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // A track is being prepared: show its title, show the pause button, stop any
                    // blink and reset the position display to zero.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Try to stop the blinker.
                        stopBlink();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped: clear the position and show play. The title is blanked only when a
                    // real status is showing, so the no_track placeholder stays put.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Playing: updateTrackUi reloads duration and position and schedules the
                    // progress runnable, so the seek bar starts moving again.
                    case Playing:
                        updateTrackUi();
                        updatePlayPauseButtons(true);

                        // Try to stop the blinker.
                        stopBlink();

                        break;

                    // Paused: show play and start blinking the current time label until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start the blink timer.
                        startBlink();

                        break;

                    default:
                        break;
                }

                // Force a refresh because the current track is highlighted in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list because the adapter highlights the current
                // track.
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service pushes its position in milliseconds; the seek bar uses the same
                // unit, as its max is set from getDuration in updateTrackUi.
                if(seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            }
            else if("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. When the player is stopped and a
                // real status is already on screen, the new text is replaced by "" instead, so the
                // broadcast cannot overwrite that status with a stale title.
                String text = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
                if((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if(	(audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    // Use a blank string if we have a "real" status string and
                    // the player is stopped.
                    text = "";
                }

                setTrackTitle(text);
            }
            else if(!"com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)
                && "com.alneza.zik.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this branch; its message, if present, is shown in
                // the title line.
                String errorMessage = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if(!"com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.alneza.zik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Binding callback for AudioService. It stores the service, syncs the two playlists, runs any
     * pending auto-play and refreshes the controls and mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceRef; the code tolerates a null result
            // by checking audioService before each use below.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();

            serviceBound = true;

            // Refresh before syncing playlists so the seek bar, times and buttons reflect whatever
            // the service is already doing.
            updateTrackUi();
            if(audioService != null)
            {
                if(isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    startBlink();
                }
            }

            // A service without a playlist, or with an empty one, is given ours and told to start
            // at position 0 without auto-resume.
            if((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // If the playlist was reloaded after the service was created, then
                    // the service has the old playlist.
                    boolean reloadedPlaylist = playlist.isSamePlaylist(servicePlaylist);

                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance and points the adapter at it, so the current index and
                    // player state shown in the list are the service's own.
                    if(reloadedPlaylist)
                    {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Handle auto-play if requested.
                if(autoPlayTrack >= 0)
                {
                    // A track index from the launch intent wins over the generic pending request
                    // for track 0; both flags are cleared so the play happens once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons are read after the sync because getShuffleMode and getRepeatMode may fall
            // back to the playlist or service values.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; the cache helpers below use audioCacheService only
     * when it is non-null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceRef.get();

            cacheBound = true;

            // The cache key is set before mergeAndDelete so the entries from the per-screen file
            // are merged into the shared cache file that was just selected.
            audioCacheService.setCacheKey("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio629006_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheApi is cleared together with the bound flag when the connection drops.
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, giving the paused
     * blink; stopBlink restores visibility afterwards.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and updates the seek bar and time label, then reschedules itself
     * one second later while the service reports playing. Once playback stops the chain ends and a
     * state broadcast or updateTrackUi has to start it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means no position is available; the label then reads 0:00
                    // instead of a formatted negative time.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        // Update the progress again in one second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set whether shuffle is on or off.
     * @param shuffleMode the shuffle mode
     * @param toastText toast to display if non-empty
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // update our playlist instance
        if(playlist != null)
        {
            // Setting SHUFFLE reorders the activity's playlist right away; SEQUENTIAL only changes
            // the mode field and leaves the current order.
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // update the audioService instance
        Playlist servicePlaylist = null;
        // The service's playlist is updated separately because it may be a different object from
        // this.playlist.
        if(audioService != null) { servicePlaylist = audioService.getPlaylist(); }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist only if it is not already in the same order.
                if((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    // Reached only when the service playlist is not already in the same order as
                    // the freshly shuffled local playlist, which avoids reshuffling the same order
                    // a second time.
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the icon
        updateShuffleIcon(shuffleMode);

        // persist the shuffle mode
        SharedPreferences prefs = getModePreferences();
        // The mode is stored by enum name so getSavedShuffleMode can restore it with valueOf.
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                editor.commit();
            }
        }

        // show the toast
        if((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Update the shuffle icon given the current shuffle mode.
     * @param shuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE only tints the current drawable with the active colour, while the other modes
        // reset the shuffle drawable and use the inactive tint.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            switch(shuffleMode)
            {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: push the mode to the service and the local playlist, update
     * the indicator, persist it by name and optionally show a toast. Callers from the options menu
     * pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Set the repeat mode in the audio service.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the repeat mode in the playlist.
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the icon
        updateRepeatIcon(repeatMode);

        // persist the repeat mode
        SharedPreferences prefs = getModePreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show the toast
        if((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Update the repeat icon given the current repeat mode.
     * @param repeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ALL_TRACKS and ONE_TRACK use the active tint and differ only in drawable; OFF falls to
        // the default branch with the plain repeat drawable and the inactive tint.
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null)
        {
            switch(repeatMode)
            {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylist()
    {
        // Asks the playlist manager service to build the playlist from the four resource arrays. A
        // playlist built from the current modes is stored with setLastPlaylist before the service
        // starts, and the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver later reads
        // getLastPlaylist.
        Intent intent = new Intent("com.alneza.zik.Audio629006.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio629006_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio629006/playlist_1074933_794668_629006";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio629006_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio629006_track_files);

        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio629006_track_titles);

        intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio629006_track_descriptions);

        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio629006_track_types);

        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629006_playlist.json");
        // The expanded playlist is also saved to the JSON file named above, which is the file
        // requestLoad reads.
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner now, or marks it pending until the options menu exists; the
        // EXPANDED and ERROR_EXPANDING broadcasts stop it.
        startRefreshProgress();
    }

    /**
     * Get the playlist mode preferences.
     * @return shared preferences object or null on failure
     */
    private SharedPreferences getModePreferences()
    {
        // The preference file name is not specific to this class, so any screen using the same
        // name reads and writes the same PLAYLIST_MODE and REPEAT_MODE values.
        return getSharedPreferences("com.alneza.zik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the playlist, then the service, then SEQUENTIAL.
     * getSavedShuffleMode supplies SEQUENTIAL when the key is absent, so the later fallbacks are
     * reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get the mode from preferences if present.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if(mode == null)
        {
            // Get a mode from the playlist or audio service instance if present.
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                // Use default mode if no playlist, no service, and no saved mode.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Mirrors getShuffleMode with OFF as the final default; likewise the saved value wins whenever
     * preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Get the mode from preferences if present.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if(mode == null)
        {
            // Get a mode from the playlist or audio service instance if present.
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                // Use default mode if no playlist, no service, and no saved mode.
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns null only when no preferences object is available. An unrecognised stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getModePreferences();
        if(prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getModePreferences();
        if(prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Restore scroll position in the list.
     */
    private void restoreListPosition()
    {
        // Scrolls the list back to the first fully visible index stored by saveListPosition,
        // defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if(layoutManager != null) { layoutManager.scrollToPosition(index); }
        }
    }

    /**
     * Save scroll position in the list.
     */
    private void saveListPosition()
    {
        // Stores the first fully visible row plus the player state and current track index in this
        // activity's private preferences.
        if(layoutManager != null)
        {
            // The position could be -1 if we are not visible.
            int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example while the screen is hidden, so 0 is stored instead.
            if(firstVis == -1) { firstVis = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVis);

                    // Save player state, as well.
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Check if playlist is active
     */
    private boolean isPlaylistActive()
    {
        // True only when the service exists, this screen has a playlist and the service is playing
        // that same playlist; it gates the broadcast handlers, seek requests and prev/next
        // routing.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Result callback for the info tasks. It clears the task state and posts to the handler so
     * dialog work happens on the handler's thread, then fills the trackInfo fields and shows
     * dialog 2, which onPrepareDialog populates.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hide the progress dialog.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // metadata is compared by reference with ShoutcastInfo.empty(), so only a
                    // result object other than that empty instance adds stream details.
                    if((metadata != null) && (metadata != ShoutcastInfo.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the stream's current song; otherwise it is the item title alone.
                        if(metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A status value of 0 reads as offline and any other value as online.
                        String statusLine = getString((metadata.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcastInfo =
                            statusLine + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else // shoutcast metadata not found
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // The info fetched here never fills artist, album or year, so those sections
                    // are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog with info.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty text; otherwise shows it through the shared toast.
     */
    private void showToast(String toastText)
    {
        if((toastText != null) && (toastText.length() > 0))
        {
            if(toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if(toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * -1 means the caller has no colour; the active colour then comes from the primary colour of
     * the toolbar theme, if one is set. The inactive colour starts as the active one and is
     * replaced by a theme-derived shade when a toolbar theme exists, then all control views are
     * tinted.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if(toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                // Make buttons a different shade of the toolbar color
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = toolbarColor;
            }
        }
        else
        {
            activeColor = toolbarColor;
        }

        // Without a toolbar theme the indicators use the same colour as the other controls.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // set music control colors

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
        {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView)findViewById(R.id.track_title);
        if(statusView != null)
        {
            statusView.setTextColor(activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
        {
            timeView.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if(prevImage != null)
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if(nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
        {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
        {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.time_total);
        if(titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
    }

    /**
     * Checks if the app has permission to write to device storage.
     * If the app does not have permission, then the user will be prompted to grant permissions.
     */
    private void setSoundWithPermission(int type, int index)
    {
        // The type and index are stored first because the permission dialog and the system
        // callback finish asynchronously and need them later; every exit path that gives up resets
        // them to -1.
        pendingRequestType = type;
        pendingItemIndex = index;

        // Check if app was granted permission
        int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without WRITE_EXTERNAL_STORAGE the sound cannot be saved, so the user is either shown an
        // explanation first or asked directly.
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            // Check if user denied permission
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String text = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            // The request code is the pending type (1, 2 or 3), which
                            // onRequestPermissionsResult maps back to the ringtone kind.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Permission has not been granted and must be requested.
                                ActivityCompat.requestPermissions(Audio629006.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                                break;

                            default:
                                // cancel
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // cancel
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    };

                showConfirmDialog(text, listener, cancelListener);
            }
            else
            {
                // Permission has not been requested yet.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else
        {
            // Permission has been granted. Proceed.
            switch(type)
            {
                // Type 1 is ringtone, 2 notification and 3 alarm; other values do nothing but
                // still clear the pending state below.
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request has been carried out, so the pending state is cleared.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for ringtones, a phone radio. Each failure shows its own long toast; success
     * hands the item, folder and type to SetRingtoneService.
     */
    private void setItemAsSound(int position, int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(this.playlist != null)
            {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position))
                {
                    item = this.playlist.getItem(position);
                }

                if(item != null)
                {
                    // A live stream has no finite file to save, so it cannot become a sound.
                    if(item.type.isLiveStream())
                    {
                        Toast errorDialog = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG);
                        errorDialog.show();
                    }
                    else if(!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Show ringtones disabled, since WiFi devices don't have phones
                        Toast errorDialog =
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        errorDialog.show();
                    }
                    else
                    {
                        // Create an Intent explicitly for the Service
                        Intent ringtoneServiceIntent =
                            new Intent(this, SetRingtoneService.class);

                        // put the AudioItem into the intent
                        ringtoneServiceIntent.putExtra(
                            "com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);

                        // put the Playlist folder into the intent
                        ringtoneServiceIntent.putExtra(
                            "com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

                        // put the type into the intent
                        ringtoneServiceIntent.putExtra(
                            "com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // start the service
                        startService(ringtoneServiceIntent);
                    }
                }
                else
                {
                    // couldn't get audio item
                    Toast errorDialog = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    errorDialog.show();
                }
            }
            else
            {
                // no current playlist
                Toast errorDialog =
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                errorDialog.show();
            }
        }
        else
        {
            // Unable to set ringtone. No public external storage in which to save file.
            Toast errorDialog = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG);
            errorDialog.show();
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only or removed storage returns
     * false.
     */
    private static boolean isExternalStorageMounted()
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            return true;
        }

        return false;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
     * having no phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

        if(telephonyManager != null)
        {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasService = false;
            }
        }

        return hasService;
    }

    /**
     * WRITE_SETTINGS needs an explicit grant only from API 23; earlier versions are treated as
     * granted.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to grant WRITE_SETTINGS in the system settings. The settings screen is opened
     * with request code 50 so onActivityResult can retry setSoundWithPermission with the stored
     * pending type and index.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingRequestType = type;
        pendingItemIndex = index;

        String text = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // show settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri sends the user straight to this app's entry in the write
                        // settings screen.
                        intent.setData(Uri.parse("package:com.alneza.zik"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // cancel
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // cancel
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            };

        showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Without the menu item yet, the request is recorded so onCreateOptionsMenu can start the
     * spinner later.
     */
    private void startRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu creation does not
     * start a stale spinner.
     */
    private void stopRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressPending = false;
    }

    /**
     * Refresh the list.
     */
    private void refreshList()
    {
        // Get the adapter for the list
        PlaylistAdapter adapter;

        // Nothing can be shown before onCreate has found the recycler view.
        if(recyclerView == null) { return; }

        // The adapter is created once and later only receives the new playlist, which keeps the
        // list's scroll and listener state.
        if(recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(
                this, // context
                this, // item click listener
                this, // item context listener
                playlist,
                R.layout.audio_list_row_audio629006);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) { adapter.setPlaylist(playlist); }
        }

        // Scroll position is restored after every refresh, since replacing the playlist changes
        // the list contents.
        restoreListPosition();

        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when the service is idle or paused on some other playlist,
                // so it never interrupts this playlist's own playback; the request is consumed
                // either way.
                if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Selects the index in the local playlist, hands the whole playlist to the service and sends a
     * play intent carrying the index. The item is looked up through the adapter, so nothing is
     * sent when the index is outside its data.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if((item != null) &&
            (audioService != null))
        {
            // Set the playlist without starting playback
            audioService.setPlaylist(playlist);
            // startPosition 0 and no auto-resume make the chosen track play from its start.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Send track-specific intent
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

            // The service reads the track index from this extra to choose what to play.
            intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes updateTrackUi treat the title as stale and
            // reload it from the service.
            trackTitleView = null;
            // If no binding exists yet, the play intent itself is used to bind, and
            // onServiceConnected then refreshes the controls.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateTrackUi();
            }
        }
    }

    /**
     * Re-reads all control state from the service. With an active playlist it enables the seek
     * bar, loads duration, position and title, schedules the progress runnable while playing and
     * installs the seek listener; otherwise it resets everything to the no_track state.
     */
    private void updateTrackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if((audioService != null) && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    // Duration and position are both in milliseconds, so the seek bar's max and
                    // progress share one scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's now playing text only when no title
                    // view is cached, no status exists, or the placeholder is showing, so error
                    // messages stay visible.
                    if((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        // Update the progress again in one second.
                        seekBar.postDelayed(progressRunnable,  1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags are forwarded; progress set from code, such as the progress
                // runnable, arrives with fromUser false and causes no seek.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // If a seek request was initiated by the user,
                            // send a seek event to the player.
                            if(fromUser &&
                                (audioService != null))
                            {
                                // When this playlist is not the active one the drag only moves the
                                // label and sends no seek.
                                if(isPlaylistActive())
                                {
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
                    }
                );

                // show play or pause
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // disable the seek bar.
                seekBar.setEnabled(false);
                // With no active playlist the seek bar is disabled and zeroed so it cannot send
                // seeks for another screen's track.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Set the text to "no track".
                setTrackTitle(getString(R.string.no_track));

                // Try to stop the blinker.
                stopBlink();

                // Force a refresh because the current track is highlighted in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * Pause is shown only while playing and while this playlist is the active one; any other
     * combination shows play. Button views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        int playVisibility;
        int pauseVisibility;

        if(playing && isPlaylistActive())
        {
            playVisibility = View.GONE;
            pauseVisibility = View.VISIBLE;
        }
        else
        {
            playVisibility = View.VISIBLE;
            pauseVisibility = View.GONE;
        }

        // set play button visibility
        if(playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if(playButton != null)
        {
            playButton.setVisibility(playVisibility);
        }

        // set pause button visibility
        if(pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis limits how old the
     * saved copy may be; callers pass 86400000 (24 hours) or 0. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.alneza.zik.Audio629006.PlaylistManager.action.LOAD",
            null, this, Audio629006_PlaylistManager.class);

        // Put the file that is used to save the playlist into the intent
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629006_playlist.json");

        // Put how old the cache can be into the intent
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // start the service
        startService(intent);
    }

    /**
     * The playlist to save is stored with setLastPlaylist before the service starts, the same
     * handoff expandPlaylist uses.
     */
    private void requestSavePlaylist()
    {
        Intent intent = new Intent("com.alneza.zik.Audio629006.PlaylistManager.action.SAVE",
            null, this, Audio629006_PlaylistManager.class);

        // Put the file that is used to save the playlist into the intent
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629006_playlist.json");

        Audio629006_PlaylistManager.setLastPlaylist(playlist);

        // start the service
        startService(intent);
    }

    /**
     * Receiver for broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
         * one, takes this screen's modes, is merged into the audio service and redrawn; a failed
         * load falls back to expandPlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.alneza.zik.Audio629006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service is kept on the new
                // playlist only if it had none or was playing this screen's playlist.
                boolean resumePlaying = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Reload playlist using the modes of this Activity.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the assignment below, since getShuffleMode may fall
                // back to the old playlist's value.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result through a static slot; a null result leaves the
                // current playlist untouched.
                Playlist newPlaylist = Audio629006_PlaylistManager.getLastPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging copies the service's current track and player state into the new
                    // playlist before the list is redrawn.
                    mergePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    // A freshly loaded playlist is saved again right away; the expanded branch
                    // skips this because the expand request already asked for a save.
                    requestSavePlaylist();

                    // Repeats the handoff done in mergePlaylist, so the service holds the new
                    // playlist starting from position 0.
                    if(resumePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateTrackUi();
                    // Restores the blink when the service is paused on this playlist, because
                    // updateTrackUi does not start it.
                    if((audioService != null) && isPlaylistActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlink();
                    }
                }
            }
            else if("com.alneza.zik.Audio629006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is built again from the resources.
                expandPlaylist();
            }
            else if("com.alneza.zik.Audio629006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as the LOADED branch except that no save is requested, the
                // controls are not refreshed here, and the refresh spinner is stopped.
                boolean resumePlaying = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio629006_PlaylistManager.getLastPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if(resumePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if(!"com.alneza.zik.Audio629006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.alneza.zik.Audio629006.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is mapped back with valueOf, which throws on an unknown name;
                // only ERROR_EXPANDING needs action, stopping the spinner.
                String statusString = intent.getStringExtra(
                    "com.alneza.zik.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand the given playlist to the audio service, keeping the current track
     * of the service's playlist when both hold the same tracks.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service's playlist object differs from the local one, the current track
                // is carried over only if both describe the same playlist; otherwise the method
                // returns without touching the service.
                if(!servicePlaylist.equals((Object)playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Example: the service playlist is at index 3 and its item 3 is the service's
                    // current item, so index 3 is reused. Otherwise the current item is searched
                    // in the new playlist, first as an item and then by uri, and -1 means not
                    // found.
                    int index = servicePlaylist.getCurrentIndex();
                    if((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the new playlist leaves its current index as
                    // it was.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist records the service's playback state, which saveListPosition
                // later persists.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset because the service is now working on a fresh playlist object.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Zeroes the seek bar and time label, looking the seek bar up again if onStop cleared it.
     */
    private void resetProgress()
    {
        if(seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The timer is restarted on every paused state; stopBlink is what ends it.
     */
    private void startBlink()
    {
        if(blinkTimer != null) { blinkTimer.start(); }
    }

    /**
     * Acts only when the time label has been found, so a blink started before setCurrentTime ran
     * is not stopped here.
     */
    private void stopBlink()
    {
        if((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the effective modes, preference first, and repaints both indicators.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file it maps to
     * exists on disk.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Negative positions are ignored; any other tapped row starts playing that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0) { return; }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the switch and a phone radio, because setItemAsSound
            // rejects ringtones on devices without one.
            if(ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if(notificationMenuEnabled)
            {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled)
            {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled)
            {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group id, using the item id as the playlist position. Unknown
     * groups and a -1 id go to the superclass; every handled group returns true even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;

        // The item id is the row position stored by onCreateItemContextMenu.
        int position = item.getItemId();
        if(position != -1)
        {
            // something was selected

            switch(item.getGroupId())
            {
                // Ringtone, notification and alarm follow the same path: without WRITE_SETTINGS
                // the user is sent to system settings first, otherwise the storage permission
                // check runs, with the type as the pending request.
                case 1:
                    if(ringtoneMenuEnabled)
                    {
                        // check for permission
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(1, position);
                        }
                        else
                        {
                            // WRITE_SETTINGS must be granted in the system settings.
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if(notificationMenuEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if(alarmMenuEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                // Shares the item's listening text as plain text, with the app label as a
                // fallback; a missing item or playlist shows a toast and starts nothing.
                case 4:
                    if(shareMenuEnabled)
                    {
                        Intent i = null;

                        if(playlist != null)
                        {
                            // Get the selected item from the playlist.
                            AudioItem selectedItem = playlist.getItem(position);
                            if(selectedItem != null)
                            {
                                // get text describing what is being listened to
                                String text = getListeningText(selectedItem);

                                // If there's no text, at least give the app name
                                if(text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, accentColor));
                                }

                                // Create the share intent
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                // couldn't get audio item
                                Toast errorDialog = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                                errorDialog.show();
                            }
                        }
                        else
                        {
                            // no current playlist
                            Toast errorDialog =
                                Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            errorDialog.show();
                        }

                        if(i != null)
                        {
                            startActivity(i);
                        }
                    }
                    break;

                // Downloads the track and plays it afterwards. A play intent carrying the track
                // index, playlist id, manager prefix, title and a pending reload of the playlist
                // is wrapped as a PendingIntent and passed to the cache service, which the code
                // expects to fire it when the download completes.
                case 11:
                    // Download the track and play it when done.
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            // Separate IdGenerator values are used for the play and load
                            // PendingIntents so the two request codes differ and neither
                            // PendingIntent replaces the other.
                            int pendingRequestCode = IdGenerator.next();
                            Playlist localPlaylist = playlist;
                            String itemTitle = item2.title;

                            Intent intent = new Intent("com.alneza.zik.audio.action.PLAY", null,
                                this, AudioService.class);

                            intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
                            intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);

                            if(localPlaylist != null)
                            {
                                intent.putExtra("com.alneza.zik.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                            }

                            intent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629006_PlaylistManager.getActionPrefix());

                            if((itemTitle != null) && !itemTitle.isEmpty())
                            {
                                intent.putExtra("com.alneza.zik.extra.TITLE", itemTitle);
                            }

                            // The load intent is wrapped as well, so the playlist can be reloaded
                            // from the same JSON file when playback starts outside this screen.
                            Intent loadIntent = Audio629006_PlaylistManager.createLoadIntent(this,
                                "Audio629006_playlist.json");

                            intent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playbackIntent = PendingIntent.getService(this,
                                pendingRequestCode, intent, 0);

                            if(playbackIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent that starts the service.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.download(
                                        item2.uri,
                                        false,
                                        true,
                                        playbackIntent
                                        );
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                        "com.alneza.zik.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                    downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT",
                                        playbackIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast errorDialog = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                                errorDialog.show();
                            }
                        }
                    }

                    break;

                // Downloads without playing, through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false; live streams and non-downloadable items are skipped.
                case 12:
                    // Download the track without playing it.
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if(audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                    "com.alneza.zik.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.alneza.zik.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(item2.uri);
                            }
                        }
                    }

                    break;

                // Cancelling needs a bound cache service; without one the request does nothing.
                case 13:
                    // Cancel the download.
                    if((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if(item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }

                    break;

                // Both groups just play the chosen track.
                case 14:
                case 15:
                    // request that this track begin playing
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the row is this playlist's current track and the
                // playlist is the one the service is playing.
                case 16:
                    // Pause the current track.
                    if((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                    break;

                // Same guard as pause, sending the stop action instead.
                case 17:
                    // Stop the current track.
                    if((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                    break;

                // Rewinds a track: the playing current track seeks to 0 and its cached progress is
                // reset; any other row only has its cached progress reset. The list is redrawn
                // when something changed.
                case 18:
                    // Jump to the beginning of the track.
                    if((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;

                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            changed = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    break;

                // Removes the track's cached file through the bound service or a DELETE intent.
                case 19:
                    // Delete the track from the cache.
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if(item2 != null)
                        {
                            if(audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                    "com.alneza.zik.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.alneza.zik.extra.FROM_URI", item2.uri);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteFromCache(item2.uri);
                            }
                        }
                    }

                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the matching info task.
                case 6:
                    // Get information about a track.
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            trackInfoItem = audioItem;

                            // Show the progress dialog.
                            showDialog(3);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * These overrides give AndromoActivity this screen's analytics names, layout choices and
     * parent navigation settings.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629006_activity_title);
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
        // The shared static checker decides whether an up path exists, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the write settings screen (request 50): if the grant now exists and a request is
     * pending, the sound flow resumes with the storage check; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if((pendingRequestType != -1) && (pendingItemIndex != -1))
                {
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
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
     * Handles the control buttons. Play, pause and stop talk to the service; prev and next go to
     * the service when this playlist is active and otherwise only move the local selection;
     * shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands the local playlist to the service and starts its current index, or 0 when
        // there is no playlist.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.alneza.zik.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // When another playlist is active the buttons move only the local current index and
            // redraw the highlight, without starting playback.
            if(isPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // A two-state toggle: SEQUENTIAL goes to SHUFFLE and anything else to SEQUENTIAL, each
            // with its toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
            switch(getRepeatMode())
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
     * Sets up the controls and list, restores dialog and status state, then obtains a playlist: a
     * load request for expandable playlists, a direct build from resources otherwise, or nothing
     * when the manager is already busy and its broadcast will deliver one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629006_activity_title);

        // The music controls are inflated into the stub; a null inflate result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if(playButton != null) { playButton.setOnClickListener(this); }

        if(pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if(pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) { repeatButton.setOnClickListener(this); }

        // The recycler view is assumed to be in audio_main; the methods that follow dereference it
        // without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
        {
            accentColor = ColorUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // A saved state means recreation, so the dialog, status and refresh flags are restored
        // instead of being derived again.
        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
            {
                // A saved info item means a fetch was in progress, which counts as restoring track
                // info.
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
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The three flags are restored from state because the playlist manager may still be
            // working and its broadcast could arrive after recreation.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play index is taken only on a fresh launch, so recreation does not restart
        // playback.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle a new load or build starts here; when it is busy its pending
        // broadcast will supply the playlist.
        if(!Audio629006_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629006_track_types,
                R.array.Audio629006_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Normal launches accept a saved playlist up to 24 hours old; when the info dialog
                // is being restored the age limit 0 is passed instead.
                requestLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Fixed playlists are built straight from the resource arrays with the persisted
                // modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio629006/playlist_1074933_794668_629006";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this,
                    R.array.Audio629006_track_files,
                    R.array.Audio629006_track_titles,
                    R.array.Audio629006_track_descriptions,
                    R.array.Audio629006_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();

                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy, the flags are derived from the
            // resources; after recreation they came from the saved state.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629006_track_types, R.array.Audio629006_track_files);
            }

            // An expansion already running keeps its spinner visible.
            if(Audio629006_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no toolbar colour yet, so colours come from the theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate
     * progress dialog shown while info is fetched. Their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            // OK and cancel both clear showingTrackInfo so the dialog is not reopened after
            // recreation.
            case 2:
                // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
            {
                // progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, clears the fetch state
                // and removes the dialog so it is rebuilt next time; with no task running,
                // cancelling leaves that state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Inflates the options menu, keeps or removes the share and refresh actions, and starts a
     * refresh spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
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

        // The refresh item is captured here so startRefreshProgress has something to expand;
        // without a refresh action it is removed and the reference cleared.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to AndromoActivity's overload, with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops the blink timer so no queued blink runs after destruction.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist, share builds text from the service
     * or the local playlist, and anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch(item.getItemId())
        {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position, then rebuilds the playlist through the manager with the
            // spinner shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat items are handled only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Prefers the service's now playing text plus a remote uri, then the local current
            // item, and finally the app label. Example: now playing text N with a remote item of
            // uri U gives listening_to(N) followed by a space and U.
            case R.id.share:
            {
                String text = "";
                if((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isRemote())
                    {
                        if(text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = getListeningText(playlist.getCurrentItem());
                }

                // An empty result is replaced by listening_to formatted with the app label.
                String shareText = (text.length() == 0)
                    ? getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Both shuffle items apply the mode but report unhandled, so the superclass also sees
            // the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and player state are saved whenever the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each section shown only when its text is
     * non-empty. Dialog 3 starts the fetch that suits the item: stream status for new live
     * streams, asset info for packaged files and stream info for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            // The views are filled only while the dialog is meant to be open and its layout
            // exists.
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream details and description share one pattern: heading,
                // divider and text become visible with text present and are removed from layout
                // when empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if(artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if(artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if(artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if(albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if(albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if(albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if(yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if(yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if(yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if(shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if(shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if(shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if(descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the content height is
                        // known and scrollTo can reach the saved offset.
                        if(scrollView != null)
                        {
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
                else
                {
                    if(descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if(descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if(descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if(id == 3)
        {
            // A null item means there is nothing to fetch, which is reported through the error
            // runnable at the end.
            final AudioItem item = this.trackInfoItem;
            if(item != null)
            {
                // Live streams get a stream status lookup only when their uri is new; otherwise
                // the dialog opens at once with empty stream details.
                if(item.type.isLiveStream())
                {
                    if(isNewBadHtml(item.uri))
                    {
                        this.trackInfoItem = item;

                        StreamStatusTask.LoadCallback listener = new Audio629006_StreamInfoCallback(this, item);

                        StreamStatusTask task = new StreamStatusTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.trackInfoItem = item;

                TrackInfoCallback listener = new Audio629006_TrackInfoCallback(this, item);

                // Asset items are read from the app's assets through a file descriptor; any other
                // item is read by uri through StreamInfoTask.
                if(item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder prefixes the uri, for example folder f and uri a.mp3
                        // give f/a.mp3; without a folder the uri is used as is.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    }
                    catch(IOException e)
                    {
                        // When the asset cannot be opened the fetch state is cleared and the
                        // empty-info runnable is posted instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Audio629006_EmptyTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }

            // Posted so the error is handled on the handler's thread.
            if(handler != null)
            {
                handler.post(new Audio629006_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch(getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types passed to requestPermissions by setSoundWithPermission.
     * On a grant the stored index is set as the matching sound; the pending state is cleared for
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * After the screen was fully stopped, an expandable playlist is refreshed: an EXPANDED status
     * triggers expansion again and a SAVED status reloads the file with a 24 hour age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio629006_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED)
            {
                requestLoad(86400000L);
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
     * Marks that a configuration change is keeping a retained instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and status state restored in onCreate. Keys must match on both
     * sides, including LastBad7Html for lastBadHtml.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value stays as it was.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once, registers the three local receivers once each and refreshes
     * the controls. The null checks pair with onStop, which unregisters and clears them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while the first is still pending; onStop
        // resets both flags after unbinding.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcasts are registered with the LocalBroadcastManager, so only broadcasts sent inside
        // this app through it arrive.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alneza.zik.Audio629006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alneza.zik.Audio629006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alneza.zik.Audio629006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alneza.zik.Audio629006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alneza.zik.Audio629006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed immediately, since broadcasts sent while the activity was
        // stopped were missed.
        updateTrackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache work, unbinds the service and unregisters every receiver, so onStart can set them up
     * again from scratch.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio629006_PlaylistManager.isSavingOrExpanding(this))
        {
            requestSavePlaylist();
        }

        if(cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding clears both flags; onServiceDisconnected is not called for an explicit unbind.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are found again after restart, and the spinner is
        // stopped while the menu cannot be seen.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A musicControlsColor of -1 leaves the controls background unchanged; the button colour is
     * applied either way, with -1 meaning the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int musicControlsColor, int toolbarButtonsColor)
    {
        if(musicControlsColor != -1)
        {
            toolbarColor = musicControlsColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The music controls buttons should match the toolbar button colors.
        applyToolbarColor(toolbarButtonsColor);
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
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int itemType)
    {
        int typeName;

        switch(itemType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(itemType)));
        }

        return getString(typeName);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText as well as displaying it, so later comparisons with no_track
     * see what is shown; the title view is looked up once and cached.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;

        if(trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if(trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Looks up the current time label once and caches it; blinkTimer and stopBlink use the same
     * cached view.
     */
    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Bring the cache state of the playlist items in line with the files on disk
     * and the state of the audio service.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it at once.
         */
        Audio629006 activity;

        /**
         * Reconciles cached-file state with the disk and with the audio service, item by item,
         * returning true if any state was changed. With a service bound it also queues automatic
         * downloads and syncs the playing state; without one it checks download flags only. The
         * loop checks isCancelled on every item.
         */
        @Override protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Cache settings are read once per run, so a change mid-run affects only the next
                // run.
                boolean useCache = CacheSettings.isCacheEnabled();

                boolean autoProcessQueue = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // When this playlist is not the active one, AudioItem.empty() stands in for
                    // the service item, so no playlist entry matches it.
                    boolean audioServicePlaylistIsActive =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem audioServiceAudioItem = audioServicePlaylistIsActive ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for(int i = 0;
                        (i < size) && !isCancelled();
                        ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String filename = audioItem.uri;
                            boolean audioItemMatch = audioItem.matches(audioServiceAudioItem);

                            // Only entries the cache service reports through isDownloaded have
                            // their flags reconciled.
                            if(activity.audioCacheService.isDownloaded(filename))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(filename);

                                // A downloaded flag without a file on disk, or with caching off,
                                // is cleared.
                                if(cacheItem.downloaded)
                                {
                                    if(!(useCache && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        // File was expected, but not present.
                                        activity.audioCacheService.setDownloadFlag(filename, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The DOWNLOADED state with its file present gets the
                                    // downloaded flag; without the file the state falls back to
                                    // NONE.
                                    if(useCache && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloadFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // Read from the cache item fetched above, before any of the
                                // updates made in this pass.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued downloadable items that are not
                                // live streams start downloading now.
                                if(autoProcessQueue &&
                                    (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Item is queued. Download it now.
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if(((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!audioServicePlaylistIsActive || !audioItemMatch))
                                {
                                    // Not playing in the service, so it should be stopped.
                                    activity.audioCacheService.setItemStatus(
                                        filename, CacheItem.CacheState.STOPPED);

                                    result = true;
                                }
                            }

                            // The item the service is currently on gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other service state it is
                            // left as it is.
                            if(audioServicePlaylistIsActive && audioItemMatch)
                            {
                                CacheItem.CacheState newState;

                                if(activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(filename, newState);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is not active, but a playlist is current.
                    int size = activity.playlist.size();
                    // Without a service only the download flags are reconciled, as in the first
                    // branch.
                    for(int i = 0;
                        (i < size) && !isCancelled();
                        ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String filename = audioItem.uri;

                            if(activity.audioCacheService.isDownloaded(filename))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(filename);

                                // A flagged item whose file is still present needs no change and
                                // is skipped.
                                if(cacheItem.downloaded)
                                {
                                    if(useCache && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    // File was expected, but not present.
                                    activity.audioCacheService.setDownloadFlag(filename, false);
                                }
                                else
                                {
                                    // Unflagged items are reconsidered only when their state says
                                    // DOWNLOADED.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(useCache && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloadFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the updates above, so the result flags
                                // a change.
                                result = true;
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result that onPostExecute casts back.
            return result;
        }

        @Override protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change, so
         * unchanged runs cause no refresh.
         */
        @Override protected final void onPostExecute(Object r)
        {
            Boolean changed = (Boolean)r;
            if(!isCancelled() && changed && (activity.recyclerView != null))
            {
                // refresh the view if there was a cache item state change
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
