/*
 * Runs one playlist screen. It gets the playlist, shows it in a RecyclerView, and sends play,
 * pause, stop, previous and next requests to AudioService as intents, while a bound reference to
 * the service is used to read its state. Updates come back as local broadcasts:
 * AudioServiceReceiver copies playback state, position and titles into the seek bar and labels,
 * and PlaylistManagerReceiver swaps in playlists that Audio629016_PlaylistManager has loaded or
 * expanded. Shuffle and repeat modes are kept in shared preferences and copied to both the local
 * playlist and the service's playlist. The context menu sets a track as a ringtone, notification
 * or alarm sound after permission checks, shares track labels and opens a track info dialog filled
 * by background tasks. The service is bound and the receivers are registered in onStart, and both
 * are undone in onStop.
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
 * Listens for clicks on the transport and mode buttons and for the adapter's item and context-menu
 * events, so PlaylistAdapter calls back into onItemClick and onCreateItemContextMenu with row
 * positions. Playback itself runs in AudioService; this class only sends it intents and reads its
 * state through the bound reference.
 */
public class Audio629016 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable queries it with the
     * current activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Non-static, so it can read and update the activity's views and fields directly. onStart
     * registers it with the local broadcast manager for the STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR actions, and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Make sure we're not doing all the work in onReceive() below if we're not playing this playlist
            if (!isPlayingThisPlaylist())
                return;

            // The STATE extra must hold the exact name of a PlaybackState constant, because
            // valueOf rejects any other string and would throw here.
            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.alneza.zik.extra.STATE");
                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Playing re-reads duration, position and title through updatePlaybackUi, which
                // also starts the one-second progress poll again. It stops any pause blinking so
                // the time label stays visible.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                // Paused keeps the current position on screen and blinks the time label instead.
                // The poll ends by itself, because progressRunnable only reposts while the service
                // reports that it is playing.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                    break;
                case Stopped:
                    // onStop nulls seekBar, so the view is looked up again here, and the
                    // assignment inside the condition caches it for later broadcasts.
                    if ((seekBar != null) || (seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    // Only clear it out if we have actually played something
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the service's now-playing text at once and already shows the
                // pause button. Progress and the time label start again at zero for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Every state change redraws all rows, so any per-track state the adapter shows
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when seekBar is already cached; unlike the Stopped
                // branch, this one does not look the view up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            }
            else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty title becomes the no_track text. A real title is blanked when
                // the service is stopped and a real title was shown before. For example, with
                // status "Song A" and state Stopped, an incoming title leaves the label empty.
                String trackTitle = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // Only clear it out if we have actually played something
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.alneza.zik.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot; a broadcast without a message leaves the current
                // title as it is.
                String errorMessage = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.alneza.zik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of the LOAD and EXPAND requests sent to Audio629016_PlaylistManager.
     * The new playlist does not travel in the intent; it is read from the manager's static
     * getCurrentPlaylist, which this activity also writes in expandPlaylist and savePlaylistFile.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alneza.zik.Audio629016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It is true when the service has no
                // playlist or holds the same playlist as the old local one, so the service moves
                // to the new object only when it was not on some other playlist.
                boolean updateServicePlaylist = (audioService != null) &&
                                                ((audioService.getPlaylist() == null) ||
                                                 audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the swap and stamped onto the loaded playlist,
                // so whatever modes the loaded data held are replaced by the user's settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current playlist and the UI unchanged.
                Playlist newPlaylist = Audio629016_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track index over to the new object and copies
                    // the service's player state onto it before refreshList redraws the rows.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist is written back to Audio629016_playlist.json
                    // through the manager.
                    savePlaylistFile();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the service may now share this playlist, so the controls are
                    // refreshed and the blink starts again when playback is paused on it.
                    updatePlaybackUi();
                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.alneza.zik.Audio629016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be used, the playlist is rebuilt from the resource
                // arrays instead; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.alneza.zik.Audio629016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, but without saving here, because
                // expandPlaylist already asks the manager to save after expanding, and without
                // restarting the blink.
                boolean updateServicePlaylist = (audioService != null) &&
                                                ((audioService.getPlaylist() == null) ||
                                                 audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio629016_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist is stopped even when getCurrentPlaylist
                // returns null.
                hideRefreshMenu();
            }
            else if ("com.alneza.zik.Audio629016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.alneza.zik.Audio629016.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the exact name of a PlaylistStatus constant. Only
                // ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's records for every track of the current playlist in line with the
     * files on disk and, when the service is bound, with what it is playing. It runs on a
     * background thread and reads the activity's playlist, cacheService and audioService fields
     * directly. doInBackground returns a Boolean telling whether any record was written, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio629016 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Becomes true as soon as any record is written or a state is rewritten for any track.
            boolean result = false;

            // Without a cache service there are no records to check, so the task returns false.
            if ((playlist != null) && (cacheService != null)) {
                // Both settings are read once per run, so a change made while the task runs takes
                // effect on the next run.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service is on another playlist, the service track is
                    // AudioItem.empty(), so no row of this playlist matches it below.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem serviceTrack = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // The loop checks isCancelled on every step, so a cancel from onStop ends it
                    // between tracks.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            boolean isServiceTrack = item.matches(serviceTrack);
                            // Only tracks the cache service reports as downloaded have their
                            // download flag and state reconciled.
                            if (cacheService.isDownloaded(streamUrl)) {
                                // First, check if the file is still there
                                CacheItem cacheItem = cacheService.getCacheItem(streamUrl);
                                // A set download flag is cleared when the file cannot be
                                // confirmed: caching is disabled, the file name is null or empty,
                                // or no file exists at that path. For example, with caching turned
                                // off in settings, every flagged track loses its flag on the next
                                // run.
                                if (cacheItem.downloaded) {
                                    // If not, remove the downloaded flag so that it can be downloaded again
                                    boolean missingFile = !(cachingEnabled &&
                                                              (cacheService != null) && (cacheItem.fileName != null) &&
                                                              (cacheItem.fileName.length() > 0) &&
                                                              new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (missingFile) {
                                        cacheService.setDownloadFlag(streamUrl, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean missingFile = !(cachingEnabled &&
                                                              (cacheService != null) && (cacheItem.fileName != null) &&
                                                              (cacheItem.fileName.length() > 0) &&
                                                              new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!missingFile) {
                                        cacheService.setDownloadFlag(streamUrl, true);
                                    }
                                    else {
                                        // If it's listed as downloaded, but there is no file, set it to not downloaded
                                        cacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                           (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // If we're either not playing the same playlist or this item is not the
                                    // one that is playing, then change it to "Stopped".
                                    if (!isSamePlaylist || !isServiceTrack) {
                                        cacheService.setItemStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // For the service's current track, the state is rewritten from the
                            // service on every run: STREAMING or PLAYING while playing, PAUSED
                            // while paused. A stopped service leaves the state as set above.
                            if (isSamePlaylist && isServiceTrack) {
                                if (audioService.isPlaying()) {
                                    cacheService.setItemStatus(streamUrl, audioService.isStreaming() ?
                                                                                            CacheItem.CacheState.STREAMING :
                                                                                            CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(streamUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only check which tracks are downloaded and which aren't
                    int count = playlist.size();
                    // Same file checks as the branch above, without the playing-state updates.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            if (cacheService.isDownloaded(streamUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(streamUrl);
                                if (cacheItem.downloaded) {
                                    boolean missingFile = !(cachingEnabled &&
                                                              (cacheService != null) && (cacheItem.fileName != null) &&
                                                              (cacheItem.fileName.length() > 0) &&
                                                              new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (missingFile) {
                                        cacheService.setDownloadFlag(streamUrl, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean missingFile = !(cachingEnabled &&
                                                              (cacheService != null) && (cacheItem.fileName != null) &&
                                                              (cacheItem.fileName.length() > 0) &&
                                                              new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!missingFile) {
                                        cacheService.setDownloadFlag(streamUrl, true);
                                    }
                                    else {
                                        // If it's listed as downloaded, but there is no file, set it to not downloaded
                                        cacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // Boxed to Boolean; onPostExecute casts it back.
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object okObj)
        {
            Boolean updateList = (Boolean)okObj;

            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && updateList) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Navigation
    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629016_activity_title);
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
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    // Attributes
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * -1 when nothing is pending; otherwise 1, 2 or 3 for ringtone, notification sound or alarm.
     * Together with pendingTrackIndex it survives the round trips through the write-settings
     * screen and the permission dialog, and both are reset to -1 when a request ends.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track that waits on a permission result, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast message
    private Toast toast = null;
    // Theme colors
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = -536870913;
    // Service
    private AudioService audioService;
    /**
     * True from onServiceConnected until unbinding in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the
     * connection is still pending; cleared in onStop.
     */
    private boolean serviceBindRequested = false;
    /**
     * Receives the AudioService once binding succeeds and reconciles this screen's playlist with
     * the service's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands over the service through serviceRef; the result is null-checked
            // before use below.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            // If the service holds no tracks, it takes this playlist. If it already holds the same
            // playlist, this screen adopts the service's object, so both sides share one current
            // index, order and state, and the adapter is pointed at it. A service playing a
            // different playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play requested by the launching intent runs once here and is then cleared,
                // whatever the service was doing. refreshList applies the same request only when
                // the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons are redrawn after any playlist swap made above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    // Cache service
    private AudioCacheService cacheService;
    private AudioCacheApi cacheHandle;
    private boolean cacheBound;
    /**
     * Holds the AudioCacheService while bound. cacheService is read by CacheSyncTask and by the
     * download, cancel, progress and delete menu actions, which fall back to intents when it is
     * null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Records from the shared audio_cache.dat are passed to mergeAndDelete before
            // setCacheKey switches the service to this activity's Audio629016_cache.dat.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCacheKey("Audio629016_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Broadcast manager
    private LocalBroadcastManager broadcastManager;
    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareMenuVisible = true;
    // Seek bar and time labels
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    // Blinking of the current time while paused
    private boolean blinkOn = false;
    /**
     * Created together with the activity, so it posts to the main thread; showTrackInfo and the
     * track info error paths use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The runnable starts with blinkOn false, so the first tick hides the current time and the
     * next one shows it again. resetBlink stops the timer and forces the label visible, so it is
     * not left hidden between ticks.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    // Cache sync task
    private CacheSyncTask cacheTask;
    // Seekbar progress runnable
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int offset = audioService.getCurrentPosition();
                if (offset != -1) {
                    seekBar.setProgress(offset);
                    setCurrentTimeText(TimeFormat.format(offset));
                }
                else {
                    seekBar.setProgress(offset);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    // Current playlist
    private Playlist playlist;
    // Playlist UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Header information.
    private boolean needRefreshAction;
    /**
     * A spinner request made before the options menu existed; onCreateOptionsMenu honours it once
     * refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Result of Playlist.isExpandable for the track arrays. When true, the playlist goes through
     * the manager's load, expand and save cycle instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    // Track information
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. These fields are saved and restored with the instance
     * state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and applied again
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for the progress dialog (id 3), with the task doing the
     * fetch below it. Both are cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI compared by isNewHtml. It is volatile, so a write from another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the view was missing. It is compared
     * against no_track to tell whether a real title was shown.
     */
    private String statusText;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; used once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when a configuration change retains the instance, and reset in onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Scrolls back to the index saved by saveListPosition in this activity's private preferences,
     * or to the top when none is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
        }
    }
    /**
     * Stores the first fully visible row; NO_POSITION, which comes back when no row is completely
     * visible, becomes 0. The player state name and current index are stored alongside when a
     * playlist exists. commit writes synchronously before returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * Named preferences file holding the shuffle and repeat modes. Unlike getPreferences, it is
     * not tied to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.alneza.zik.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    /**
     * Returns the stored mode, SEQUENTIAL when none is stored. valueOf throws if the stored string
     * is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }
    /**
     * Preferences win. The playlist, then the service, then SEQUENTIAL are consulted only when
     * loadShuffleMode returns null, which happens only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = ((playlist != null) ?
                                            playlist.shuffleMode :
                                            ((audioService != null) ?
                                                                audioService.getShuffleMode() :
                                                                Playlist.ShuffleMode.SEQUENTIAL));
        }
        return shuffleMode;
    }
    /**
     * Returns the stored repeat mode, OFF when none is stored; valueOf throws on a stored string
     * that is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }
    /**
     * Same order as getShuffleMode: preferences first, with the playlist, the service and OFF used
     * only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            repeatMode = ((playlist != null) ?
                                            playlist.repeatMode :
                                            ((audioService != null) ?
                                                                audioService.getRepeatMode() :
                                                                Playlist.RepeatMode.OFF));
        }
        return repeatMode;
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and applies any pending auto-play. Both onCreate and the playlist
     * receiver call it after replacing playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629016);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its rows, so the scroll target exists.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Unlike onServiceConnected, this only starts auto-play when the service is stopped
            // or is paused on another playlist. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Asks Audio629016_PlaylistManager to rebuild the playlist from the track resource arrays. A
     * playlist holding only path, source, modes and id is published through setCurrentPlaylist
     * before the service starts. The arrays' resource ids and the file name travel in the intent,
     * and the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alneza.zik.Audio629016.PlaylistManager.action.EXPAND",
                               null,
                               getApplicationContext(),
                               Audio629016_PlaylistManager.class);
        // Same path as the playlist built directly in onCreate, and the id below is the same class
        // name used there.
        final String id = "Audio629016/playlist_1074933_794668_629016";

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = id;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio629016_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629016_track_files);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629016_track_titles);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629016_track_descriptions);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629016_track_types);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629016_playlist.json");
        // Requests a save after expanding; the EXPANDED branch of the receiver does not save on
        // its own.
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshMenu();
    }
    /**
     * SHUFFLE only tints the current drawable with activeColor; the other modes reset the drawable
     * and tint it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (newShuffleMode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Applies the mode to the local playlist, shuffling it when switching on, and then to the
     * service's playlist. The service copy is shuffled only when there is no local playlist or
     * hasSameOrder reports a different order. The mode is saved through getPrefs so getShuffleMode
     * returns it afterwards. A null or empty message shows no toast, which is what the options
     * menu passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newMode;
                if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                    if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (newRepeatMode) {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * The service receives the mode through setRepeatMode, while the local playlist's field is set
     * directly. The mode is then saved for getRepeatMode, and a toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * -1 asks for the primary color of the toolbar_theme style; if that attribute resolves to no
     * theme, activeColor keeps its previous value. accentColor is derived from activeColor through
     * the same theme, or equals it when there is none. Play, pause, previous, next, the title and
     * both time labels take activeColor, while shuffle and repeat take accentColor.
     */
    private void applyThemeColor(int newActiveColor)
    {
        if (newActiveColor == -1) {
            // Pull the actual primary color from the current style
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newActiveColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = newActiveColor;
            }
        }
        else {
            activeColor = newActiveColor;
        }
        accentColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }
    /**
     * Expands the refresh action to show progress, or records the request when the menu has not
     * been built yet.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Also drops a deferred request, so a later onCreateOptionsMenu does not start the spinner.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Rebuilds the playback controls from the service. When the service is on this playlist, the
     * seek bar is enabled and, if a track is loaded, set to its duration and position; the title
     * is filled in and the one-second poll starts. Otherwise the seek bar is disabled, both times
     * read 0:00 and the title shows no_track. Called from onStart, onServiceConnected, playTrack
     * and several broadcasts.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no real text is shown; playTrack nulls
                    // trackTitleView so a new track takes this branch.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int offset = audioService.getCurrentPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTimeText(TimeFormat.format(offset));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    offset = audioService.getDuration();
                    if (offset != -1) {
                        setTotalTimeText(TimeFormat.format(offset));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call, and it reacts only to the user's
                // drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // b is true only for changes made by the user, so the setProgress calls
                        // from broadcasts and from the poll never seek. A drag while the service
                        // plays another playlist moves only the time label.
                        if (b) {
                            if ((audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(i);
                                }
                                setCurrentTimeText(TimeFormat.format(i));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar){}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar){}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Looks the view up once and caches it; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Same lazy lookup and caching as setCurrentTimeText, for the total-time label.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Acts only once currentTimeView has been cached by setCurrentTimeText.
     */
    private void resetBlink()
    {
        if ((blinkRunnable != null) && (currentTimeView != null)) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Moves the local current index. Then, when both the adapter row and the service exist, gives
     * the service this playlist and sends its play action with the index; the same index serves as
     * playlist position and adapter position. Without a service, the index change stays local and
     * nothing plays. If the service is not bound, binding is requested with the same intent;
     * otherwise the controls refresh at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);

                startService(intent);
                // Forces updatePlaybackUi to rewrite the title for the new track.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * True only when both sides exist and isSamePlaylist matches them; many UI paths use it to
     * ignore a service busy with another playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * playlist differs from the local one but is the same playlist as newPlaylist, the index is
     * kept when that slot still holds the service's current item; otherwise the item is searched
     * in newPlaylist, first as an item and then by URI. For example, if slot 4 no longer matches
     * and the item is found at 7, newPlaylist's index becomes 7. A service on an unrelated
     * playlist returns early and keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the audio service's current track in the new playlist
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    if ((newCurrentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                // Not found by item, try by URI.
                                newCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newCurrentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The service's playback state is copied so the new object reports the same state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply takes newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Cached title view; nulled in onStop and playTrack so the next call looks it up and rewrites
     * the title.
     */
    private TextView trackTitleView;
    /**
     * statusText is recorded first, so other code sees the latest title even before the view
     * exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Playing counts only when the service is on this playlist; otherwise play is shown and pause
     * is hidden. Exactly one of the two buttons is visible after the call, when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) { playButton.setVisibility(View.GONE); }
            else
            { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) { pauseButton.setVisibility(View.VISIBLE); }
            else
            { pauseButton.setVisibility(View.GONE); }
        }
    }
    /**
     * Asks the manager to load Audio629016_playlist.json, passing maxAge in milliseconds.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
     * follows.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.alneza.zik.Audio629016.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio629016_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629016_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The intent carries only the file name, so the playlist to save is published through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.alneza.zik.Audio629016.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio629016_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629016_playlist.json");
        Audio629016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        int id;

        if (view == null) {
            return;
        }
        id = view.getId();

        if (id == R.id.play) {
            // Play hands this playlist to the service first, so it plays from this list even if it
            // was on another, starting at the local current index, or at 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.alneza.zik.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist, the service moves. Otherwise only the local
            // current index moves and the list is redrawn, and nothing plays. With no playlist at
            // all, an error toast appears.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same three cases as previous, using the service's next action or advancing the local
            // playlist with the MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the button turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else  {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // with a toast naming the new mode.
            switch (getRepeatMode()) {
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
     * Receives an item and optional ShoutcastInfo and posts the dialog work to the main thread. It
     * removes the progress dialog (id 3), fills the track info fields and shows the info dialog
     * (id 2). Without stream info, the title is the item title; with it, a non-empty song title is
     * appended after two line separators, and five status lines are built for online status,
     * current, peak and maximum listeners, and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The pending fetch state is cleared at once, before the posted work runs.
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastInfo;
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    }
                    else {
                        final String separator = System.getProperty("line.separator");

                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                                                         (item.title + separator + separator + info.getSongTitle()) : item.title;

                        shoutcastInfo = getString((info.status != 0) ?
                                                           R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                           getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                           getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                           getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                           getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info), and its item id carries the track position, which onContextItemSelected reads
     * back. The ringtone entry appears only on devices with telephony, and an invalid position
     * adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position. An item id of -1 or
     * an unknown group goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent = null;

        int groupId = menuItem.getGroupId();
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (groupId) {
        // Sound entries need the write-settings permission first. Without it, the request is
        // deferred through the settings screen and continues in onActivityResult.
        case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
        case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            // Shares the buildTrackLabel text as plain text; a missing item or playlist shows an
            // error toast instead.
            case 4: {
                if (shareMenuEnabled) {
                    int errorMessageId = 0;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String listeningTo = buildTrackLabel(item);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (errorMessageId != 0) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch.
            case 6: { // Track Info
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
            // Builds a pending play intent for AudioService carrying the position, playlist id,
            // manager prefix, title and a pending intent that reloads Audio629016_playlist.json,
            // then asks the cache service to download the file and run that intent.
            // IdGenerator.next gives each PendingIntent its own request code, so one does not
            // replace another. Without a bound cache service, the same request goes out as a
            // DOWNLOAD intent with autoplay on.
            case 11: { // Download & Play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        PendingIntent playPendingIntent;
                        int requestCodePlay = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.alneza.zik.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX", Audio629016_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.alneza.zik.extra.TITLE", title);
                        }
                        Intent intentLoad = Audio629016_PlaylistManager.loadIntent(this, "Audio629016_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                                                         IdGenerator.next(),
                                                                         intentLoad,
                                                                         0);
                        playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        playPendingIntent = PendingIntent.getService(this,
                                                                 requestCodePlay,
                                                                 playIntent,
                                                                 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                // Cache service is not bound, so send an intent to have it downloaded
                                // and played afterwards.
                                intent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                                intent.putExtra("com.alneza.zik.extra.FROM_URI", item.uri);
                                intent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                intent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloadable, non-live items are downloaded through the bound service or, when
            // unbound, through a DOWNLOAD intent with autoplay off.
            case 12: { // Download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        }
                        else {
                            // Cache service is not bound, so send an intent to have it downloaded.
                            intent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                            intent.putExtra("com.alneza.zik.extra.FROM_URI", item.uri);
                            intent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound service; there is no intent route for it.
            case 13: { // Cancel
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14: // Play Now
            case 15: {
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and Stop act only on the service's current track of this playlist, and reset
            // startPosition and auto-resume first.
            case 16: { // Pause
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // Stop
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Saved progress for the track is reset to 0, and the current track of this playlist
            // is also sought back to the start. The list redraws when anything changed.
            case 18: { // Clear Progress
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrackAndAvailable = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    boolean needNotifyDataSetChanged = false;
                    if (isCurrentTrackAndAvailable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        needNotifyDataSetChanged = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                            needNotifyDataSetChanged = true;
                        }
                    }
                    if (needNotifyDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached file through the bound service or, when unbound, through a DELETE
            // intent.
            case 19: { // Delete from Cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(item.uri);
                        }
                        else {
                            intent = new Intent("com.alneza.zik.AudioCache.action.DELETE",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                            intent.putExtra("com.alneza.zik.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * True for a non-null string that differs from lastBadHtml. Callers pass item URIs, so a live
     * stream whose URI equals lastBadHtml skips the network fetch in onPrepareDialog.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    // Menu-related
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes; an unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleOptionsMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptionsMenuItem != null) {
            SubMenu shuffleMenu = shuffleOptionsMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatOptionsMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatOptionsMenuItem != null) {
            SubMenu repeatMenu = repeatOptionsMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedItemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                default:
                case OFF:
                    checkedItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedItemId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem checkedItem = repeatMenu.findItem((checkedItemId));
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the toolbar and overflow actions; anything not marked handled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        int id = menuItem.getItemId();
        switch (id) {
        // Prefers the service's now-playing text, skipping the no_track string, and appends the
        // URI of a remote current item after a space. Without a service track, the local current
        // track's label is used. If both give no text, the fallback passes ColorUtils.getLabel for
        // defaultColor into the listening_to string.
        case R.id.share: {
            String listeningTo = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item = audioService.getCurrentItem();
                if ((item != null) && item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                listeningTo = buildTrackLabel(playlist.getCurrentItem());
            }

            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

            startActivity(intent);

            handled = true;
            break;
        }
        // Saves the scroll position before expanding again, so restoreListPosition can return to
        // it once the new list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Sends the service's stop action; the item counts as handled even without a service.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        // Shuffle choices pass no message, so no toast is shown.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat choices apply only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports that there is no
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return isPhone;
    }
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Settings.System.canWrite exists from API level 23; earlier levels are treated as always
     * allowed.
     */
    private boolean canWriteSettings()
    {
        final int MARSHMALLOW = 23;
        boolean canWrite = (Build.VERSION.SDK_INT < MARSHMALLOW) ? true : Settings.System.canWrite(this);
        return canWrite;
    }
    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; Cancel or
     * dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(int whichSetting, final int trackIndex)
    {
        permissionRequestCode = whichSetting;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.alneza.zik"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, buttonClick).
                setNegativeButton(android.R.string.cancel, buttonClick).
                setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Records the pending request, then checks the storage permission. When it is missing, a
     * rationale dialog comes before the request if the system asks for one, and the request code
     * equals ringtoneType, matching the cases in onRequestPermissionsResult. When it is granted,
     * 1, 2 and 3 map to the ringtone, notification and alarm types, and the pending state is
     * cleared.
     */
    private void saveWithPermission(int ringtoneType, final int trackIndex)
    {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio629016.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio629016.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
            case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony when the type is ringtone. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type; each failure shows its own toast.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        String errorMessage = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else {
                errorMessage = getString(R.string.error_no_playlist);
            }
            if (errorMessage != null) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }
    /**
     * Only the three RingtoneManager types have labels; every caller passes one of them, and any
     * other value throws.
     */
    private String getTypeLabel(int type)
    {
        final int labelId = (type == RingtoneManager.TYPE_RINGTONE) ? R.string.ringtone :
                                                                (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound :
                                                                                                          (type ==
                                                                                                           RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : 0;
        if (labelId != 0) {
            return getString(labelId);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    /**
     * Only MEDIA_MOUNTED counts as available; read-only and every other state return false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }
    /**
     * Request codes 1 to 3 come from saveWithPermission and map to the three sound types; a grant
     * is judged by the first result only. The pending state is cleared on every path, including
     * the superclass case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        int result;
        switch (requestCode) {
        case 1: {
            result = RingtoneManager.TYPE_RINGTONE;
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingTrackIndex, result);
            }
            break;
        }
        case 2: {
            result = RingtoneManager.TYPE_NOTIFICATION;
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingTrackIndex, result);
            }
            break;
        }
        case 3: {
            result = RingtoneManager.TYPE_ALARM;
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingTrackIndex, result);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses with empty
     * parts skipped, then the URI for remote items. For example, title Song, artist A and year
     * 1999 give "Song (A, 1999)". Without a title, the URI alone is used. The result is always
     * wrapped in the listening_to string, with an empty argument for a null item.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // "Listening to" track info
        String trackInfo = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                trackInfo = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }
        trackInfo = getString(R.string.listening_to, trackInfo);
        return trackInfo;
    }
    /**
     * Request code 50 comes back from the write-settings screen. The result code is not consulted;
     * the permission is checked directly, and if it is granted while a request is pending,
     * saveWithPermission continues that request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        saveWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Sets up the controls and the list, restores dialog and title state, and obtains the
     * playlist. An expandable playlist is loaded from its file and arrives later through
     * PlaylistManagerReceiver; any other playlist is built from the resource arrays at once. When
     * the manager is already loading or expanding, the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629016_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated view keep the id
        // from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // The list must exist before refreshList can run further down.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) { defaultColor = ColorUtils.getAccentColor(this); }

        boolean isGettingTrackInfo = false;
        // State written by onSaveInstanceState; the keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info fetch was in progress before recreation.
            isGettingTrackInfo = (pendingItem != null);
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity does not play
        // the track again.
        if ((intent != null) && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its file; otherwise the
        // playlist is built now from the four track resource arrays.
        if (!Audio629016_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629016_track_types, R.array.Audio629016_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the track info dialog is showing or a fetch was pending,
                // otherwise 86400000 ms, which is 24 hours.
                long maxAge = showingTrackInfo || isGettingTrackInfo ? 0L : 86400000L;
                loadPlaylistFile(maxAge);
            }
            else {
                final String id = "Audio629016/playlist_1074933_794668_629016";

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = id;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                                          R.array.Audio629016_track_files,
                                                          R.array.Audio629016_track_titles,
                                                          R.array.Audio629016_track_descriptions,
                                                          R.array.Audio629016_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // With the manager busy, the flags are recomputed only on a fresh start, since a
            // restored bundle already holds them; the spinner shows while it is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio629016_track_types, R.array.Audio629016_track_files);
            }
            if (Audio629016_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor resolve the active color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * For expandable playlists, a restart expands again when the manager's status is EXPANDED and
     * reloads the file with a 24-hour max age when it is SAVED; any other status changes nothing.
     */
    @Override
    protected  void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629016_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }
    /**
     * Binds to AudioService once, registers the three receivers that are not yet registered, and
     * refreshes the controls; onStop undoes the binding and the registrations.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.alneza.zik.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);
            service.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter stateChangedFilter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.alneza.zik.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateChangedFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.alneza.zik.Audio629016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.alneza.zik.Audio629016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.alneza.zik.Audio629016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.alneza.zik.Audio629016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.alneza.zik.Audio629016.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }
    /**
     * The list position and player state are saved on every pause, so restoreListPosition can
     * return there.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service and unregisters every receiver. Cached views are nulled so
     * they are looked up again after the next onStart, and the spinner is hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio629016_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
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
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }
    /**
     * Cancels any track info fetch, drops the service reference and stops the blink timer before
     * the superclass runs.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkRunnable.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * The keys mirror those read in onCreate. The dialog's scroll offset is taken from the live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo however it is closed; dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the fetch.
     */
    @Override
    protected  Dialog onCreateDialog(int dialogId)
    {
        final Dialog result;
        switch (dialogId) {
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int i) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        }
        case 3: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling acts only while a fetch task exists; it also removes the dialog,
                    // so the next showDialog(3) builds a fresh one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            result = dialog;
            break;
        }
        default: result = super.onCreateDialog(dialogId); break;
        }
        return result;
    }
    /**
     * Fills dialog 2 from the trackInfo fields and starts the fetch for dialog 3, since this runs
     * every time a dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        // Each section's heading, divider and text show only when its value is non-empty; an empty
        // title shows track_has_no_title instead.
        case 2: {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && (trackInfoTitle.length() > 0)) ?
                                                                                             trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied again only when there is a
                        // description, and it is posted so it runs after layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        // Live streams fetch their status with StreamStatusTask, assets go through AssetInfoTask
        // with an opened AssetFileDescriptor, and other items use StreamInfoTask; each task
        // reports to a callback built for this activity and item. With no pending item, an error
        // runnable is posted instead.
        case 3: {
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the fetch and shows the
                    // dialog with empty stream info.
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;
                        StreamStatusTask.LoadCallback callback = new Audio629016_StreamInfoCallback(this, item);
                        StreamStatusTask task = new StreamStatusTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio629016_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        AssetFileDescriptor fd = null;

                        try {
                            String fullname = item.uri;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // for example, folder music and file a.mp3 give music/a.mp3.
                            String fileUri = playlist != null ? playlist.folder : null;
                            if ((fileUri != null) && !("".equals(fileUri))) {
                                fullname = fileUri + '/' + fullname;
                            }
                            fd = getAssets().openFd(fullname);
                            assetTask.execute(fd);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio629016_EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else {
                if (mainHandler != null) {
                    mainHandler.post(new Audio629016_TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
        default: break;
        }
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged; themeColor goes to
     * applyThemeColor, where -1 means resolving it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(themeColor);
    }
}
