/*
 * Shows one playlist of audio tracks in a RecyclerView with playback controls, and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is built
 * from string-array resources or, when expandable, loaded, expanded and saved by
 * Audio629014_PlaylistManager, whose results come back as local broadcasts; AudioServiceReceiver
 * mirrors service state into the seek bar, time labels and title. Shuffle and repeat choices
 * persist in shared preferences and are pushed into the service's playlist copy too. Binding and
 * receiver registration happen in onStart and are undone in onStop. Row context menus lead to
 * ringtone setting, track-info dialogs or cache downloads.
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
 * Acts as the click listener for each playback control button and, through the PlaylistAdapter
 * built in updateAdapter, as the listener for row taps and row context menus, so all user input on
 * the screen funnels into onClick, onItemClick and onCreateItemContextMenu.
 */
public class Audio629014 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    private static boolean enabled = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player's live state, returning whether any record changed so onPostExecute can
     * redraw the list. The activity field must be assigned before execute, because doInBackground
     * dereferences it without a null check; onStop cancels the running instance.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Back-reference to the owning activity, read for its playlist, cacheService, audioService
         * and recyclerView; it has to be set by whoever creates the task before the task runs.
         */
        Audio629014 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Starts false and is raised by every branch that rewrites a cache record, so a pass
            // that finds nothing to fix skips the adapter refresh.
            boolean changed = false;

            // Synchronize the state of the playlist items with the cache
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching turned off, fileExists stays false in every check below, so each
                // item marked downloaded has its download flag cleared even if its file is still
                // on disk.
                boolean keep = CacheSettings.isCacheEnabled();
                // Gates only the QUEUED case: when auto-download is off, queued items are left
                // queued instead of being started here.
                boolean download = CacheSettings.isAutoDownloadEnabled();

                // With a bound service the pass also syncs PLAYING, STREAMING and PAUSED states
                // for the current track; without one it only reconciles download flags against the
                // files.
                if (activity.audioService != null) {
                    // Compares by playlist identity rather than object, so a service holding a
                    // different copy of the same playlist still counts as playing it.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty placeholder item stands in, so
                    // every item here is matched against that placeholder instead of a track from
                    // a foreign playlist.
                    AudioItem playerItem =
                            (playlistIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The cancellation check on each iteration lets cancel(true) from onStop end
                    // the pass after the current item instead of finishing the whole playlist.
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayerItem = item.matches(playerItem);
                            // Only items the cache service reports as downloaded are reconciled;
                            // other items skip straight to the current-track state sync below.
                            if (activity.cacheService.isDownloaded(url)) {
                                // Cleanup any individual files that are no longer in the cache
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Item flagged as downloaded: the flag survives only if caching is
                                // on, the record names a file and that file exists under the cache
                                // service's path; otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // A null or empty file name leaves fileExists false, so a
                                    // downloaded record without a file name is treated as missing.
                                    if (keep && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    // Clearing the flag marks a change so the row loses its
                                    // downloaded indicator after the pass.
                                    if (!fileExists) {
                                        activity.cacheService.setDownloadFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keep && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Start queued downloads, or reset playing/streaming items
                                // that are not the current track
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when auto-download is on, and only
                                // for items that can be downloaded and are not live streams, since
                                // a live stream has no end to download.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !isPlayerItem))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the states of the playing item if necessary
                            if (playlistIsPlaying && isPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused: the record is left as is and
                                    // changed is not raised for this item.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No bound service: only the download-flag reconciliation runs, since there is
                    // no player state to mirror.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                // Cleanup any individual files that are no longer in the cache
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keep && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    // The file still exists, so the record is correct and this
                                    // item causes no change.
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keep && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Any other state needs no reconciliation and must not raise
                                    // the changed flag.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task still must not touch the list, because onStop may already have
            // released views.
            if (isCancelled())
                return;
            if (changed) {
                // notifyDataSetChanged rebinds every row because the pass does not record which
                // items changed.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    
    /**
     * Background color of the playback bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when it is not -1.
     */
    private int toolbarColor;
    /**
     * Initial value 0xffffffff equals -1 as a Java int, so onCreate's -1 check replaces it with
     * the theme accent color; it also feeds the label used when a share message would be empty.
     */
    int fallbackColor = 0xffffffff;
    /**
     * Last text put in the title view; setTitleText keeps it even when the view is missing, and it
     * is saved and restored across recreation.
     */
    private String statusText;
    
    /**
     * Set when the audio connection binds and cleared in onDestroy; most control paths check it
     * for null and do nothing without it.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio629014.PlaylistManagerReceiver playlistReceiver;
    private Audio629014.AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Running cache synchronization pass, cancelled and cleared in onStop.
     */
    private Audio629014.CacheSyncTask cacheTask;
    /**
     * Track whose info is being fetched; a non-null value marks a fetch in progress, is saved as a
     * parcelable and makes onCreate treat the state as restoring track info.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view, captured on save and reapplied when
     * the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog; onPrepareDialog hides any of these sections whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Info task behind the progress dialog; cancelled from the dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Compared against a live stream's URI before fetching its status page; a match skips the
     * fetch and shows empty stream info instead.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next adapter update or service connection to start track 0; onCreate sets it false
     * and each consumer clears it after use.
     */
    private boolean playFirstOnLoad;
    /**
     * Set when the activity hands over a retained instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Spinner request made before the refresh menu item existed; onCreateOptionsMenu honours it
     * once the menu is built.
     */
    private boolean startProgressWhenReady;
    
    /**
     * Keeps the refresh menu item only for expandable playlists, since only they can be
     * re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; cleared by its OK button or cancel and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheApi cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action code waiting on a permission grant (1 ringtone, 2 notification, 3 alarm); -1 means
     * none pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with the pending action, so the request can be finished after a
     * permission screen or dialog returns; -1 means none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so rapid mode toggles replace the message instead of
     * stacking toasts.
     */
    private Toast toast = null;

    /**
     * Tint for active controls until applyThemeColors derives one from the theme or swatch.
     */
    private int accentTint = 0xdfffffff;
    /**
     * Tint for shuffle and repeat indicators when the mode is off, derived from accentTint by
     * applyThemeColors.
     */
    private int inactiveTint = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * Guards onStart against binding twice while a bind is already in flight; cleared with
     * serviceBound on unbind.
     */
    private boolean serviceStarted = false;

    /**
     * These flags decide which entries the row context menu offers and are checked again when an
     * entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;

    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Visibility to apply on the next blink tick; toggled after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it from
     * background callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once by a service connection or adapter update.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by every instance, so its reachability checks are not repeated per activity.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    
    
    /**
     * Receives the AudioService through its binder, then reconciles playlists and starts any
     * requested playback; binding is started in onStart and playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, which gives direct method
            // access in addition to the start intents used for playback commands.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;
            // Refresh the UI state
            refreshPlaybackUi();

            // Blink the time text while paused
            if (audioService != null) {
                // A paused track on this playlist resumes the blinking time display the user would
                // have seen before the activity was recreated.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Adopt the service's copy of the playlist if it is the same playlist,
            // otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                // Three cases: a service with no tracks receives our playlist; a service holding
                // the same playlist is the source of truth, so we adopt its copy with its current
                // index; a different playlist is left playing untouched.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    // Adopting the service's object means later index and mode changes made here
                    // are seen by the service without another setPlaylist.
                    playlist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // Let the adapter pick up the new playlist data, but don't
                    // call "updateAdapter" because that would clobber the user's position
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A track named by the launch intent wins over playFirstOnLoad; both are cleared
                // so the start happens only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Update the UI to reflect the playlist settings
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @SuppressWarnings("unused")
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            cacheService.setCacheKey("audio_cache.dat");
            cacheService.mergeAndDelete("Audio629014_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache session tied to the lost service is dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible to signal a paused
     * track; stopBlinking stops it and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service, then reposts itself one second later
     * only while the service reports playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00 instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    
    /**
     * Negative indexes from the adapter are ignored; otherwise the tapped row is played through
     * playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) { return; }

        playTrack(index);

        // Signal the fact that a track was selected
        String event = getEventName();
        String description = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the group id names the action and the item id
     * carries the row index, so onContextItemSelected can recover both from the chosen MenuItem.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes or a missing playlist leave the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        // Set the menu title name
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track Info (group 6) is offered only when the row has an item to describe.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both permission from the flags and a device with phone service.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission; on
     * return the pending ringtone-type action is retried if the permission is now held, else the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // A grant with no pending action does nothing, which covers returning after
                    // the pending values were already cleared.
                    if (pendingRequestCode == -1 || pendingTrackIndex == -1)
                        break;
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Other request codes reach the base class unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id; each playback command is sent as a start
     * intent to the service's class so the service keeps running independently of the binding.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play first hands our playlist to the service, so the service plays from this
                    // list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // "Play" the currently selected song
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Resumes at the playlist's current index, or track 0 when there is no
                    // playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    // Signal the fact that a track was selected
                    String event = getEventName();
                    String description = getActivityTitleForAnalytics();
                }

                break;
            } // End: case R.id.play

            case R.id.pause: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            } // End: case R.id.pause

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            } // End: case R.id.stop

            case R.id.prev: {
                // While the service plays this playlist it moves the track itself; otherwise only
                // the local selection moves and the list is redrawn to highlight it, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    // refresh the adapter to select the new item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            } // End: case R.id.prev

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // refresh the adapter to select the new item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            } // End: case R.id.next

            case R.id.indicator_shuffle: {
                // Toggles between sequential and shuffle, with a toast announcing the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            } // End: case R.id.indicator_shuffle

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF on each tap.
                switch (repeatMode) {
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
                }
                break;
            } // End: case R.id.indicator_repeat

        } // End: switch (view.getId())
    }

    /**
     * Handles row context-menu choices: the item id is the row index set when the menu was built,
     * and the group id picks the action; handled groups return true, others go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // An item id of -1 carries no row index, so it is left to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 double as request codes: the write-settings check comes first, then
            // setAudioWithPermission maps the code to a RingtoneManager type.
            case 1: { // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: { // Notification Sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: { // Alarm Sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Shares a text/plain message describing the chosen row; without a playlist or item a
            // toast explains the failure and nothing is sent.
            case 4: { // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlaying = formatNowPlaying(selectedItem);
                            // An empty description falls back to the listening-to message built
                            // from the fallback color's label.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, fallbackColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Records the item and opens the progress dialog; its preparation in onPrepareDialog
            // starts the background info fetch.
            case 6: { // Track Info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download then play: wraps an AudioService PLAY intent for this row in a
            // PendingIntent that the cache service fires once the download finishes.
            case 11: { // Download and play
                // Only remote items that are not live streams can be cached
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Generate a request ID for a future intent
                        int requestId = IdGenerator.next();
                        // Create an intent that will start the playlist once the item is downloaded
                        Intent newItem =
                                new Intent("com.alneza.zik.audio.action.PLAY", null, this, AudioService.class);
                        newItem.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
                        newItem.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                        // Send the identifier of the playlist to re-load if necessary
                        if (playlist != null) {
                            // The playlist id, manager prefix and a load PendingIntent let the
                            // service rebuild the playlist if it no longer holds it when the
                            // download completes.
                            newItem.putExtra("com.alneza.zik.extra.PLAYLIST_ID", playlist.id);
                        }
                        newItem.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629014_PlaylistManager.getPrefix());
                        String title = selectedItem.title;
                        if (title != null && !title.isEmpty()) {
                            newItem.putExtra("com.alneza.zik.extra.TITLE", title);
                        }
                        // Give the AudioService a pending intent it can use to reload the playlist
                        Intent loadRequest =
                                Audio629014_PlaylistManager.createLoadIntent(this,
                                        "Audio629014_playlist.json");
                        // A second generated request code keeps the load PendingIntent distinct
                        // from the auto-play one.
                        PendingIntent loadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadRequest, 0);
                        newItem.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId,
                                newItem, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the URI and the auto-play
                            // intent, which works without a binding.
                            if (cacheService != null) {
                                String from = selectedItem.uri;
                                cacheService.download(from, false, true, autoPlayIntent);
                            } else {
                                // The cacheService is not available,
                                // so start it via the "download" intent and ask it to autoplay later.
                                Intent downloadIntent = new Intent(
                                        "com.alneza.zik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String from = selectedItem.uri;
                                downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI", from);
                                downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }

                            // Signal the fact that a track was selected
                            String event = getEventName();
                            String description = getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means nothing could be scheduled, so the user
                            // is told the audio service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // Download
                // Only remote items that are not live streams can be cached
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Plain download uses the same bound-or-intent split as download-and-play,
                        // with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            // The cacheService is not available,
                            // so start it via the "download" intent.
                            Intent downloadIntent = new Intent(
                                    "com.alneza.zik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alneza.zik.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: { // Cancel download
                // Cancelling requires a bound cache service; without one the choice is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String from = selectedItem.uri;
                        cacheService.cancelDownload(from);
                    }
                }
                break;
            }

            case 14:
            case 15: { // Play track
                playTrack(position);

                // Signal the fact that a track was selected
                String event = getEventName();
                String description = getActivityTitleForAnalytics();

                break;
            }

            case 16: { // Pause the current track
                if (audioService != null && playlist != null) {
                    // Pause acts only when the row is the current track of the playlist the
                    // service is playing; any other row leaves playback alone.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                        break;
                    }
                }
                break;
            }

            case 17: { // Stop the current track
                if (audioService != null && playlist != null) {
                    // Stop uses the same current-track guard as pause.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                        break;
                    }
                }
                break;
            }

            // Resetting the current playing track seeks the service to 0 and clears its saved
            // progress; for any other row only the saved progress in the cache is cleared, and
            // that requires a bound cache service.
            case 18: { // Reset position
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }

                    // The list is redrawn only when a progress value was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                break;
            }

            case 19: { // Delete download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts the service to do it.
                        if (cacheService != null) {
                            String trackUrl = selectedItem.uri;
                            cacheService.deleteFromCache(trackUrl);
                        } else {
                            // The cacheService is not available,
                            // so start it via the "delete" intent.
                            Intent deleteIntent = new Intent(
                                    "com.alneza.zik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.alneza.zik.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);

        } // End switch (item.getGroupId())

        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and spinner state, and then either
     * obtains the playlist straight away or waits for the playlist manager's broadcast; the view
     * setup must precede the playlist step because updateAdapter needs the RecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629014_activity_title);

        // Inflate the playback controls immediately at runtime
        ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            audioControls.setInflatedId(View.NO_ID);
            View inflated = audioControls.inflate();
            if (inflated == null) {
                // Just hide the container view if the controls cannot be inflated for some reason
                audioControls.setVisibility(View.GONE);
            }
        }

        // Hook up listeners to the playback controls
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout is required to contain the recycler; later code reads recyclerView without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // With the initial 0xffffffff, which equals -1, this always takes the accent color on
        // first creation.
        if (fallbackColor == -1) {
            fallbackColor = ColorUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info dialog contents and spinner flags saved by onSaveInstanceState;
        // a non-null in-flight item also counts as restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If a track was specified in an intent, get it.
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is idle, an expandable playlist is loaded by the manager and arrives
        // later via broadcast, while a plain one is built from resources now and shown at once.
        if (!Audio629014_PlaylistManager.isLoadingOrExpanding(Audio629014.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629014_track_types, R.array.Audio629014_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, a day; while the track-info dialog is shown or
                // being restored it becomes 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path and id are used by expandPlaylist, so both construction routes
                // produce playlists that isSamePlaylist treats as one.
                builder.path = "Audio629014/playlist_1074933_794668_629014";
                builder = builder.fromResources(this,
                        R.array.Audio629014_track_files,
                        R.array.Audio629014_track_titles,
                        R.array.Audio629014_track_descriptions,
                        R.array.Audio629014_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // The manager is busy, so the playlist will arrive by broadcast; on a fresh launch the
            // flags are computed here, and an ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                boolean isPlaylistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629014_track_types, R.array.Audio629014_track_files);
                needRefreshAction = isPlaylistExpandable;
                playlistExpandable = isPlaylistExpandable;
            }
            if (Audio629014_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Initialize the rotation we'll use to detect screen rotations.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the default control colors.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress dialog shown during an info fetch; dialog 2 is the
     * track-info view filled in by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog, so it is
                // built fresh next time; with no task running the cancel does nothing extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list menu, keeps or removes Share and Refresh according to the flags, and then
     * lets the base class add its items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        // Refresh exists only when needRefreshAction is set; a spinner start requested earlier is
        // applied now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        final boolean shownIfActionBarHasRoom = false;
        return super.onCreateOptionsMenu(inflater, menu, shownIfActionBarHasRoom);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
    }

    /**
     * Cancels the info fetch and drops references before the base teardown; the service binding
     * itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Options menu commands; unhandled ids, and shuffle or repeat choices that break out of the
     * switch, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                // Save the position we're at, so we can restore it
                saveListPosition();
                expandPlaylist();

                // Signal this action
                String event = getEventName();
                String activity = getActivityTitleForAnalytics();

                return true;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                // With no playlist the repeat choice is ignored and handed to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    break;
                }

                return true;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    break;
                }

                return true;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    break;
                }

                return true;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            }

            // The share text prefers the service's now-playing text, skipping the no-track
            // placeholder, and appends the URL of a remote current item; without a track it
            // describes the playlist's current item.
            case R.id.share: {
                // Format a message describing the current song
                String trackName = null;
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // A single space separates the text and the URL only when text is already
                        // present.
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, fallbackColor));
                }
                // Send the message via the appropriate intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                String typeToSend = "text/plain";
                intent.setType(typeToSend);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground so a later adapter
     * update can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 fills in the track-info view; dialog 3 starts the background fetch whose result
     * later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never created.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView;
                View headingView;
                View ruleView;

                // Set the title of the dialog
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // Falls back to a no-title string when the title is null or empty.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                ruleView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown together only when its string is
                // non-empty, otherwise hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Set the current scroll offset in the scroll view
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling before layout would have no content to move over.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3: {
                if (trackInfoItem != null) {
                    AudioItem itemToUse = trackInfoItem;
                    // Live streams fetch a status page unless this URI matches lastBadHtml, in
                    // which case empty stream info is shown straight away.
                    if (itemToUse.type.isLiveStream()) {
                        // Only fetch the status page again if it differs from the last bad one
                        boolean needNewHtml = differsFromLastBadHtml(itemToUse.uri);
                        if (needNewHtml) {
                            trackInfoItem = itemToUse;
                            StreamStatusTask.LoadCallback callback =
                                    new Audio629014_StreamInfoCallback(this, itemToUse);
                            StreamStatusTask task = new StreamStatusTask(callback);
                            infoTask = task;
                            task.execute(itemToUse.uri);
                        } else {
                            ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                            showTrackInfo(itemToUse, shoutcastInfo);
                        }
                    } else {
                        trackInfoItem = itemToUse;
                        TrackInfoCallback callback =
                                new Audio629014_TrackInfoCallback(this, itemToUse);
                        // Asset tracks are read from the asset folder, prefixed with the
                        // playlist's folder when it has one, e.g. folder "music" and URI "a.mp3"
                        // open "music/a.mp3".
                        if (itemToUse.isAsset()) {
                            // Get info from the asset folder.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String from = itemToUse.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    from = folder + "/" + from;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(from);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Cancel cleanly
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio629014_EmptyTrackInfoRunnable(this, itemToUse));
                                }
                                return;
                            }
                        } else {
                            // Get info from the stream.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(itemToUse.uri);
                        }
                    }
                } else {
                    // With no item to describe, an error runnable is posted for the user.
                    if (handler != null) {
                        handler.post(new Audio629014_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu is
     * shown; any mode other than ALL_TRACKS or ONE_TRACK checks the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the checked state of the "Shuffle" submenu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem statefulItem = shuffleMenu.findItem(shuffleItemId);
                if (statefulItem != null) {
                    statefulItem.setChecked(true);
                }
            }
        }

        // Update the checked state of the "Repeat" submenu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem statefulItem = repeatMenu.findItem(repeatItemId);
                if (statefulItem != null) {
                    statefulItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage permission requests made by setAudioWithPermission; a grant
     * continues with the matching ringtone type, and an empty result array means the request was
     * cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // if request is cancelled, grantResults array is empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome, so a later result cannot replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, re-syncs with the manager's saved status: an expanded list is
     * expanded again, a saved one is reloaded with a one-day maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629014_PlaylistManager.readStatus(Audio629014.this);
            if (status == PlaylistStatus.EXPANDED) {
                // Start the Playlist Manager Service, with a request to expand the playlist.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Start the Playlist Manager Service, just to load it.
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the in-flight info item, the spinner and playlist flags
     * and the title text, read back by onCreate under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise the previous value is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers the three local receivers; onStop undoes all of it, so each
     * start pairs with one stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with BIND_AUTO_CREATE creates the service if needed; serviceStarted
        // stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // Bind the service
            Intent bindIntent =
                    new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver to handle messages from the Audio Service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alneza.zik.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register a broadcast receiver to handle messages from the Set Ringtone Service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register a broadcast receiver to handle playlist broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.alneza.zik.Audio629014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alneza.zik.Audio629014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alneza.zik.Audio629014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alneza.zik.Audio629014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alneza.zik.Audio629014.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update audio player's UI elements
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds, unregisters receivers and drops view references that refreshPlaybackUi and
     * the setters fetch again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio629014_PlaylistManager.isSavingOrExpanding(Audio629014.this)) {
                savePlaylist();
            }
        }

        // Cancel any outstanding cache synchronization operation
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // serviceStarted is reset with the binding so the next onStart can bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Deregister the broadcast receiver that receives updates from the Audio Service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Deregister the broadcast receiver that receives updates from the Set Ringtone Service
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Deregister the broadcast receiver that receives updates from the Playlist Manager Service
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release various view references
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A bgColor of -1 means no swatch color, leaving the bar's background unchanged; the accent is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }


    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * activity's playlist, so another playlist's events never alter this screen.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.alneza.zik.extra.STATE");
                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new track's title and a pause button and resets the time
                    // to 0:00 before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            // Show the track's title
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time label; playing or
                    // preparing again stops the blink.
                    case Paused:
                        // Start the blinking indicator
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                } // End switch (playbackState)

                // refresh the adapter to update which item is selected
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the stream's title
                String statusText = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    setTitleText(getString(R.string.no_track));
                } else {
                    // While stopped, a new text is blanked unless the title already shows the
                    // no-track text.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (Audio629014.this.statusText != null &&
                                !Audio629014.this.statusText.equals(getString(R.string.no_track)))
                        {
                            statusText = "";
                        }
                    }
                    setTitleText(statusText);
                }
            } else if (!"com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.alneza.zik.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alneza.zik.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // End: class SetRingtoneReceiver extends BroadcastReceiver

    
    /**
     * Handles playlist manager broadcasts: loaded and expanded playlists replace the local one
     * while keeping the saved shuffle and repeat modes, a missing saved playlist triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alneza.zik.Audio629014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; a service with no playlist also counts as playing it.
                boolean playlistIsPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio629014_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // before the adapter and indicators are refreshed from it.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved back through the manager straight away.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        // Reload the playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update audio player's UI elements
                    refreshPlaybackUi();

                    // If playing and paused, start the blink state
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.alneza.zik.Audio629014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist found; expand it from the resources
                expandPlaylist();
            } else if ("com.alneza.zik.Audio629014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio629014_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        // Reload the playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expansion even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.alneza.zik.Audio629014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alneza.zik.Audio629014.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status is acted on; valueOf throws for a status string
                // that is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
                    switch (newStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();

                            break;
                        }
                    }
                }
            }
        }
    } // End: class PlaylistManagerReceiver extends BroadcastReceiver

    
    // If the service holds the same playlist, carry its current track and state over
    // to the new playlist, then hand the new playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist it is left untouched; otherwise the service's
        // current track is located in the new list, e.g. track B at index 4 in the old list moves
        // to index 5 when the new list inserts an item first, and the index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // checkState is called right before equals, so the comparison runs
                // against freshly prepared state.
                Playlist.checkState();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only when it is valid and still points at the
                    // service's current item; otherwise the item is looked up in the new list by
                    // identity and then by URI.
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        // Look up the index in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            // Fall back to the current track's URL
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's playback state is copied so the new list shows it as playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached without a service playlist too, so a service with no list simply receives
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Chooses the active and inactive tints and applies them to the controls; -1 means derive the
     * accent from the toolbar theme's primary color, which keeps the previous tint if the
     * attribute is absent.
     */
    private void applyThemeColors(int accentColor) {
        // Figure out the accent and subdued accent colors
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                accentTint = accentColor;
            }
        } else {
            accentTint = accentColor;
        }
        // The inactive tint starts equal to the accent and is dimmed from it only when a toolbar
        // theme exists.
        inactiveTint = accentTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentTint);
        }

        // Update the accent-colored items
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; their update methods switch to the
        // accent when a mode is on.
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved JSON playlist; the manager decides whether a file older
     * than maxAgeMillis counts as current and answers with a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the Playlist Manager Service.
        Intent serviceIntent = new Intent(
                "com.alneza.zik.Audio629014.PlaylistManager.action.LOAD",
                null, Audio629014.this, Audio629014_PlaylistManager.class);
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                "Audio629014_playlist.json");
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Hands the manager a placeholder playlist carrying this activity's path, id and modes, then
     * asks it to expand the resource arrays into it and save the result; the answer comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Start the Playlist Manager Service.
        Intent serviceIntent = new Intent(
                "com.alneza.zik.Audio629014.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio629014_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio629014/playlist_1074933_794668_629014";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist tempPlaylist = builder.build();
        Audio629014_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629014_track_files);
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629014_track_titles);
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629014_track_descriptions);
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629014_track_types);
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                "Audio629014_playlist.json");
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        // Activate the toolbar refresh progress indicator
        startRefreshSpinner();
    }

    /**
     * Holds the shuffle and repeat preferences under a fixed file name, so the choice is not tied
     * to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alneza.zik.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // An unknown stored name makes valueOf throw; a missing key defaults to SEQUENTIAL.
            return Playlist.ShuffleMode.valueOf(modeName);
        } else {
            return null;
        }
    }

    /**
     * The stored preference wins; only without one is the mode taken from the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        } else {
            return null;
        }
    }

    /**
     * Same fallback order as the shuffle mode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Creates the adapter on first use and later only swaps its playlist, so scrolling state and
     * listeners survive reloads; afterwards it may start playback that was requested before the
     * playlist existed.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio629014);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll position is restored after the data change so the list returns to where
            // saveListPosition left it.
            restoreListPosition();

            // See if we should start playback with the updated playlist.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Start the requested playlist item
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The requested track starts only when the service is stopped or paused on
                    // another playlist, so an ongoing session of this playlist is not interrupted.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlistIsPlaying))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                    return;
                }

                if (!playFirstOnLoad)
                    return;

                // Start playback if necessary
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsPlaying))
                {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws.
     */
    private String getTypeLabel(int type) {
        int labelResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResourceId);
    }

    /**
     * Second permission gate for ringtone-type actions: storage write access is requested, with a
     * rationale dialog when the system asks for one, and once held the request code selects the
     * type: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setAudioWithPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Verify that we have the correct permissions
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code stored in pendingRequestCode is passed
                                        // on, so onRequestPermissionsResult can tell which type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio629014.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A request finished without asking for permission clears the pending values at once.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage, playlist, item, live-stream and phone-service conditions in that order, each
     * failure showing a specific toast, and then passes the item, its folder and the type to
     * SetRingtoneService.
     */
    private void startSetRingtone(int index, int type) {
        if (!isStorageMounted()) {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(Audio629014.this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(Audio629014.this,
                    getString(R.string.unable_to_set_live_stream, typeLabel),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds proceed without
        // it.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio629014.this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * True only when the service's playlist is the same playlist as ours by isSamePlaylist; many
     * UI updates are skipped otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets the mode on both the local and the service playlist and persists it; the service copy
     * is reshuffled only when its order differs from the local list, so sharing one object does
     * not shuffle it twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the service's copy of the playlist
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the preference is stored before the toast
                // appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential swaps in the shuffle icon with the inactive tint, while shuffle keeps the current
     * drawable and applies the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = accentTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and persists
     * the choice.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Off and all-tracks use the plain repeat icon and one-track the repeat-one icon; off ends
     * with the inactive tint, the other two with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the activity's own preference file rather than the shared one used for the modes, so
     * each activity keeps its own list position.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Get the position the list view should reset to
            int top = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the player
     * state and current track index.
     */
    private void saveListPosition() {
        // Save the position and playlist data so we can restore it
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) { first = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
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
     * Collapsing the action view stops the spinner, and clearing the flag drops any pending start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet the request is deferred to onCreateOptionsMenu through
     * startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Moves the local selection first, then starts the track through the service; without a
     * service or an item at that row only the selection changes.
     */
    private void playTrack(int position) {
        // Set the player's current item
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the selected item
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Audio629014.this, audioService.getClass());
            serviceIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropping the cached title view makes the next title update look it up again.
            titleView = null;

            // Bind the service if necessary
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update audio player's UI elements
                refreshPlaybackUi();
            }
        } // End: if (selectedItem != null && audioService != null)
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action and shows a dialog whose OK opens the system write-settings screen
     * for this package; its result returns to onActivityResult as request 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alneza.zik"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener handles both buttons and tells them apart by the which value, while a
     * cancel by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Called from info callbacks when a fetch ends; it clears the in-flight state and posts the
     * dialog work to the handler so the dialogs are changed on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // We're not doing this task anymore
        infoTask = null;
        trackInfoItem = null;

        // Show the results on the GUI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the "getting info" dialog
                    removeDialog(3);

                    // Format a collection of all currently-known information
                    String trackInfo = "", shoutcast = "";
                    // Stream details appear only for non-null info other than the empty
                    // placeholder, compared by reference; a non-zero status reads as online.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String extra = info.getSongTitle();
                        if (extra.length() > 0) {
                            trackInfo = item.title + lineBreak + lineBreak + extra;
                        } else {
                            trackInfo = item.title;
                        }
                        int format = (info.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        shoutcast =
                                getString(format) + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfo = item.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for results from this path.
                    trackInfoTitle = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show an alert dialog that tells the user the track info
                    showingTrackInfo = true;
                    // Raising showingTrackInfo before showDialog lets onPrepareDialog fill the
                    // fields instead of skipping them.
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                } // End: public void run()
            }); // End of: handler.post(new Runnable()...
        } // End of: if (handler != null)
    }

    /**
     * Builds the share text: title with artist, album and year in parentheses, then the URI for
     * remote items, e.g. "Song", artist "A", year "1999" gives "Song (A, 1999)"; with no title it
     * falls back to the URI, and the result goes into the listening-to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String displayText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                displayText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    displayText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, displayText);
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blinker and
     * leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist is placed in the manager before the SAVE intent is started, because the manager
     * saves its current playlist.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.alneza.zik.Audio629014.PlaylistManager.action.SAVE",
                null, Audio629014.this, Audio629014_PlaylistManager.class);
        serviceIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME",
                "Audio629014_playlist.json");
        Audio629014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Views are looked up lazily because onStop releases some references and the controls are
     * inflated from a ViewStub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a phone type of NONE
     * disables the ringtone option.
     */
    private boolean hasPhoneService() {
        // Get the TelephonyManager
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
 
        // Return true if device has a phone service
        return telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null URI never differs, so it never triggers a status-page fetch.
     */
    private boolean differsFromLastBadHtml(String html) {
        if (html != null) {
            return !html.equals(lastBadHtml);
        } else {
            return false;
        }
    }

    /**
     * Shows the pause button only when playing and the service plays this playlist; otherwise the
     * play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service when it plays this
     * playlist; otherwise everything is reset to a disabled, no-track state and the list is
     * redrawn.
     */
    private void refreshPlaybackUi() {
        // Restore the seek position
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // If a track is loaded, update the GUI
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is applied only when no title is shown yet or the title
                    // is the no-track placeholder, so an error message set earlier is not
                    // overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormat.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop only while playing; the loop stops
                    // itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for events on the seekbar
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist; programmatic progress
                        // updates are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                }); // End: new SeekBar.OnSeekBarChangeListener()...

                // Reflects the current playing state in the play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
