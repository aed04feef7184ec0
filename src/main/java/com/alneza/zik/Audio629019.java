/*
 * Shows a list of audio tracks and controls their playback by binding to AudioService and sending
 * it action intents. Each track also has context actions: set as ringtone, notification or alarm
 * sound, share, show track info, and download or cache control. The playlist is either built at
 * once from resource arrays, or requested from Audio629019_PlaylistManager, whose broadcasts
 * replace the activity's playlist and pass it on to the service. onStart binds the service and
 * registers three local receivers, and onStop undoes both, so live updates arrive only between
 * those calls. Shuffle and repeat modes live in SharedPreferences and are copied into both the
 * activity's playlist and the service's playlist. Track info is fetched by async tasks;
 * pendingItem and pendingTask carry the fetch, and the saved instance bundle carries the dialog
 * text across recreation.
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
 * Audio player screen: lists the playlist's tracks and controls playback through
 * {@link AudioService}.
 *
 * @see Audio629019_PlaylistManager
 * @see AudioService
 */
public class Audio629019 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    /** Request code used when asking the user to allow writing system settings. */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Holds the track rows. Its adapter is always a PlaylistAdapter created by refreshList the
     * first time a list is shown, and several methods cast getAdapter() to that type. It is set in
     * onCreate and used without null checks afterwards, so nothing that touches it may run before
     * onCreate.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout manager of the track list; saveScrollPosition and restoreScrollPosition use
     * it to store and reapply the first visible row under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Content view inflated for the track info dialog in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll offset of its ScrollView, so it must stay
     * the view actually shown in dialog 2.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it only while the dialog is showing, onCreate restores it, onPrepareDialog reapplies it by
     * posting scrollTo, and showTrackInfo resets it to 0 for freshly fetched info.
     */
    int trackInfoScrollY;

    /**
     * The track title, description, and technical details from the currently displayed dialog if
     * showingTrackInfo is true, or from the last fetched dialog to show if showingTrackInfo is
     * false.
     */
    String trackInfoTitle;
    /**
     * onPrepareDialog shows the heading, divider line and text of each of these sections only when
     * the string is non-null and non-empty; showTrackInfo sets artist, album and year to empty
     * strings, which hides those three sections.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track info dialog is up: showTrackInfo sets it, and the dialog's OK button
     * and cancel clear it. onPrepareDialog leaves the dialog unfilled when it is false, and a
     * restored true value makes onCreate ask for the playlist with a maximum age of 0 instead of a
     * day.
     */
    boolean showingTrackInfo;

    /**
     * The AudioItem for which we're fetching track info, or null if we're not currently fetching
     * track info.
     */
    AudioItem pendingItem;

    /**
     * The AsyncTask to fetch track info, or null if we're not currently fetching track info.
     */
    TrackInfoTask pendingTask;

    /**
     * The stream whose status was last found unusable; status is only fetched for other streams.
     */
    volatile String lastBadHtml;

    /**
     * Local broadcast manager obtained in onCreate; receivers are registered with it in onStart
     * and unregistered in onStop, so they only hear broadcasts sent through the same in-process
     * manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so each one is registered at
     * most once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set from Playlist.isExpandable for this activity's resource arrays. When true the playlist
     * goes through Audio629019_PlaylistManager: it is loaded in onCreate, reloaded or re-expanded
     * in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, found in onCreateOptionsMenu only when refreshNeeded is true and null
     * otherwise; expandRefreshItem and collapseRefreshItem act on it only when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that an expand was asked for before the options menu existed, so
     * onCreateOptionsMenu can put the refresh item into its expanded state once the item is found.
     * It is saved in the bundle as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set to true whenever the
     * playlist is found to be expandable, and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    /**
     * When true and no autoPlayTrack is set, onServiceConnected or refreshList plays track 0 once
     * both the playlist and the service are present, then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, and is
     * compared with the no_track string to decide whether the title needs refreshing from the
     * service. It is saved as "StatusText" and restored in onCreate.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it from ColorUtils.getAccentColor. The share
     * actions use its label as the fallback text when no listening text was built.
     */
    int accentColor = -1;
    /**
     * Both fields carry a pending sound request across the permission rationale dialog, the system
     * permission prompt and the write-settings screen: the request code (1 ringtone, 2
     * notification, 3 alarm) and, in pendingRingtoneType, the playlist index of the chosen track.
     * -1 in either field means nothing is pending, and each path clears both when it finishes or
     * is cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayerType each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat toggles replace the text
     * of one toast instead of queueing new ones.
     */
    private Toast statusToast = null;
    /**
     * Tint for the controls and time texts; applyThemeColors replaces it from the toolbar theme or
     * the swatch colour. activeColor starts equal to it and is then derived from it by
     * ThemeUtils.getInactiveColor.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = normalColor;

    /**
     * bindRequested keeps onStart from issuing a second bindService while a bind is still on its
     * way; serviceBound is set when the connection is made. onStop resets both after unbinding,
     * and playTrack binds on its own when it finds the service unbound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: the first four decide which context menu entries are offered and whether
     * their handlers act. shareOnActionBar decides whether the share item is forced onto the
     * action bar or removed from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * The playlist this screen shows. It is null until it is built or loaded, can be replaced by
     * the service's copy when the service already plays the same list, and is replaced by manager
     * broadcasts after a load or an expand.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and nulled in onDestroy. It is not
     * cleared on disconnect, so every use checks for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the download and delete actions fall back to
     * starting AudioCacheService with intents, and the actions that need direct access (cancel,
     * progress reset) do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a running sync stops with the activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi trackInfoLoader;

    /**
     * Views looked up lazily on first use. titleView and seekBar are nulled in onStop, and
     * titleView also in playTrack, so later calls find them again in the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled by the blinker to alternately show and hide the current time while paused.
     *
     * @see #blinker
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread; showTrackInfo and onPrepareDialog use it to touch dialogs from
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The rotation of the default display when the activity was created, or -1.
     */
    private int displayRotation = -1;

    /**
     * The index of a track that should be auto-played once the playlist is loaded.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the playback UI,
     * reconciles the activity's playlist with the service's, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the reference it yields may be
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Done before the playlist decisions so the seek bar, times and title reflect what the
            // service is already doing when the screen reconnects.
            refreshPlaybackUi();
            // A pause reached before this activity connected produced no broadcast here, so
            // blinking of the paused time is started directly.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Three outcomes. If the service has no tracks, it is given this playlist. If it
            // already plays the same list, the activity adopts the service's copy so both share
            // one current index. If it plays some other list, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startPosition is reset and auto-play turned off whenever a playlist is handed
                    // to the service; every setPlaylist call in this class follows that pattern.
                    audioService.startPosition = 0;
                    // Every hand-over of a playlist in this class resets startPosition to 0; this
                    // branch also turns auto-resume off so the new list does not resume an old
                    // position.
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service is already set up to play this playlist; adopt its copy.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter is switched to the service's copy so the rows show its current
                    // index and order.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit track from the launching intent wins over the plain pending flag.
                // Both are cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack); // Will refresh UI if needed when all is set
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0); // Will refresh UI if needed when all is set
                    autoPlayPending = false;
                }
            }
            // Indicators follow the persisted modes, which getShuffleMode and getRepeatMode read
            // from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected it points the service at the shared cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The key is set first, then the activity's own cache file name is passed to
            // mergeAndDelete, so the merge works against the shared cache key.
            cacheService.setCacheKey("audio_cache.dat");
            cacheService.mergeAndDelete("Audio629019_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // trackInfoLoader is tied to the cache service, so it is dropped along with it.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible to flag a paused track.
     * It is started on Paused and stopped by stopBlinking, which also forces the text visible so
     * it cannot stay hidden on an odd tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so a tick that starts with blinkVisible
                // false hides the text and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time from the service's position, then reposts itself after
     * 1000 ms only while the service is playing, so the loop ends on its own after a pause or
     * stop. refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 from the service means no position is known; the time text then falls back to
                // 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when the service is connected, a playlist is loaded and Playlist.isSamePlaylist
     * matches them. Broadcast handling, seek-bar updates and the choice between sending prev/next
     * to the service or moving the local index all depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Test whether the app has permission to write the system settings
     * (needed to set ringtone and such).
     * @return boolean value in whether permission to write settings is granted
     */
    private boolean canWriteSettings() {
        // Before API 23 (Marshmallow) WRITE_SETTINGS is granted at install time, so true is
        // returned; from API 23 on, the runtime answer comes from Settings.System.canWrite.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Whether the device may have a phone radio.
     *
     * @return true if the telephony service is unavailable or reports a phone type other than none
     */
    private boolean hasTelephony()
    {
        // A missing TelephonyManager is treated as telephony present; only a reported
        // PHONE_TYPE_NONE counts as no phone radio, which hides the ringtone option and refuses
        // ringtones in setAsSound.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; states such as read-only mounted return false and make
        // setAsSound refuse the request.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the share text for a track. A titled track gets its available album, artist and year
     * in parentheses, plus the uri for remote items. A track without a title uses its uri alone,
     * and a null item gives an empty argument. Example: title "Song", album "A", no artist, year
     * "1999", remote uri "U" becomes "Song (A, 1999) U", which is then put into the listening_to
     * string.
     */
    private String buildListeningText(AudioItem item) {
        String url = "";
        String listening = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // Only a capacity hint; the year is not counted, and StringBuilder grows if
                    // the text is longer.
                    StringBuilder sb = new StringBuilder((title == null? 0 : title.length()) +
                            (album == null? 0 : album.length()) + (artist == null? 0 : artist.length()) + 10);
                    sb.append(title).append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (item.isRemote()) {
                    url = item.uri;
                    StringBuilder sb = new StringBuilder(title.length() + url.length() + 1);
                    sb.append(title);
                    // The title is non-empty in this branch, so the space separator is always
                    // added before the uri.
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(url);
                    title = sb.toString();
                }
                // From here on, url carries the full text that goes into listening_to, not only
                // the address.
                url = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    url = item.uri;
                }
            }
        }
        // The result is always the formatted listening_to string, with an empty argument when the
        // item is null or has neither a title nor a uri.
        listening = getString(R.string.listening_to, url);
        return listening;
    }

    /**
     * Second step of setting a sound: it makes sure WRITE_EXTERNAL_STORAGE is granted and then
     * calls setAsSound. The request code and track index are stored first, because the rationale
     * dialog and onRequestPermissionsResult finish the request later from these fields. Request
     * codes 1, 2 and 3 mean ringtone, notification and alarm.
     */
    private void requestSoundPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We don't have the required permission. Request it.
            boolean mustRequestDirectly = true;
            // The rationale dialog replaces the direct request. Only its OK button goes on to the
            // system prompt, and the other outcomes clear the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mustRequestDirectly = false;
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, not the parameter, because the click
                                // arrives after this method has returned;
                                // onRequestPermissionsResult receives this code.
                                ActivityCompat.requestPermissions(
                                        Audio629019.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Refusing the rationale ends the request, so the pending code and
                                // index are cleared and no later callback acts on them.
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or a touch outside ends the request the
                        // same way as the negative button.
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, positiveListener, cancelListener);
            }
            // The answer to this request arrives in onRequestPermissionsResult with the same
            // request code.
            if (mustRequestDirectly) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            int ringtoneFlag = 0; // Stays 0 for an unknown request code
            // Maps the request code to the RingtoneManager type that setAsSound and
            // getSoundTypeName expect; any other code leaves 0 and nothing is set.
            switch (requestCode) {
                case (1):
                    ringtoneFlag = RingtoneManager.TYPE_RINGTONE;
                    break;
                case (2):
                    ringtoneFlag = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case (3):
                    ringtoneFlag = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (ringtoneFlag != 0) {
                setAsSound(ringtoneType, ringtoneFlag);
            }
            // No asynchronous callback follows on this path, so the pending state is cleared here.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Audio629019_PlaylistManager to load the saved playlist JSON, passing a maximum age in
     * milliseconds (callers pass 86400000, that is 24 hours, or 0). The result comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.alneza.zik.Audio629019.PlaylistManager.action.LOAD", null,
                this, Audio629019_PlaylistManager.class);
        intent.putExtra(
                "com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629019_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Ends a track info fetch. It clears pendingTask and pendingItem at once, then on the UI
     * thread removes the progress dialog, builds the title and stream stats, and shows dialog 2.
     * The dialog work is posted to the handler because callers may run it off the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String stats = "";
                    // A null result and the shared ShoutcastInfo.empty() instance (compared by
                    // reference) both mean no stream details: only the track title is shown and
                    // the stats section stays empty.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, a blank line
                        // and the song, e.g. "Radio", separator, separator, "Tune"; an empty song
                        // title leaves the track title alone.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        // The stats are one line each: status, current/unique listeners, peak, max
                        // and bitrate, joined with the platform line separator.
                        stats = getString((result.status == 0)? R.string.metadata_status_offline : R.string.metadata_status_online);

                        // The stats become five separator-joined lines: the online/offline status,
                        // then current and unique listeners, peak, maximum and bitrate, each
                        // formatted from a string resource.
                        stats = stats + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoShoutcast = stats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Freshly fetched info opens scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time, and
                    // onPrepareDialog fills it from the fields set above each time it is shown.
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Refresh the shuffle indicator icon for the given shuffle mode.
     *
     * @param shuffleMode the Playlist.ShuffleMode value to apply
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other value reset the shuffle icon and tint it with activeColor;
        // SHUFFLE only retints the current icon with normalColor, so the highlighted look means
        // shuffle is on.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the ShuffleMode for the current playlist, display a toast if a message is given,
     * and update the display and SharedPreferences.
     *
     * @param mode the mode to set for this activity's playlist and audio service
     * @param toastMsg message to view in toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Applies the mode to the activity's playlist, shuffling it when the mode is SHUFFLE. It
        // then applies it to the service's playlist, stores it under "PLAYLIST_MODE" (which
        // getShuffleMode reads first) and shows the toast if one is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when there is no local playlist or when
                // hasSameOrder reports a different order from the one just shuffled.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Refresh the repeat indicator icon for the given repeat mode.
     *
     * @param repeatMode the Playlist.RepeatMode value to apply
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in activeColor; ONE_TRACK shows the repeat-one icon in
        // normalColor; ALL_TRACKS shows the plain icon in normalColor; any other value falls back
        // to the OFF look.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the RepeatMode for the audio service or this activity's playlist, display a toast
     * with the given message (if any), and update the graphical indicator.
     *
     * @param mode the mode to set for the audio service and this activity's playlist
     * @param toastMsg message to view in toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The service's mode is set through its setter, the playlist's through its field, and the
        // preference under "REPEAT_MODE" is what getRepeatMode reads first afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by whichButton; back or a
     * touch outside goes to the separate cancel listener.
     */
    private void showConfirmDialog(String rationale, DialogInterface.OnClickListener proceed,
                                   DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationale).
                setPositiveButton(android.R.string.ok, proceed).
                setNegativeButton(android.R.string.cancel, proceed).
                setOnCancelListener(cancel);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. isPlaying is forced to false unless the service is
     * playing this activity's playlist, so another list's playback never shows the pause button
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether the given stream differs from the one whose status was last found unusable.
     *
     * @return boolean indicating whether the id is non-null and differs from lastBadHtml
     */
    private boolean differsFromLastHtml(String id) {
        // A null id returns false, so a stream without a uri never gets its status fetched; any
        // other id that differs from lastBadHtml returns true.
        boolean differs = (id != null && !id.equals(lastBadHtml));
        return differs;
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is missing. After a rationale dialog, OK
     * opens the system Manage Write Settings screen for this package. That screen's result comes
     * back to onActivityResult with request code 50, which re-checks the permission and continues
     * with requestSoundPermission using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to grant this app the WRITE_SETTINGS permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is pointed at this app by a package: URI built from
                        // the application id.
                        intent.setData(Uri.parse("package:com.alneza.zik"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, positiveListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created once with empty
     * text and then has its text replaced on each call.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * A colour of -1 means derive normalColor from the toolbar theme's primary colour; any other
     * value is used as normalColor directly. activeColor is always recomputed from normalColor,
     * then both tint the transport buttons, times, title and mode indicators. onCreate calls it
     * with -1 and onToolbarSwatchReady with the action text colour.
     */
    private void applyThemeColors(int color) {
        int themeId;
        if (color != -1) {
            normalColor = color;
        } else {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        }
        // Without a toolbar_theme attribute the resource id is 0 and activeColor simply equals
        // normalColor.
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), normalColor);
        } else {
            activeColor = normalColor;
        }
        // Both indicators get activeColor here whatever the current modes are;
        // updateShuffleIndicator and updateRepeatIndicator set mode-specific tints when they next
        // run.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Sets the track at itemIndex as the sound of the given RingtoneManager type. It checks in
     * order: external storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio if the type is a ringtone. The first failed check shows its own toast; passing
     * every check hands the item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams are refused with a toast that names the requested sound type
                    // via getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without a phone radio; only
                    // TYPE_RINGTONE needs hasTelephony to be true.
                    if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // Hand off to SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        // Device has no phone radio; a ringtone can't be used.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the total-time view up once and then reuses it; nothing happens if the layout lacks
     * it.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays the track at position. The index is recorded on the playlist, the playlist is handed
     * to the service, and a play intent with TRACK_INDEX is sent through startService, which keeps
     * the service running beyond the binding. If the service isn't bound yet, this method binds
     * it; otherwise it refreshes the UI at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is set in onCreate, so this method must not run before it; the item is
        // taken from the adapter rather than from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // Without a connected service, only the playlist's current index changes and nothing is
        // played.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Produces "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, and setAsSound is only reached with one of the three constants.
     */
    private String getSoundTypeName(int soundType) {
        int nameKey = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameKey = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameKey = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameKey = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(nameKey);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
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
     * Builds the track's context menu. The group id carries the action (6 track info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected reads back. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the track exists; otherwise the header falls
                // back to the generic context menu title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check setAsSound makes.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * statusText is updated even when the view can't be found, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks Audio629019_PlaylistManager to rebuild the playlist from the resource arrays. An empty
     * builder with this list's path, source, modes and id is first stored as the manager's current
     * playlist. The EXPAND intent then carries the array ids, file name and SAVE_AFTER_EXPANDING
     * true, and the refresh item is expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast collapses it.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.alneza.zik.Audio629019.PlaylistManager.action.EXPAND", null,
                context, Audio629019_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio629019/playlist_1074933_794668_629019";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio629019_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629019_track_files);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629019_track_titles);
        intent.putExtra(
                "com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629019_track_descriptions);
        intent.putExtra(
                "com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629019_track_types);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                "Audio629019_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshItem();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and has its playlist
     * swapped afterwards, and the saved scroll position is reapplied. A pending auto-play runs
     * only if the service is stopped, or paused on a different list, so ongoing playback of this
     * list isn't restarted; the request is cleared either way. Example: service paused on this
     * same list, autoPlayTrack 2, so nothing plays and autoPlayTrack becomes -1.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio629019);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean forTheSameList = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                forTheSameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !forTheSameList)) {
                    playTrack(autoPlayTrack); // Will refresh UI as needed
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean forTheSameList = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                forTheSameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !forTheSameList)) {
                    playTrack(0); // Will refresh UI as needed
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat modes; they are separate from
     * getPreferences, which holds this activity's scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        String tag = "com.alneza.zik.AudioActivity";
        return getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. Enum.valueOf throws if the stored text isn't a
     * RepeatMode name, and null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The stored mode wins. The playlist, the service and finally OFF are consulted only when
     * loading gave null, so the preference is the source of truth for the indicators and menus.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under "listIndex" in the activity's own preferences, or to row 0
     * if none is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (for example an empty list). It also
     * stores the playlist's player state name and current index when a playlist exists. It runs in
     * onPause and before a manual refresh.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION){
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Put the refresh menu item into its in-progress state, or remember to do so once the
     * options menu has been created.
     */
    private void expandRefreshItem() {
        // Called before the options menu exists, it only sets refreshPending, and
        // onCreateOptionsMenu expands the item once it has found it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu item, so a finished or failed expand is not
     * expanded again when the menu is built later.
     */
    private void collapseRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * The playlist is handed over through Audio629019_PlaylistManager.setCurrentPlaylist before
     * the SAVE intent is sent, so it is in place when the manager handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.alneza.zik.Audio629019.PlaylistManager.action.SAVE", null,
                this, Audio629019_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                "Audio629019_playlist.json");
        Audio629019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carry the service's current track over to the given playlist and hand that playlist
     * to the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's current track. A different
        // playlist object that matches by isSamePlaylist has its current track looked up in
        // newPlaylist. A service playing an unrelated list is left untouched. A service with no
        // playlist simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign playlist before calling, so an equal service playlist means the
                // service already holds this object and no index has to be carried over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is still the
                    // service's current item. Otherwise the current item is searched in
                    // newPlaylist, first by indexOf and then by its uri. Example: the service
                    // index is 3 but its current item now sits at 5 in the new list, so 5 becomes
                    // current.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePosition = newPlaylist.indexOf(currentItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // A failed lookup (-1) or out-of-range index leaves newPlaylist's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The new playlist takes over the service's playback state so both sides agree on
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the controls in line with the service. When the service plays this list: the seek bar
     * is enabled and sized to the duration, the title is filled if missing, the times are set, the
     * progress loop starts when playing, and a seek listener is installed. Otherwise everything is
     * reset to zero and the no_track title, blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Update the title in case the now-playing broadcast was sent
                    // before our BroadcastReceiver was registered
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * User dragged progress bar position.
                     * @param seekBar seek bar dragged
                     * @param progress new seek position
                     * @param fromUser boolean indicating whether change was from user action
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls from the
                        // progress loop and broadcasts, so those never send a seek back to the
                        // service.
                        if (fromUser && audioService != null) {
                            // User dragged the progress bar
                            if (isPlayingThisPlaylist()) {
                                // The seek is sent only while the service still plays this list;
                                // the time text follows the drag either way.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only when both the blinker and the time view exist; the view is forced visible because
     * the blinker may stop on a hidden tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title string is used for the toolbar in onCreate.
        return getString(R.string.Audio629019_activity_title);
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
     * Gets the array of parent class names, used when navigating up.
     *
     * @return an array of parent class names (as String values)
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities for up-navigation come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Is the parent activity reachable?
     *
     * @return boolean true if the activity to return to is accessible
     */
    @Override
    protected boolean isParentReachable() {
        // The shared static parentChecker decides whether the parent can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Completes a storage permission request from requestSoundPermission. Codes 1 to 3 call
     * setAsSound with the stored track index and the matching sound type, but only when the first
     * result is a grant. An empty result array, as for an interrupted request, does nothing. The
     * pending state is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case (1): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case (2): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case (3): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning from the write-settings screen, the grant is read from canWriteSettings, not from
     * resultCode. If it is granted and a request is still pending, the flow goes on to the storage
     * permission step; otherwise the pending request is dropped. Other request codes go only to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSoundPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators, dispatching on the
     * clicked view's id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts at the playlist's
                    // current index, or at 0 without a playlist, even if the service was playing
                    // another list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.alneza.zik.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is also the type used when onStart binds the service.
                    intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous is sent to the service. Otherwise
                // only the local playlist's index moves back and the rows are redrawn; nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this list; otherwise
                // the local index moves forward with a MANUAL reason and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the persisted mode, and
                // shows a toast for the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    }

    /**
     * Carries out a track context action. The group id selects the action and the item id is the
     * track's playlist position. Groups 1 to 3 start the permission flow for setting a sound,
     * group 4 shares and group 6 shows track info. Groups 11 to 19 handle download, cache and
     * playback actions, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the item is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the chosen item is stored as pendingItem and the progress dialog is shown;
        // onPrepareDialog then starts the fetch that fills dialog 2.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            // When settings are already writable, only the storage permission step remains;
            // otherwise the write-settings dialog comes first and onActivityResult resumes the
            // flow with the same code and position.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Share text comes from buildListeningText; if it is empty, the accent
                            // colour's label fills the listening_to string instead.
                            String stream = buildListeningText(selected);
                            String message = (stream.length() == 0)? getString(R.string.listening_to,
                                    ColorUtils.getLabel(this, accentColor)) : stream;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 11:
                // Download and then play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Download-then-play applies only to downloadable tracks that are not live
                    // streams; other tracks are ignored without a message.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator.next().
                        // PendingIntents with the same request code and equal intents would be
                        // shared, so this keeps one download from reusing another's play intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // This intent plays the track once the download's pending intent fires. It
                        // carries the track index, player type, playlist id, the manager's action
                        // prefix, the title when one exists, and a pending intent that reloads the
                        // playlist JSON, so the service can find the list again.
                        Intent playIntent = new Intent("com.alneza.zik.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629019_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.alneza.zik.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio629019_PlaylistManager.createLoadIntent(this,
                                "Audio629019_playlist.json");
                        // The load intent gets its own fresh request code, so it is not shared
                        // with the play pending intent or with an earlier download's.
                        playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a connected cache service the download starts directly.
                            // Otherwise a DOWNLOAD intent asks AudioCacheService to download with
                            // AUTOPLAY set and the same pending intent.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Plain download: the same two routes as above, with AUTOPLAY false and no
                        // play intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; without one the action does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Both groups simply play the selected track.
            case 15:
                playTrack(itemId);
                trackEvent = true;
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    // Pause acts only when the service plays this list and the selected row is its
                    // current track; the start position is reset and auto-resume turned off first.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    // Stop has the same guard and preparation as pause.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    // Rewind on the service's current track seeks to 0 and resets the cached
                    // progress. For any other track only the cached progress is reset, which needs
                    // the cache service. The rows are redrawn only if something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Deletes the cached file directly when the cache service is connected, or
                        // through a DELETE intent to AudioCacheService otherwise.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.alneza.zik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.alneza.zik.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFromCache(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Analytics names are computed only for the actions that start playback.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first, so the views found below must already be in the layout it set
        // up.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629019_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id given in their own
            // layout.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Transport buttons and mode indicators all route their clicks to onClick.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        boolean showingInfo = false;
        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            // showingInfo is true when the info dialog was showing or a fetch was still pending; a
            // true value makes the playlist load below use a maximum age of 0.
            showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service reconnects and
            // refreshPlaybackUi can update it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation doesn't
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading (for example a load started by an earlier instance),
        // no second load is started. Expandability is recomputed only on a fresh start, and the
        // refresh item is expanded if an expand is under way.
        boolean loading = Audio629019_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629019_track_types, R.array.Audio629019_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal start accepts a saved playlist up to 86400000 ms (24 hours) old;
                // restoring an info dialog or a pending fetch passes 0 instead.
                long maxAge = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // persisted modes and this class's name as id, then shown straight away.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio629019/playlist_1074933_794668_629019";
                Playlist.PlaylistBuilder loaded = expander.fromResources(this, R.array.Audio629019_track_files,
                        R.array.Audio629019_track_titles, R.array.Audio629019_track_descriptions,
                        R.array.Audio629019_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629019_track_types, R.array.Audio629019_track_files);
            }
            if (Audio629019_PlaylistManager.isExpanding(this)) {
                expandRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);
        // The display rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                alertDialogBuilder.setView(trackInfoView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closing the dialog clears showingTrackInfo, so a later recreation
                        // doesn't show it again.
                        showingTrackInfo = false;
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertDialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears its state only
                        // when a task is running; removeDialog discards the dialog so the next
                        // showDialog(3) builds it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareOnActionBar the share item is always shown on the action bar with the share
        // icon; otherwise it is removed.
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is true; an expand that was requested
        // earlier is applied now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                expandRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and false along with the menu.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDestroy()
    {
        // The running fetch is cancelled so its callback finds no task, and the service reference
        // is dropped before the superclass tears the activity down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is loaded again after the superclass handles the delayed load.
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);
    }

    /**
     * Respond to options menu selections.
     *
     * @param item user-selected menu item
     * @return boolean indicating whether we handled the item selected, or whether bubbling
     * up should be allowed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                AudioItem audioItem;
                String stream = "";
                String message = "";
                // Share prefers the service's now-playing text, placed into listening_to unless it
                // is the no_track placeholder, with the uri appended for remote items. Without a
                // service track it falls back to the playlist's current item, and finally to the
                // accent colour's label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        stream = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (stream.length() > 0) {
                            stream += " ";
                        }
                        stream += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    stream = buildListeningText(audioItem);
                }
                message = (stream.length()==0)? getString(R.string.listening_to,
                        ColorUtils.getLabel(this, accentColor)) : stream;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // The shuffle items leave handled false, so the superclass also receives them
                // after the mode is set.
                setShuffleMode(shuffleMode, null); // Sets playlist.shuffleMode
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null); // Sets playlist.shuffleMode
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only once a playlist exists; otherwise they go to the
                // superclass.
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null); // Sets audioService.repeatMode;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null); // Sets audioService.repeatMode;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null); // Sets audioService.repeatMode;
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Stop counts as handled even when the service isn't connected.
                handled = true;
                break;
        }
        return (handled)? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and player state are saved on every pause, so they survive when the
        // activity is stopped or destroyed.
        saveScrollPosition();
        retaining = false;
    }

    /**
     * Fills dialog 2 with the stored track info each time it is shown, or starts the fetch for
     * pendingItem when dialog 3 is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist section: the heading, divider and text are shown together when there is
                // text and all hidden with GONE otherwise; the album, year, stream stats and
                // description sections below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The restored scroll offset matters only when the description is shown,
                        // since the description can make the content taller than the dialog.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Getting track info
                // If we're showing the info-getting dialog, then pendingItem refers to the item
                // we're getting information for
                final AudioItem item = pendingItem;
                // A missing item posts the error runnable instead of leaving the progress dialog
                // up with nothing to fetch.
                if (item == null) {
                    // No item to display info about
                    if (handler != null) {
                        handler.post(new Audio629019_TrackInfoErrorRunnable(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // The item is an internet radio stream. Fetch its status.
                    if (differsFromLastHtml(item.uri)) {
                        // Live streams have their status fetched by StreamStatusTask with the
                        // stream uri, and Audio629019_StreamInfoCallback receives the result. A
                        // stream that matches lastBadHtml skips the fetch and shows empty stream
                        // info straight away.
                        pendingItem = item;
                        StreamStatusTask.LoadCallback callback = new Audio629019_StreamInfoCallback(this, item);
                        StreamStatusTask task = new StreamStatusTask(callback);
                        pendingTask = task;
                        String[] arg = new String[1];
                        arg[0] = item.uri;
                        task.execute(arg);
                    } else {
                        // The status of this stream was already found unusable
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else { // Asset or other file
                    // Files go through Audio629019_TrackInfoCallback: asset files are opened from
                    // the APK assets for AssetInfoTask, and anything else is read by
                    // StreamInfoTask from its uri.
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio629019_TrackInfoCallback(this, item);
                    String filename = item.uri;
                    if (item.isAsset())
                    {
                        // It's an asset file. Get and show metadata on it.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        // The asset path is the playlist folder plus "/" plus the file name, or
                        // the file name alone when there is no folder; e.g. folder "music" and
                        // file "a.mp3" give "music/a.mp3".
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            folder = folder + "/";
                        } else {
                            folder = "";
                        }
                        String path = folder + filename;
                        try {
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            AssetFileDescriptor pendingFd = afd;
                            AssetFileDescriptor[] args = new AssetFileDescriptor[1];
                            args[0] = pendingFd;
                            task.execute(args);
                        } catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and a
                            // runnable is posted that shows empty info for the item, so the
                            // progress dialog doesn't stay up.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                final Runnable runnable = new Audio629019_EmptyTrackInfoRunnable(this, item);
                                handler.post(runnable);
                            }
                        }
                    } else {
                        // Not an asset: read the info from the file or URL
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        String[] arg = new String[1];
                        arg[0] = item.uri;
                        task.execute(arg);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sub;
        SubMenu submenu;
        sub = menu.findItem(R.id.shuffle_mode);
        if (sub != null) {
            submenu = sub.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            submenu = sub.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Instance state is already read in onCreate, so only the superclass's restore runs here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the ad is refreshed and the list is brought up to
        // date. An EXPANDED status triggers a new expand, and a SAVED status a load that accepts a
        // file up to 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio629019_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retaining before returning the superclass's retained object.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can restore the fetch and onPrepareDialog can
        // restart it after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its ScrollView exists;
        // otherwise the previous value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        // These flags restore the refresh item's state and the expandability decision without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        // Binds the service, registers the receivers and refreshes the UI; onStop undoes all of
        // this.
        Intent intent;
        super.onStart();
        // The player type preference is read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The bind starts the service with START if it isn't running (BIND_AUTO_CREATE).
        // onServiceConnected then reconciles the playlists.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            intent = new Intent(
                    "com.alneza.zik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors go
            // to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.alneza.zik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alneza.zik.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService go to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver==null) {
            // Load, save, expand and error broadcasts from the playlist manager go to
            // PlaylistManagerReceiver, which replaces the playlist.
            IntentFilter intentFilter = new IntentFilter(
                    "com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alneza.zik.Audio629019.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the service connects, so it first shows the reset state; onServiceConnected
        // refreshes again once audioService is set.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio629019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up in the current layout.
        titleView = null;
        seekBar = null;
        // The refresh item is collapsed and refreshPending cleared, since no expand broadcast can
        // arrive while the receivers are unregistered.
        collapseRefreshItem();
    }

    private int swatchColor;

    /**
     * A title colour of -1 means no swatch: the controls' background is left unchanged. The action
     * text colour is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int actionTextColor) {
        if (titleTextColor != -1) {
            swatchColor = titleTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(actionTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does nothing.
    }

    @Override
    protected void setContentView()
    {
        // Sets the audio_main layout that the view lookups in this class expect.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for broadcasts from the {@link AudioService}: state, position,
     * now-playing text, track and error changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to AudioService broadcasts only while the service plays this activity's playlist,
         * so another list's playback never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore these broadcasts if the service isn't playing this activity's playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.alneza.zik.extra.STATE");
                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or isn't a PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped: progress and time are reset, pause is swapped for play,
                        // blinking stops, and a real title is blanked while the no_track
                        // placeholder is kept.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the service's title so the user
                    // sees the track is starting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which sets duration and title
                        // and restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn for every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need the seek bar to be cached already; otherwise they are
                // skipped until the next refresh.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.alneza.zik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. While the service is
                // stopped and a real title is shown, the new text is replaced by an empty title.
                if (name == null || name.length() == 0) {
                    name = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        name = "";
                    }
                }
                setTrackTitle(name);
            }
            else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.alneza.zik.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from Audio629019_PlaylistManager: playlist loaded, not loaded,
     * saved, expanded, and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Takes the playlist produced by Audio629019_PlaylistManager and makes it the screen's
         * playlist, keeping the persisted modes and the service's current track.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist servicePlaylist;
            String action = intent.getAction();
            if ("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same list as the old one, which means the service should
                // switch to the loaded copy.
                boolean serviceIsUsingOld = false;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    serviceIsUsingOld = (servicePlaylist==null || servicePlaylist.isSamePlaylist(playlist));
                }
                // The modes are read from preferences before the swap and copied onto the loaded
                // list, so modes stored in the file never override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio629019_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes, is saved again.
                    savePlaylist();
                    if (serviceIsUsingOld) {
                        // serviceIsUsingOld is only set while audioService is non-null, so the
                        // service is present here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays in the
                // background.
                expandPlaylist(); // Starts a service to generate the list in the background.
            } else if ("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, without saving here, because the expand was
                // requested with SAVE_AFTER_EXPANDING; the refresh item is collapsed at the end.
                boolean serviceIsUsingOld = false;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    serviceIsUsingOld = (servicePlaylist==null || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio629019_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceIsUsingOld) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshItem();
            } else if ("com.alneza.zik.Audio629019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.alneza.zik.Audio629019.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by collapsing the refresh item. Other
                // statuses, and errors without a status, are ignored; a status that isn't a
                // PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            collapseRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the AudioCacheService; currently takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives cache service broadcasts and does nothing with them.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for RINGTONE_SET and ERROR broadcasts from the SetRingtoneService;
     * currently takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handle ringtone_set and error broadcasts from a SetRingtone service.
         * @param context context
         * @param intent intent received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are recognised and ignored; the ringtone service's result isn't shown
            // on this screen.
            String action = intent.getAction();
            if ("com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.alneza.zik.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items in line with the files on disk and the
     * audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the main thread and loops over every track. Downloaded flags are brought in
         * line with the cached files; queued items are downloaded when auto-download is on; stale
         * playing or streaming states become STOPPED; and the service's current track gets
         * STREAMING, PLAYING or PAUSED. Without a service only the file check runs. It returns
         * whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean anyChanges = false;
            if (playlist != null && cacheService != null) {
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean downloadMissing = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, items are matched against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem audioItem = (isPlayingThisPlaylist?
                            audioService.getCurrentItem() : AudioItem.empty());
                    int n = playlist.size();
                    for (int i=0; i<n; i++) {
                        // Checked for each item so a cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            String url = id;
                            boolean isPlayingThisItem = item.matches(audioItem);
                            if (cacheService.isDownloaded(id)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Disabling caching makes fileExists false, so every item
                                    // marked as downloaded has its flag cleared.
                                    boolean fileExists = (allowCaching && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        cacheService.setDownloadFlag(url, false);
                                        anyChanges = true;
                                    }
                                }
                                else {
                                    // An item in state DOWNLOADED without the downloaded flag gets
                                    // the flag set if its file exists, and is reset to NONE if
                                    // not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (allowCaching && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (fileExists) {
                                            cacheService.setDownloadFlag(url, true);
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        anyChanges = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadMissing && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable tracks that aren't live streams are
                                    // fetched automatically.
                                    boolean isAsset = (!item.isDownloadable() || item.type.isLiveStream());
                                    if (!isAsset) {
                                        cacheService.downloadFile(url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming state left on an item that the
                                    // service is not currently playing from this list is changed
                                    // to STOPPED.
                                    if (!isPlayingThisPlaylist || !isPlayingThisItem) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            if (isPlayingThisPlaylist && isPlayingThisItem) {
                                CacheItem.CacheState state;
                                // The service's current track gets STREAMING or PLAYING while it
                                // plays and PAUSED while paused; a stopped service leaves its
                                // state as it is.
                                if (audioService.isPlaying()) {
                                    state = (audioService.isStreaming())?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setItemStatus(url, state);
                                    anyChanges = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags and file presence are
                    // reconciled; playback states are left untouched.
                    int n = playlist.size();
                    for (int i=0; i<n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            String url = id;
                            if (cacheService.isDownloaded(id)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (allowCaching && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        cacheService.setDownloadFlag(url, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (allowCaching && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        cacheService.setDownloadFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(anyChanges);
        }
        @Override
        protected void onPostExecute(final Object value)
        {
            Boolean anyChanges = (Boolean) value;
            // Rows are redrawn only when the sync changed something and wasn't cancelled, and only
            // if the list view still exists.
            if (!isCancelled() && anyChanges.booleanValue()
                    && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        /**
         * A cancelled sync does no further work; its result is discarded.
         */
        @Override
        protected void onCancelled()
        {
        }
    }
}
