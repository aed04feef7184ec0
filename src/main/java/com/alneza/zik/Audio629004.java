/*
 * Runs a music player screen. It shows a playlist in a RecyclerView and controls a bound
 * AudioService through start intents, following its state through local broadcasts. It also offers
 * per-track actions: track info, sharing, downloading and setting a track as a system sound.
 * Binding and the three receivers are set up in onStart and torn down in onStop, so service-driven
 * updates only happen between those calls. The playlist is built directly from resource arrays,
 * or, when expandable, comes from Audio629004_PlaylistManager, whose LOADED and EXPANDED
 * broadcasts swap in a new playlist and sync it with the service. Shuffle and repeat modes persist
 * in private preferences and are pushed into both the local and the service playlist.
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
import android.support.v7.app.AlertDialog;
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
 * Audio activity
 */
public class Audio629004 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean defaultFlag = true;

    /**
     * The toolbar color
     */
    private int toolbarColor;

    /**
     * A value of -1 means not yet resolved. onCreate fills it from ColorUtils.getAccentColor, and
     * both share paths pass it to ColorUtils.getLabel when they have no track text to share.
     */
    int accentColor = -1;

    /**
     * The request code of a "set as" operation waiting for a permission
     */
    private int pendingSoundType = -1;

    /**
     * The index of a track that is pending some action
     */
    private int pendingTrackIndex = -1;

    /**
     * The player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A toast to show information to the user
     */
    private Toast toast = null;

    /**
     * Tint for controls that are turned on
     */
    private int tintOn = 0xDFFFFFFF;

    /**
     * Tint for controls that are turned off
     */
    private int tintOff = 0xDFFFFFFF;

    /**
     * Whether the service is bound
     */
    private boolean serviceBound = false;

    /**
     * True if the service is bound, or in the process of binding
     */
    private boolean bindRequested = false;

    /**
     * Indicates whether ringtones are supported
     */
    private boolean ringtoneEnabled = true;

    /**
     * Indicates whether notifications are supported
     */
    private boolean notificationEnabled = true;

    /**
     * Indicates whether alarms are supported
     */
    private boolean alarmEnabled = true;

    /**
     * Indicates whether sharing is enabled through a long press
     */
    private boolean shareEnabled = true;

    /**
     * Whether the share item is shown in the toolbar
     */
    private boolean shareInMenu = true;

    /**
     * Whether the blinking time label is currently visible
     */
    private boolean blinkVisible = false;

    /**
     * Whether the config is being retained
     */
    private boolean retainingConfig;

    /**
     * List view and its related layout manager
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveScrollPosition reads the first fully visible row from it and
     * restoreScrollPosition scrolls back to the stored row, so both do nothing before onCreate has
     * run.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Main handler to post runnables
     */
    private final Handler mainHandler = new Handler();

    /**
     * The rotation of the display at the last onCreate
     */
    private int displayRotation = -1;

    /**
     * Menu item for refresh, which is shown while expanding a playlist
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag that indicates whether a refresh is underway
     */
    private boolean refreshAnimating;

    /**
     * Whether the refresh menu item is required
     */
    private boolean needRefreshAction;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    /**
     * The play list with all of the audio items on it
     */
    private Playlist playlist;

    /**
     * Set to null when the cache service connection drops.
     */
    private AudioCacheApi sourceInfo;

    /**
     * Set to true when the info overlay dialog is being shown
     */
    boolean showingTrackInfo;

    /**
     * Displayed title, artist, album, year, shoutcast info and description when obtained
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfo for streams. They are written to the bundle in
     * onSaveInstanceState and read back in onCreate, so an open info dialog keeps its text across
     * recreation. onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track to play automatically once the service is connected
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track, index 0, is started once both a playlist and the service exist.
     * onCreate sets it false, and onServiceConnected and refreshList clear it after they have
     * checked it.
     */
    private boolean pendingAutoPlay;

    /**
     * Whether the playlist can be expanded from the resources
     */
    private boolean playlistExpandable;

    /**
     * The audio service
     */
    private AudioService audioService;

    /**
     * The receiver for the local broadcast manager for changes to the audio state
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The receiver for the local broadcast manager for playlist manager messages
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so those callbacks depend on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The connection to the audio service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs after the bind from onStart or playTrackAt succeeds. It reads the service out of
        // the binder's serviceRef, refreshes the controls and restarts the pause blinker. It then
        // reconciles playlists: when the service holds a non-empty playlist that isSamePlaylist
        // matches, the activity and its adapter adopt the service's instance so both share one
        // current index and state. When the service has none, or an empty one, it is given ours. A
        // service on some other non-empty playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            // Indicate that the service has been bound, and set up the UI
            serviceBound = true;
            updatePlaybackUi();

            // If the current track is paused, drive the blinker
            if (audioService != null && audioIsActive()) {
                // The blinker only runs for a paused track of this activity's playlist; a paused
                // track from another playlist leaves the time label steady.
                if (audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {

                // Synchronize with the service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service already has 12 tracks and isSamePlaylist reports a match,
                // so playlist becomes that object and the adapter is pointed at it. If the
                // service's 12 tracks belong to another playlist, neither field changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The start offset and auto-resume flag are reset on the service, so the
                        // next play request starts from the state set up here rather than from
                        // earlier service settings.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // If an auto-play track has been requested, start it
                if (autoPlayTrack >= 0) {
                    // An index from the launching intent takes priority over the generic pending
                    // flag. Both are cleared after use, so a later reconnect does not start
                    // playback again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Make sure the shuffle and repeat button icons are up to date
            updateShuffleIcon(getShuffleMode());
            // The shuffle and repeat icons are refreshed last, because getShuffleMode and
            // getRepeatMode may fall back to the service, which is only known from this point on.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * The audio cache service
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * The receiver for the local broadcast manager for ringtone changes
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The connection to the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service comes out of the binder the same way as for the audio service.
            // setCacheKey runs before mergeAndDelete, so the shared key is already in place when
            // the activity's own cache file is merged into it and removed.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

            // Initialize the cache feature
            audioCacheService.setCacheKey("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio629004_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService is not cleared, so code that uses it checks only for null, not
            // this flag.
            cacheServiceBound = false;
            sourceInfo = null;
        }
    };

    /**
     * The blinker used to flash the current time of a paused track
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time label between visible and invisible, with blinkVisible
        // holding the state for the next tick. The runnable does nothing until setCurrentTime has
        // looked the label up. resetBlink stops the timer and forces the label visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receiver for audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * audio from another playlist never changes these controls. STATE_CHANGED drives the
         * buttons, seek bar and blinker for each PlaybackState, then redraws the list so the row
         * marks follow the state. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
         * updates the title, and ERROR shows its message as the title. TRACK_CHANGED is in the
         * filter but leads to no branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!audioIsActive()) {
                return;
            }

            // Based on the action, update the UI as appropriate
            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.alneza.zik.extra.STATE");
                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name,
                // so a sender of STATE_CHANGED must always include a valid state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and rewinds the bar and label to 0:00
                    // before the first position update arrives, so the previous track's time does
                    // not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(STARTING_CURRENT_TIME);
                        break;

                    // The seek bar may have been released in onStop, so it is looked up again
                    // before rewinding. The title is cleared only when it currently shows
                    // something other than the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(STARTING_CURRENT_TIME);
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reloads the duration and position through updatePlaybackUi, which
                    // also starts the once-a-second progress updater while the service reports it
                    // is playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused starts the blinker without resetting the position, so the time label
                    // flashes at the paused position until the next Playing, Preparing or Stopped
                    // state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Make sure that the list view is updated to show the currently playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
                // update the current elapsed time
                if (seekBar != null) {
                    // The position is written to the seek bar as is, in the same units as the bar
                    // maximum that updatePlaybackUi takes from getDuration, and TimeFormat turns
                    // it into the label text.
                    int seekPosition = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");

                // Example: a null or empty text becomes the no-track string. A non-empty text that
                // arrives while the service is Stopped and a real title is shown is turned into an
                // empty title, so a stopped player does not keep showing a track name.
                if (status != null && status.length() != 0) {
                    // When stopped, clear a title that is still shown
                    if (audioService != null && audioService.getState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            } else if (!"com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.alneza.zik.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. A null message leaves the current
                // title in place.
                String status = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Polls the service about once per second and moves the seek bar and current time label. It
     * reposts itself on the seek bar only while isPlaying is true, so pausing or stopping ends the
     * loop until updatePlaybackUi starts it again. A position of -1 is written to the bar
     * unchanged, while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int relativePosition = audioService.getCurrentPosition();
                    if (relativePosition != -1) {
                        seekBar.setProgress(relativePosition);
                        setCurrentTime(TimeFormat.format(relativePosition));
                    } else {
                        seekBar.setProgress(relativePosition);
                        setCurrentTime("0:00");
                    }

                    // Schedule this again in 1 second, if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Builds a description of the track for the share intent
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts and dropping the
        // parentheses when all three are empty. It then appends the URI for remote items and wraps
        // the whole text in the listening_to string. Example: title "Song", no artist, album
        // "Live", year "1999" gives "Song (Live, 1999)". With no title, the URI alone is used. A
        // null item still goes through listening_to, with an empty text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean nonEmptyArtist = artist != null && artist.length() > 0;
                boolean nonEmptyAlbum = album != null && album.length() > 0;
                boolean nonEmptyYear = year != null && year.length() > 0;
                if (nonEmptyArtist || nonEmptyAlbum || nonEmptyYear) {
                    text = title + " (";
                    if (nonEmptyArtist) {
                        text += artist;
                        if (nonEmptyAlbum) {
                            text += ", " + album;
                        }
                        if (nonEmptyYear) {
                            text += ", " + year;
                        }
                    } else if (nonEmptyAlbum) {
                        text += album;
                        if (nonEmptyYear) {
                            text += ", " + year;
                        }
                    } else if (nonEmptyYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Example: a remote item titled "Song" with uri u gives "Song u"; a space is only
                // added when there is text before the URI.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    // Colors the player controls
    private void applyThemeColors(int swatchColor) {
        // A swatch of -1 means none is given. The on tint then comes from the toolbar theme's
        // primary color when that theme attribute is set, and otherwise keeps its previous value.
        // The off tint starts equal to the on tint and is replaced by the theme's inactive color
        // when a toolbar theme exists. Play, pause, prev, next and the three text labels take the
        // on tint.
        if (swatchColor == -1) {
            int attrToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrToolbarTheme != 0) {
                Context hueSrc = ThemeUtils.getThemedContext(this, attrToolbarTheme);
                int hueColor = ThemeUtils.getPrimaryColor(hueSrc);
                tintOn = hueColor;
            }
        } else {
            tintOn = swatchColor;
        }

        // Use the On color for Off as well, unless the toolbar theme gives one
        tintOff = tintOn;
        int attrToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrToolbarTheme != 0) {
            Context	hueColor = ThemeUtils.getThemedContext(this, attrToolbarTheme);
            tintOff = ThemeUtils.getInactiveColor(hueColor, tintOn);
        }

        // Set the play and pause colors
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintOn);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintOn);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the off tint. updateShuffleIcon and updateRepeatIcon recolor
        // them for their current mode when the service connects, when a playlist arrives or when
        // the mode changes.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintOn);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the screen title used by the base activity's analytics reporting.
        return getString(R.string.Audio629004_activity_title);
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
        // Returns the class names listed in a resource array, which the base activity uses in its
        // parent lookup.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when an activity started for a result returns
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Handle results
        switch (requestCode) {
            // Handles the return from the system write-settings screen opened by
            // requestWriteSettingsPermission. The result code is not examined; checkWriteSettings
            // decides. If writing is now allowed and a sound request was recorded, the chain
            // continues to the storage permission check. Otherwise the recorded request is
            // dropped.
            case REQUEST_PERMISSION_SETTINGS:
                // Check if we have permissions
                if (checkWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        checkPermissionThenSetSound(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Call the super
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Called when the activity is first created
     *
     * @param savedInstanceState           A bundle containing the instance state (see onSaveInstanceState,
     *                                     or null is none)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the base class
        super.onCreate(savedInstanceState);

        // Initialize the localBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio629004_activity_title);

        // Inflate the player control section
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the controls layout. setInflatedId(-1) leaves the inflated root
        // with the id given in its own layout file. If inflation returns null, the stub is hidden
        // so no empty area is left.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the control listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; prev, next, shuffle and repeat only need their click
        // listener.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the shuffle and repeat buttons
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used here without a null check; a
        // fixed size lets RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Add a layout manager to the Recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept, so a value already set is not looked up again.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // Restore a saved instance state if available
        boolean trackInfoPending;
        // Restores the track info dialog state, the status text and the refresh flags.
        // trackInfoPending becomes true if the dialog was open or a lookup was in flight, shown by
        // a saved pendingItem. That later makes the playlist load use a maximum age of 0 instead
        // of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(ShowingTrackInfo);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title also primes statusText, which updatePlaybackUi checks before
            // replacing the title with the service's now-playing text.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        } else {
            trackInfoPending = false;
        }

        // Restore data from the intent (e.g. if a notification was pressed)
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after a rotation does not replay the launch
        // request. A value of -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the playlist manager is not busy, an expandable resource playlist is loaded
        // through the manager, and a plain one is built here directly.
        if (!Audio629004_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check whether there is a playlist that needs to be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629004_track_types, R.array.Audio629004_track_files);

            // An expandable playlist is requested from the manager's saved JSON file with a
            // maximum age. The age is 24*60*60*1000 = 86,400,000 ms, one day, or 0 while track
            // info is being shown or fetched. The result arrives later as a
            // PlaylistManagerReceiver broadcast.
            if (playlistExpandable) {

                needRefreshAction = true;

                loadPlaylist(showingTrackInfo || trackInfoPending ?
                        0 :                         // For info display, get the playlist immediately
                        24*60*60*1000);             // Otherwise allow one day

            } else {
                // Create a default playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays: files, titles, descriptions and types. It gets the saved shuffle and
                // repeat modes and the class name as its id, and is shown at once through
                // refreshList.
                playlistBuilder.path = "Audio629004/playlist_1074933_794668_629004";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio629004_track_files,
                        R.array.Audio629004_track_titles,
                        R.array.Audio629004_track_descriptions,
                        R.array.Audio629004_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                // Build the playlist and show it
                playlist = resourceBuilder.build();
                refreshList();
            }

        } else {   // The playlist manager is loading or expanding the playlist
            // The manager is busy. On a fresh start the expandable flag is computed here; on
            // recreation the saved value from the bundle is kept. The refresh action is only
            // offered for expandable playlists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629004_track_types, R.array.Audio629004_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the PlaylistManager is still loading or expanding a playlist, show that
            if (Audio629004_PlaylistManager.isLoadingOrExpanding(this)) {
                // The options menu does not exist yet at this point, so this only sets
                // refreshAnimating; onCreateOptionsMenu starts the animation once the refresh item
                // is found.
                startRefreshAnimation();
            }
        }

        // Configure the audio stream controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the AdManager and pass it the layout to hold the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save off the display rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded as of this onCreate; a display that cannot be obtained leaves
        // it at -1.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color the controls
        applyThemeColors(-1);
    }

    /**
     * The item whose info is being fetched. It is set by the track info menu action and used in
     * onPrepareDialog for DIALOG_PROGRESS. It is saved across recreation and cleared when the
     * lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Declared volatile, so a write from any thread is visible to hasNewHtml on the main thread.
     * hasNewHtml skips the status request for the stream URI stored here. The value is saved to
     * and restored from the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Holds the running info lookup, so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;

    // Keys for the saved instance state
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed in only one of them
     * silently loses that piece of state.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * The different dialog IDs we use in this activity
     */
    private static final int DIALOG_TrackInfo = 2;        // Track info
    /**
     * Ids passed to showDialog: onCreateDialog builds each dialog once and onPrepareDialog fills
     * it every time it is shown.
     */
    private static final int DIALOG_PROGRESS = 3;          // Progress dialog (track info)

    /**
     * The request code used when opening the write settings screen
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    /**
     * Request codes used when asking for the storage permission
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These values serve both as runtime permission request codes and as pendingSoundType markers,
     * so onRequestPermissionsResult can map a code back to a RingtoneManager type. The settings
     * screen uses 50, which keeps its activity result apart from them.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Called as the user navigates back from this activity
     */
    @Override
    public void onBackPressed() {

        // Call through
        super.onBackPressed();
    }

    /**
     * Receives click events
     */
    @Override
    public void onClick(View view) {
        // Return if there is no view
        if (view == null) {
            return;
        }

        // Handle clicks
        int id = view.getId();
        // Play hands this playlist to the service and sends the play action with the playlist's
        // current index, so the highlighted row starts rather than track 0; with no playlist the
        // index is 0. Nothing happens before the service has connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startPosition = 0;
                if (playlist != null) {
                    startPosition = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", startPosition);
                startIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                // Analytics
                getEventAction();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            // If the current track is playing, play the previous track. Otherwise
            // select the previous track in the list
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous goes to the service and playback
            // moves. Otherwise only the local selection moves back, and the list is redrawn to
            // show the new current row.
            if (audioIsActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // If the current track is playing, play the next track. Otherwise
            // select the next track in the list
        } else if (id == R.id.next) {
            // Same split as previous: the service advances playback when active. Otherwise the
            // playlist advances with the MANUAL reason and the list is redrawn.
            if (audioIsActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // The shuffle mode indicator toggles between on and off
        } else if (id == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL turns into SHUFFLE and any other mode into SEQUENTIAL,
            // with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            // "mode" is the current state, so pick the next one
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a click while
            // ONE_TRACK is set selects ALL_TRACKS and shows the repeating-all toast.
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
            }
        }
    }

    /**
     * Called when a Audio item is clicked
     *
     * @param position The position that was clicked (0 based)
     */
    @Override
    public void onItemClick(int position) {

        // Ignore invalid positions
        if (position < 0) {
            return;
        }

        // Start playing the selected track
        playTrackAt(position);

        // Analytics
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns true if the audio service is playing this activity's playlist
     *
     * @return The result as described previously
     */
    private boolean audioIsActive() {
        // Every broadcast handler and UI update checks this first. It is false until the service
        // is bound, while no playlist exists, and whenever the service is playing some other
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called when a context menu is created for a list item
     *
     * @param menu The menu being created
     * @param position The position that was selected
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Only add items if there is playlist, and the playlist has an item
        // for the given position
        if (playlist != null && playlist.isValidIndex(position)) {
            // The menu item id carries the row position, so onContextItemSelected can look the
            // track up again through getItemId, while the group id selects the action. The track
            // info entry is only added when the row has an item.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony; notification, alarm
            // and share depend solely on their enabled flags.
            if (ringtoneEnabled && deviceSupportsTelephony()) {
                menu.add(GID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GID_SHARE, position, 0, R.string.audio_context_menu_share);
            }


        }
    }

    /**
     * Handles context menu selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // itemId is the row position stored by onCreateItemContextMenu. Items with id -1 go
        // straight to the base class, as do unknown group ids through the default case.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {

            // Handle each group separately
            int groupId = menuItem.getGroupId();
            switch (groupId) {

                // Track info stores the item and opens the progress dialog; onPrepareDialog then
                // starts the actual lookup for pendingItem.
                case GID_TRACK_INFO:
                    {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                pendingItem = item;
                                showDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                    break;

                // Setting a sound passes two gates. First the write-settings permission is needed,
                // asked for through the system screen on API 23 and later. Then
                // checkPermissionThenSetSound checks the storage runtime permission. Both gates
                // carry the request in pendingSoundType and pendingTrackIndex.
                case GID_RINGTONE:
                    if (ringtoneEnabled) {
                        if (checkWriteSettings()) {
                            checkPermissionThenSetSound(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case GID_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (checkWriteSettings()) {
                            checkPermissionThenSetSound(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case GID_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (checkWriteSettings()) {
                            checkPermissionThenSetSound(REQUEST_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                // Builds a plain-text send intent from describeTrack. An empty text falls back to
                // listening_to with the accent color label. A missing item or playlist shows an
                // error toast and nothing is sent.
                case GID_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        AudioItem item;
                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null) {
                                String text = describeTrack(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // Downloads a downloadable, non-live track and asks for playback when it finishes.
                // A PendingIntent for the audio service's PLAY action carries the track index,
                // playlist id, manager prefix and optional title. It also carries a second
                // PendingIntent that loads the saved playlist JSON through the manager.
                case GID_DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh IdGenerator request code, because
                            // the platform returns the existing PendingIntent for an equal intent
                            // and request code, and extras are not part of that comparison.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // Intent that plays the track once it has been downloaded
                            Intent playIntent = new Intent("com.alneza.zik.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio629004_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.alneza.zik.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio629004_PlaylistManager.newLoadIntent(this,
                                    "Audio629004_playlist.json");
                            playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent starts the cache service
                                // with the same URI, the autoplay flag and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                // Analytics
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download uses the same checks without any playback request: downloadFile
                // when bound, or a DOWNLOAD intent with autoplay false otherwise.
                case GID_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it the item is left
                // as it is.
                case GID_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both play groups start the row's track through playTrackAt, which also binds the
                // service if needed.
                case GID_PLAY_GROUP:
                case GID_PLAY_NOW_GROUP: {
                    playTrackAt(itemId);

                    // Analytics
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop act only when the row is the service's current track on this
                // playlist; for any other row they do nothing. The start offset and auto-resume
                // are reset first.
                case GID_PAUSE_GROUP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

                case GID_STOP_GROUP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

                // Reset rewinds the stored progress of the row to 0. For the track the service is
                // on, playback is also sought to 0. Without the cache service, a row that is not
                // the active track is left unchanged and the list is not redrawn.
                case GID_RESET_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean statusChanged = false;

                        // If this is the active track, rewind it first
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            statusChanged = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            statusChanged = true;
                        }

                        if (statusChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                }
                break;

                // Without the bound cache service, a DELETE intent starts it with the item's URI;
                // otherwise the entry is removed directly.
                case GID_DELETE_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.alneza.zik.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.alneza.zik.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFromCache(item.uri);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group returns true here, even when its guards skipped the action, so
            // the base class never sees those items.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Creates the dialogs used by this activity
     *
     * @param id The dialog ID to create
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {

            // The info view is inflated each time this dialog is created and kept in
            // trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its fields and
            // scroll view. OK and cancel both clear showingTrackInfo, so the dialog is not
            // reopened after recreation.
            case DIALOG_TrackInfo: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            break;

            // Cancelling the progress dialog cancels the info task and forgets the item.
            // removeDialog drops the cached dialog, so the next showDialog builds a new one. If no
            // task is running, the cancel leaves these fields as they are.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Called to create the options menu
     *
     * @param menu The options menu being created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar or removed. Refresh is kept only when needRefreshAction
        // is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If using the share menu item, show it in the toolbar
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If using the refresh menu item, remember it for toggling
        if (needRefreshAction) {
            // refreshMenuItem is kept so start and stop can expand or collapse its action view. An
            // animation requested before this menu existed, recorded in refreshAnimating, starts
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the ad is delayed
     */
    @Override
    public void onDelayedAdLoad() {
        // Call through
        super.onDelayedAdLoad();

        // Load the ad right away
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    /**
     * Called when the activity is destroyed
     */
    @Override
    public void onDestroy() {
        // The info lookup is cancelled so its results no longer arrive, and the blinker is stopped
        // so its runnable stops firing after the screen is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // With the reference cleared, every later audioService null check skips its service work.
        audioService = null;
        blinker.stop();

        // Call through
        super.onDestroy();
    }

    /**
     * Called when an options menu item is pressed
     *
     * @param item The menu item pressed
     * @return     True if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {

            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Expand the playlist again
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first, because the expansion replaces the list data
                // and refreshList restores the stored position afterwards.
                saveScrollPosition();
                expandPlaylist();
                // Analytics
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Set the repeat mode
            case R.id.repeat_mode_all:
                // The overflow repeat items set the mode directly and show no toast, and only when
                // a playlist exists; the toolbar repeat button cycles through the modes instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share the current track
            case R.id.share:
                // Prefers what the service reports as playing and appends the URI when the current
                // item is remote. Without a service track it describes the playlist's current
                // item. The last resort is listening_to with the accent color label. Example: now
                // playing "A - B" on a remote item u gives listening_to("A - B") + " " + u.
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            // Set the shuffle mode
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the base class also receives these
                // items after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        // Done
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is paused
     */
    @Override
    public void onPause() {
        // The list position and current track are saved on every pause. retainingConfig is cleared
        // here and set again only by onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Prepares a dialog before it is displayed
     *
     * @param id The ID of the dialog to prepare
     * @param dialog The dialog instance to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Call the base class
        super.onPrepareDialog(id, dialog);

        // Each optional section of the info dialog (artist, album, year, stream status,
        // description) shows its heading, divider and text only when its string is non-empty. The
        // title falls back to the no-title string. Nothing is filled unless showingTrackInfo is
        // set and the view exists.
        if (id == DIALOG_TrackInfo) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The saved offset is applied in a posted runnable because scrollTo
                            // before layout is clamped to the not yet measured content and would
                            // stay at 0.
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
            }

        }
        else if (id == DIALOG_PROGRESS){
            // The progress dialog starts the lookup here, each time it is shown. A live stream
            // queries its status unless its URI matches lastBadHtml; in that case an empty info
            // dialog appears at once. Asset tracks are read through an AssetFileDescriptor, and
            // other URIs go to StreamInfoTask. With no pending item, an error runnable is posted.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamStatusTask.LoadCallback listener = new Audio629004_StreamInfoCallback(this, item);
                        StreamStatusTask task = new StreamStatusTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // Show a 'nothing available' message
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio629004_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Handle a local asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder, or no playlist yet, leaves the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                            // openFd throws an IOException for a missing or compressed asset. The
                            // catch then clears the pending state and posts a runnable that shows
                            // empty info for the item.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio629004_EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Audio629004_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Shows the track info dialog for a stream with its shoutcast info
     */
    void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        // All dialog and field work is posted to the main handler, so callers need not be on the
        // main thread. pendingTask and pendingItem are cleared before posting, so the progress
        // dialog's cancel path finds nothing left to cancel.
        final AudioItem item2 = item;
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Build the result
                    String text;
                    // Any info other than ShoutcastInfo.empty() fills the status block. The song title
                    // follows the title after a blank line, e.g. "Radio" + eol + eol + "Jazz".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Lines are joined with the platform line separator: online or offline,
                        // current and unique listeners, peak, max and bitrate. The online string
                        // is used whenever status is non-zero.
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item2.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item2.title;
                        }
                        text =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item2.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are cleared, so their sections are hidden; the
                    // description comes from the item and the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TrackInfo);
                    hasNewHtml(item2.uri);
                }
            });
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu opens, the submenu entry for the current mode is checked. Shuffle
        // maps SEQUENTIAL to off and any other mode to on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Repeat maps ONE_TRACK to single and ALL_TRACKS to all; OFF and anything else
                // stay on off.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Call the base class at the end
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the storage permission request has been answered
     *
     * @param requestCode The request code as passed to the initial request
     * @param permissions The permissions that were requested
     * @param grantResults The permissions result (denied or granted)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pendingSoundType value and is mapped back to a RingtoneManager
        // type. An empty result array, which the platform delivers for an interrupted request,
        // counts as denied. The pending request is cleared in every case, including codes passed
        // on to the base class.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset any pending request
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when the activity is restarted
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are rechecked on return. An EXPANDED status triggers a new
        // expansion, and SAVED loads the saved file with a one-day maximum age of 86,400,000 ms.
        // Any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // See what action is needed for the expandable playlist
            PlaylistStatus status = Audio629004_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        // Call the base class
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when a configuration change is occurring
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the instance state
     *
     * @param outState           The bundle used to save the instance state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call the base class
        super.onSaveInstanceState(outState);

        // pendingItem is saved so a lookup interrupted by recreation starts again; onCreate treats
        // its presence as a pending info display.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",  pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Note if the dialog is showing
        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is written, and onCreate reads 0 by default.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        }

        // Save the info display
        outState.putString("TrackInfoTitle",  trackInfoTitle);
        outState.putString("TrackInfoAlbum",  trackInfoAlbum);
        outState.putString("TrackInfoArtist",  trackInfoArtist);
        outState.putString("TrackInfoYear",  trackInfoYear);
        outState.putString("TrackInfoShoutcast",  trackInfoShoutcast);
        outState.putString("TrackInfoDescription",  trackInfoDescription);

        // Save the flag used to restart the refresh animation
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);

        // Save whether the refresh action is needed
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the current status text, if any
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Called just prior to the activity becoming visible to the user
     */
    @Override
    public void onStart() {
        // Call through
        super.onStart();

        // Initialize the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it is not already bound
        if (!serviceBound && !bindRequested) {
            // bindRequested stops a second bind while the first is still connecting, and onStop
            // clears both flags after unbinding. BIND_AUTO_CREATE creates the service if it is not
            // running.
            bindRequested = true;
            Intent startIntent = new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive audio state changes
        if (audioServiceReceiver == null) {
            // Receivers are created only when null, and onStop sets them back to null after
            // unregistering, so each start registers one of each.
            IntentFilter filter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive ringtone changes
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver ();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive playlist notifications
        if (playlistManagerReceiver == null) {
            // Playlist manager results. LOADED and EXPANDED swap in the manager's playlist,
            // NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the refresh
            // spinner. SAVED is in the filter but changes nothing.
            IntentFilter filter = new IntentFilter("com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alneza.zik.Audio629004.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Configure the display and seek bar
        updatePlaybackUi();
    }

    /**
     * Called when the activity is no longer visible to the user
     */
    @Override
    public void onStop() {

        // Call the base class
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it, so
        // a new save does not overlap one in progress.
        if (playlistExpandable && !Audio629004_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }


        // Cancel the cache sync
        if (cacheSyncTask != null) {
            // The sync loop checks isCancelled between items, so cancelling here ends it at the
            // next item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the service if it is bound
        if (serviceBound) {
            // The platform does not call onServiceDisconnected for a voluntary unbind, so
            // serviceBound and bindRequested are cleared here directly.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release the views
        trackTitleView = null;
        // The cached title view and seek bar are dropped; setTrackTitle and updatePlaybackUi look
        // them up again after the next start.
        seekBar = null;

        // Turn off the animation for the refresh menu item
        stopRefreshAnimation();
    }

    /**
     * Called when the toolbar is ready, and the swatch is available
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        // Set the background color
        if (backgroundColor != -1) {
            // A background of -1 leaves the bottom bar's color alone. The swatch color, -1 or not,
            // is passed on and becomes the controls' on tint.
            toolbarColor = backgroundColor;

            // Color the bottom bar
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            // The stub id only resolves after inflation if the inflated layout's root carries that
            // id, because setInflatedId(-1) does not assign it. Otherwise the lookup returns null
            // and the bar keeps its color.
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }

        // Set the swatch color
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receiver for Audio Cache changes
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for ringtone events
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alneza.zik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for Playlist Manager messages
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the messages from the playlist manager
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // serviceControlled is decided before playlist is replaced. The service takes the new
            // playlist only if it had none, or was on the one being replaced, so playback of
            // another playlist is left alone.
            String action = intent.getAction();

            // If the PlaylistManager has loaded the playlist, update the UI
            if ("com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should take the new playlist
                boolean serviceControlled = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629004_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved modes are copied onto the loaded playlist, so it follows the
                    // current preferences rather than the values stored with it; for example,
                    // shuffle switched on stays on after a reload.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the new playlist with the service playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves again; the EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();

                    if (serviceControlled) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // If the current track is paused, drive the blinker
                    if (audioService != null && audioIsActive()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }

                // If a playlist was not found, expand one
            } else if ("com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource arrays are expanded instead;
                // that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

                // If the PlaylistManager has expanded the playlist, update the UI
            } else if ("com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean serviceControlled = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629004_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the new playlist with the service playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The service takes the expanded playlist only under the same condition as for
                    // LOADED, checked before the swap.
                    if (serviceControlled) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // stop the animation for the menu item
                stopRefreshAnimation();

                // Check for errors
            } else if (!"com.alneza.zik.Audio629004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alneza.zik.Audio629004.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Turn off the animation for the refresh menu item
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes a newly loaded playlist with the playlist of the audio service,
     * keeping the track the service is on
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on its current track when a new copy of a playlist arrives. When the
        // service's playlist differs from the field and is not the same playlist, it returns
        // without touching the service. The callers have already set the field to newPlaylist, so
        // an equal playlist skips the index mapping. After any mapping, the new copy takes the
        // service's player state and is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // is on. Otherwise the playing item is looked up in the new copy, first by
                    // equality and then by URI. Example: the item at index 4 is no longer the one
                    // playing, and the playing item is found at 6, so 6 becomes current. With no
                    // match, -1 fails isValidIndex and the index is left as it is.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem player = audioService.getCurrentItem();
                        if (player != null) {
                            index = newPlaylist.indexOf(player);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(player.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy receives the service's playback state before the service is given
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts a refresh animation for the refresh action item
     */
    private void startRefreshAnimation() {
        // With the menu item present, its action view is expanded and the deferred flag cleared.
        // Before the menu exists, only refreshAnimating is set, and onCreateOptionsMenu replays
        // it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Stops a refresh animation for the refresh action item
     */
    private void stopRefreshAnimation() {
        // The deferred flag is cleared in both cases, so a stop that comes before the menu exists
        // also cancels a pending start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Syncs the cache state of the playlist items with the files and the player
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio629004 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and walks every item. A downloaded flag is dropped when
            // caching is off or the file is gone. A DOWNLOADED state is turned back into the flag
            // if the file exists, else reset to NONE. QUEUED items are downloaded when
            // auto-download is on. PLAYING or STREAMING on a row that is not playing becomes
            // STOPPED. The playing row is marked PLAYING, STREAMING or PAUSED. Any change sets
            // needRefresh.
            Playlist playlist = activity.playlist;
            boolean needRefresh = false;

            if (playlist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playing is AudioItem.empty(). The
                    // isPlaylist test then keeps the marking step for the playing row from
                    // running.
                    AudioItem playing =
                            isPlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    // Look through each item (stop if the task is cancelled)
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // walk between items rather than in the middle of one.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaSource = item.uri;
                            boolean isPlayingItem = item.matches(playing);

                            // If there is a cached item, check its state
                            if (activity.audioCacheService.isDownloaded(mediaSource)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaSource);

                                if (cacheItem.downloaded) {
                                    // An entry counts as kept only if caching is on, it has a
                                    // non-empty file name and that file exists at the cache
                                    // service's path; otherwise the flag is cleared and the list
                                    // needs redrawing.
                                    boolean canRetain =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!canRetain) {
                                        activity.audioCacheService.setDownloadFlag(mediaSource, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If listed as downloaded, make sure the file still exists
                                    boolean canRestore =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (canRestore) {
                                        activity.audioCacheService.setDownloadFlag(mediaSource, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaSource, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download only starts QUEUED items that are downloadable and
                                // not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(mediaSource, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // Mark the item that the player is on
                            if (isPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(mediaSource, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaSource, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(mediaSource, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Look through each item (stop if the task is cancelled)
                    int count = activity.playlist.size();
                    // Without the audio service, the same file checks run, but no item is queued,
                    // stopped or marked as playing.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaSource = item.uri;

                            // If there is a cached item, check its state
                            if (activity.audioCacheService.isDownloaded(mediaSource)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaSource);

                                if (cacheItem.downloaded) {
                                    boolean canRetain =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!canRetain) {
                                        activity.audioCacheService.setDownloadFlag(mediaSource, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If listed as downloaded, make sure the file still exists
                                    boolean canRestore =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (canRestore) {
                                        activity.audioCacheService.setDownloadFlag(mediaSource, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaSource, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * If required, notify the adapter that the cache status changed
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed needRefresh from doInBackground; a cancelled task or a
            // missing list skips the redraw.
            Boolean needRefresh = (Boolean)result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


    }

    /**
     * Shared preferences for this activity
     */
    private SharedPreferences getPrefs() {
        // One private preferences file holds the shuffle and repeat modes for this screen. The
        // list scroll position and player state use the activity's own getPreferences file
        // instead.
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE); }

    private static final String AUDIO_ACTIVITY_PREFS = "com.alneza.zik.AudioActivity";

    /**
     * Keys for remembering the status of the shuffle and repeat buttons
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Stored values are enum names, read back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sets the shuffle mode, updating the playlist, the service playlist and the icon.
     * If the shuffle mode is being turned on, the playlists are shuffled.
     *
     * @param shuffleMode   The shuffle mode
     * @param toast         A message to show, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        // Update the playlist first, if it exists
        if (playlist != null) {
            // The local playlist is reshuffled on every SHUFFLE request, including when shuffle
            // was already on. Turning shuffle off only changes the mode and keeps the current
            // order.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service playlist, shuffling it unless it already has the same order
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's playlist is shuffled separately unless hasSameOrder reports that its order
        // already matches the local one. With no local playlist it is always shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) :
                        true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI to reflect the new state
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Show a toast if requested
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Updates the shuffle icon based on the mode
     *
     * @param shuffleMode The current shuffle mode
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and uses the off tint, SHUFFLE keeps the current drawable
        // with the on tint. The button is looked up each call, so nothing happens before the
        // controls exist.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = tintOff;
                    break;

                case SHUFFLE:
                    color = tintOn;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintOff;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Retrieves the repeat mode from the preferences, the playlist or the service
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Because getString falls back to OFF's name, a first run gives
        // OFF from preferences. The playlist, service and OFF fallbacks below are used only when
        // getSavedRepeatMode returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the repeat mode, updating the playlist, service and icon.
     *
     * @param repeatMode    The repeat mode
     * @param toast         A message to show, or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

        // Notify the audio service
        if (audioService != null) {
            // The service is told through setRepeatMode, not by editing its playlist. The local
            // playlist, the icon and the stored preference follow.
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist as well
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI to reflect the new state
        updateRepeatIcon(repeatMode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast if requested
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Updates the repeat icon based on the mode
     *
     * @param repeatMode The repeat mode
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain icon with the off tint, ONE_TRACK the repeat-one icon with the on
        // tint, and ALL_TRACKS the plain icon with the on tint. For ALL_TRACKS the primary-color
        // filter set first is replaced by the on-tint filter at the end.
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintOff;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = tintOn;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintOn;
                    break;

                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintOff;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns whether the device supports telephony
     */
    private boolean deviceSupportsTelephony() {
        // A missing TelephonyManager counts as support; otherwise any phone type other than NONE
        // does. The result hides the ringtone menu entry and makes setSoundFromItem refuse a
        // ringtone request.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean supportsTelephony =
                telephonyManager == null ||
                        telephonyManager.getPhoneType() !=
                                TelephonyManager.PHONE_TYPE_NONE;
        return supportsTelephony;
    }

    /**
     * Returns the saved repeat mode
     *
     * @return The repeat mode, or null if there are no preferences
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
            // name.
            value = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return value;
    }

    /**
     * Retrieves the shuffle mode from the preferences, the playlist or the service
     *
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference first, with SEQUENTIAL's name as the
        // stored-value default, then playlist, service and SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the saved shuffle mode
     *
     * @return The shuffle mode, or null if there are no preferences
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            SHUFFLE_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return value;
    }

    /**
     * Shows a toast, replacing the previous one
     *
     * @param message The message to display
     */
    private void showToast(String message) {
        // One Toast is reused with its text replaced, so quick toggles update a single message
        // instead of queueing several.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        // audio_main must hold the views onCreate looks up, above all R.id.recycler, which is used
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows a confirmation dialog
     *
     * @param message  The message to display
     * @param onYes    The listener for the buttons
     * @param onCancel The listener for a cancel response
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share onYes, which tells them apart by its which argument; back or a touch
        // outside goes to onCancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYes)
                .setNegativeButton(android.R.string.cancel, onYes)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows the pause button while playing the active playlist, otherwise the play button
     *
     * @param playing True if playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service is on this playlist; every
        // other case shows play. Example: while another playlist plays, this screen still shows
        // play.
        boolean musicIsReady = playing && audioIsActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (musicIsReady) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (musicIsReady) {
                pauseButton.setVisibility(View.VISIBLE);
            }else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * True for any non-null URI other than lastBadHtml. A null URI returns false, which sends a
     * live stream straight to the empty info dialog.
     */
    private boolean hasNewHtml(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow changes to the system settings
     *
     * @param requestCode The request code of the set-sound operation
     * @param position    The track number, which will be passed to the set
     *                    operation when (if) it can be started
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Record the intended action so it can be continued if permission is given
        pendingSoundType = requestCode;
        pendingTrackIndex = position;

        // OK opens the system write-settings screen for this app's package, and its return is
        // handled in onActivityResult under REQUEST_PERMISSION_SETTINGS. Negative, any other
        // button and cancel clear the pending request.
        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alneza.zik"));
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset any pending request
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Define the cancel handler
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset any pending request
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        // Confirm the request
        showConfirmDialog(getString(R.string.write_settings_permission_request), onYes, onCancel);
    }

    /**
     * Returns true if the app may write the system settings
     */
    private boolean checkWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so the check passes.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only or absent storage state fails.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands an audio playlist
     */
    private void expandPlaylist() {
        // The manager is given a playlist built only with the path, id and current modes. It is
        // then asked to expand the four resource arrays into it and save the result to the JSON
        // file. Completion arrives as PLAYLIST_EXPANDED, and the spinner runs until that or an
        // ERROR_EXPANDING status.
        Intent intent = new Intent("com.alneza.zik.Audio629004.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629004_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio629004/playlist_1074933_794668_629004";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // The playlist is handed over through the manager's static slot before startService, so it
        // is in place when the EXPAND intent is handled.
        Audio629004_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Pass the playlist resource IDs
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629004_track_files);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629004_track_titles);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629004_track_descriptions);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629004_track_types);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629004_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Turn on the refresh animation
        startRefreshAnimation();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound
     *
     * @param position    The index of the track in the playlist
     * @param soundType   The kind of sound: RingtoneManager.TYPE_RINGTONE,
     *                    RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setSoundFromItem(int position, int soundType) {
            // Checks run in order: storage mounted, playlist present, valid index, not a live
            // stream, telephony for ringtones. Each failure shows a toast and stops. On success
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type.
            if (isExternalStorageMounted()) {
                if (playlist != null) {
                    AudioItem item;
                    if (playlist.isValidIndex(position)) {
                        item = playlist.getItem(position);
                    } else {
                        item = null;
                    }
                    if (item != null) {
                        // A live stream can't be set
                        if (item.type.isLiveStream()) {
                            // A live stream is refused with a toast that names the sound type
                            // through getSoundTypeName.
                            String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A ringtone needs telephony
                        if (!deviceSupportsTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Start the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }

    }

    /**
     * Checks for the storage permission, and if not granted, asks for it. The pending
     * action is taken when the permission is granted.
     *
     * @param requestCode The request code of the set-sound operation
     * @param trackOffset The index of the track
     */
    private void checkPermissionThenSetSound(final int requestCode, final int trackOffset) {

        // Save off the request and item being set
        pendingSoundType = requestCode;
        // The pending fields are set first, so the rationale dialog and onRequestPermissionsResult
        // know which sound and track to act on; the code later requested is pendingSoundType,
        // equal to requestCode here.
        pendingTrackIndex = trackOffset;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Already granted: the sound is set at once and the pending request cleared. An unknown
        // request code sets nothing.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setSoundFromItem(trackOffset, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setSoundFromItem(trackOffset, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setSoundFromItem(trackOffset, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending request
            pendingSoundType = -1;
            pendingTrackIndex = -1;

        } else {
            // Show an explanation if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // When the platform says a rationale should be shown, the user confirms first and
                // OK sends the real request; negative, other buttons and cancel drop it.
                final DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Audio629004.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset any pending request
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset any pending request
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onYes, onCancel);

                // No explanation needed, request the permission
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Restores the scroll position for the list
     */
    private void restoreScrollPosition() {
        // getPreferences(0) is the activity's own private file; with no stored index the list
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Save the current scroll position for the list
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0. The playlist's player state name and current index are saved
            // alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Store the current player state and track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentPlayerTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentPlayerTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Play the track at the given index
     *
     * @param position                     The index of the track to play
     */
    private void playTrackAt(int position) {
        // The current index is set even when no play request follows, for example before the
        // service connects, so the selection still moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Start the selected track, if the position is valid
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist; with no adapter, no item or no
        // service, nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);

            startService(startIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // Bind to the service if it is not already bound
            if (!serviceBound) {
                // The play intent doubles as the bind intent when the service is not yet bound;
                // onServiceConnected then refreshes the controls.
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);

                // If the service is already bound, just update the UI directly
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Save the playlist
     */
    private void savePlaylist() {
        // Hands the current playlist to the manager's static slot before startService, so it is in
        // place when the SAVE intent is handled.
        Intent intent = new Intent("com.alneza.zik.Audio629004.PlaylistManager.action.SAVE", null, this,
                Audio629004_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629004_playlist.json");

        // Hand the playlist to the manager
        Audio629004_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service
        startService(intent);
    }


    /**
     * Returns a text description of the given sound type
     *
     * @param type  The type of sound
     * @return      A string describing the sound type
     */
    private String getSoundTypeName(int type) {
        // Any type other than the three RingtoneManager sound types throws
        // IllegalArgumentException, so callers pass only those.
        int resID = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resID);
    }

    /**
     * Gets the name of the event action for analytics
     */
    private static String getEventAction() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looked up again by updatePlaybackUi and cleared in onStop; every other user checks it for
     * null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    /**
     * Label text used before any position is known and after a stop; the total time label has its
     * own default below.
     */
    private static final String STARTING_CURRENT_TIME = "0:00";

    private TextView totalTimeView;
    private static final String STARTING_TOTAL_TIME = "0:00";

    private TextView trackTitleView;
    /**
     * Mirrors the last title set, even when the view is missing. It is saved across recreation and
     * compared with the no-track text to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * Sets the current time label
     *
     * @param timeText The playback position string
     */
    private void setCurrentTime(String timeText) {
        // The label view is looked up on first use and cached; while the controls are absent the
        // call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the total time label
     *
     * @param totalTimeText The total time string
     */
    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Sets the track title label
     *
     * @param trackTitleText  The track title string to display
     */
    private void setTrackTitle(String trackTitleText) {

        // Update the status text
        statusText = trackTitleText;

        // statusText is already updated above, so the text survives even when the view is missing
        // and is shown after the next restore.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitleText);
        }
    }

    /**
     * Stops the blinker and shows the current time label
     */
    private void resetBlink() {
        // If the time label has not been looked up yet, the blinker is left running; otherwise it
        // stops and the label is made visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar, time labels, title and buttons from the service state
     */
    private void updatePlaybackUi() {
        // Always fetches the seek bar again, since onStop cleared it. When the service plays this
        // playlist, seeking is enabled and the bar's maximum set to the duration. A missing title
        // is filled, position and labels are set, the progress poller starts while playing, and a
        // drag listener is attached. Otherwise everything resets to a disabled bar at 0:00 with
        // the no-track title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && audioIsActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing real title is kept. Only a missing view, missing text or the
                    // no-track text is replaced by the service's now-playing text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = STARTING_CURRENT_TIME;
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : STARTING_TOTAL_TIME);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the poller's own setProgress calls, so only drags
                        // seek; a drag while another playlist plays only moves the label.
                        if (fromUser && audioService != null) {
                            if (audioIsActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // This reset path also redraws the list, so rows drop any playing mark when the
            // service is not on this playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime(STARTING_CURRENT_TIME);
            setTotalTime(STARTING_TOTAL_TIME);
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads an audio playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file with the given maximum age; the outcome
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent intent = new Intent("com.alneza.zik.Audio629004.PlaylistManager.action.LOAD", null, this,
                Audio629004_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629004_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Refreshes the contents of the list
     */
    private void refreshList() {

        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the scroll position. Without a playlist or a service, any auto-play request
        // waits for onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629004));
        }else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreScrollPosition();

        // If a track was requested at startup, or needs auto-play, try to play it
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A request plays only if the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is not restarted. Both requests are
                // cleared once checked, whether or not a track started.
                boolean servicePlaylistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistsAreEqual)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean servicePlaylistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistsAreEqual)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The intent extra with the track to play at startup
     */
    private static final String AutoPlayTrack = "AutoPlayTrack";

    /**
     * Menu groupings used to categorize available context menu options
     */
    private static final int GID_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action an item means, since the item id holds the
     * row position. All group values must stay distinct, including the list groups below.
     */
    private static final int GID_NOTIFICATION_SOUND = 2;
    private static final int GID_ALARM_SOUND = 3;
    private static final int GID_SHARE = 4;
    private static final int GID_TRACK_INFO = 6;

    // list groups
    private static final int GID_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int GID_DOWNLOAD_GROUP = 12;
    private static final int GID_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int GID_PLAY_GROUP = 14;
    private static final int GID_PLAY_NOW_GROUP = 15;
    private static final int GID_PAUSE_GROUP = 16;
    private static final int GID_STOP_GROUP = 17;
    private static final int GID_RESET_GROUP = 18;
    private static final int GID_DELETE_GROUP = 19;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The track info view
     */
    private View trackInfoView;

}
