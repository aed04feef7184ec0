/*
 * Runs an audio playlist screen. It builds or loads the track list, shows it in a RecyclerView and
 * drives a bound AudioService for playback, with AudioCacheService handling downloads. Commands go
 * out as startService intents carrying track indexes. State comes back through local broadcasts,
 * which the inner receivers turn into updates to the seek bar, the play and pause buttons, the
 * title and the list rows. The screen and the service share a Playlist object, and isSamePlaylist
 * checks keep the controls from acting on a service that holds a different list. Shuffle and
 * repeat modes persist in shared preferences and take priority over the values stored in the list.
 * The lifecycle order matters: onCreate starts the load, onStart binds and registers receivers,
 * and onStop saves, unbinds and unregisters.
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
import android.graphics.PorterDuff;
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
 * One instance serves as the click listener for the control bar buttons and as the row click and
 * row context-menu callback of the PlaylistAdapter it creates in refreshAdapter. List positions
 * passed to those callbacks are used directly as indexes into playlist.
 */
public class Audio629005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * updates the UI between those two calls. Each broadcast is matched on its action string.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a service that holds a different list are dropped. Without this
            // check, the seek bar, buttons and title would mirror a list this screen does not
            // show.
            if (!Audio629005.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.alneza.zik.extra.STATE");
                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing. The sender
                // must always include a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing means a new track is about to play. The title comes from the
                    // service, the pause button shows, blinking stops and the position resets to
                    // 0:00 before any position broadcast arrives.
                    case Preparing:
                        if (Audio629005.this.audioService != null) {
                            Audio629005.this.setTrackTitle(Audio629005.this.audioService.getNowPlayingText());
                        }
                        Audio629005.this.updatePlayPauseButtons(true);
                        Audio629005.this.stopTitleBlink();
                        if (Audio629005.this.seekBar != null) {
                            Audio629005.this.seekBar.setProgress(0);
                        }
                        Audio629005.this.setTimeCurrent("0:00");
                        break;
                    case Playing:
                        Audio629005.this.updateSeekBar();
                        Audio629005.this.updatePlayPauseButtons(true);
                        Audio629005.this.stopTitleBlink();
                        break;
                    // While paused, the blinker toggles the current-time text on and off. It keeps
                    // running until a Preparing, Playing or Stopped state, or updateSeekBar, calls
                    // stopTitleBlink.
                    case Paused:
                        Audio629005.this.updatePlayPauseButtons(false);
                        if (Audio629005.this.titleBlinker != null) {
                            Audio629005.this.titleBlinker.start();
                            break;
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so the view is looked up again here before it is
                        // reset to 0.
                        if (Audio629005.this.seekBar == null) {
                            Audio629005.this.seekBar = (SeekBar) Audio629005.this.findViewById(R.id.seekbar);
                        }
                        if (Audio629005.this.seekBar != null) {
                            Audio629005.this.seekBar.setProgress(0);
                        }
                        Audio629005.this.setTimeCurrent("0:00");
                        Audio629005.this.updatePlayPauseButtons(false);
                        Audio629005.this.stopTitleBlink();
                        // The title is blanked only when it shows a real title. The no-track
                        // placeholder is left on screen so the empty state still reads as "no
                        // track".
                        if (Audio629005.this.statusText != null && !Audio629005.this.statusText.equals(Audio629005.this.getString(R.string.no_track))) {
                            Audio629005.this.setTrackTitle("");
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after every state
                // change. recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = Audio629005.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio629005.this.seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which updateSeekBar
                    // takes from getDuration. A missing extra counts as 0, the start of the track.
                    int position = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
                    Audio629005.this.seekBar.setProgress(position);
                    Audio629005.this.setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder. Non-empty text is replaced
                // by "" when the service is stopped and a real title is already shown. For
                // example, service Stopped, statusText "Song A" and incoming "Song B" result in an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio629005.this.getString(R.string.no_track);
                } else if (!(Audio629005.this.audioService == null || Audio629005.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio629005.this.statusText == null || Audio629005.this.statusText.equals(Audio629005.this.getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                Audio629005.this.setTrackTitle(nowPlayingText);
            } else if (!"com.alneza.zik.broadcast.TRACK_CHANGED".equals(action) && "com.alneza.zik.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio629005.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. The loaded list is not taken from the intent: it
     * is read from Audio629005_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedList;
            boolean syncService;
            String action = intent.getAction();
            if ("com.alneza.zik.Audio629005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is true when the service is bound and holds either no list or the
                // same list as the one shown. Pushing the loaded list then replaces only the
                // service's copy of this screen's list. The check runs before this.playlist is
                // replaced, so it compares against the old list.
                if (Audio629005.this.audioService == null || (Audio629005.this.audioService.getPlaylist() != null && !Audio629005.this.audioService.getPlaylist().isSamePlaylist(Audio629005.this.playlist))) {
                    syncService = false;
                } else {
                    syncService = true;
                }
                // The modes are read before the field is swapped, because getShuffleMode and
                // getRepeatMode fall back to this.playlist when preferences are unavailable. The
                // loaded list then takes these modes instead of the ones it was saved with.
                Playlist.RepeatMode loadRepeat = Audio629005.this.getRepeatMode();
                Playlist.ShuffleMode loadShuffle = Audio629005.this.getShuffleMode();
                loadedList = Audio629005_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audio629005.this.playlist = loadedList;
                    Audio629005.this.playlist.repeatMode = loadRepeat;
                    Audio629005.this.playlist.shuffleMode = loadShuffle;
                    // syncServicePlaylist gives the service the loaded list, keeping the service's
                    // current track and state. The later setPlaylist under syncService hands it
                    // over again and resets startPosition to 0.
                    Audio629005.this.syncServicePlaylist(Audio629005.this.playlist);
                    Audio629005.this.refreshAdapter();
                    Audio629005.this.updateShuffleIndicator(Audio629005.this.getShuffleMode());
                    Audio629005.this.updateRepeatIndicator(Audio629005.this.getRepeatMode());
                    // savePlaylist points the manager's static current playlist at this.playlist
                    // before it sends the SAVE intent. The file therefore holds the list with the
                    // modes applied above.
                    Audio629005.this.savePlaylist();
                    if (syncService) {
                        Audio629005.this.audioService.setPlaylist(Audio629005.this.playlist);
                        Audio629005.this.audioService.startPosition = 0;
                    }
                    Audio629005.this.updateSeekBar();
                    // updateSeekBar does not stop the blinker for a paused service holding this
                    // list. The blinker is restarted so the paused look survives the list swap.
                    if (Audio629005.this.audioService != null && Audio629005.this.isCurrentPlaylistPlaying() && Audio629005.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio629005.this.titleBlinker != null) {
                        Audio629005.this.titleBlinker.start();
                    }
                }
            } else if ("com.alneza.zik.Audio629005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The stored list could not be used, so expansion from the resource arrays starts.
                // expandPlaylist also starts the refresh animation.
                Audio629005.this.expandPlaylist();
            } else if ("com.alneza.zik.Audio629005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // animation stops even when no list came back.
                if (Audio629005.this.audioService == null || (Audio629005.this.audioService.getPlaylist() != null && !Audio629005.this.audioService.getPlaylist().isSamePlaylist(Audio629005.this.playlist))) {
                    syncService = false;
                } else {
                    syncService = true;
                }
                Playlist.RepeatMode loadRepeat2 = Audio629005.this.getRepeatMode();
                Playlist.ShuffleMode loadShuffle2 = Audio629005.this.getShuffleMode();
                loadedList = Audio629005_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audio629005.this.playlist = loadedList;
                    Audio629005.this.playlist.repeatMode = loadRepeat2;
                    Audio629005.this.playlist.shuffleMode = loadShuffle2;
                    Audio629005.this.syncServicePlaylist(Audio629005.this.playlist);
                    Audio629005.this.refreshAdapter();
                    Audio629005.this.updateShuffleIndicator(Audio629005.this.getShuffleMode());
                    Audio629005.this.updateRepeatIndicator(Audio629005.this.getRepeatMode());
                    if (syncService) {
                        Audio629005.this.audioService.setPlaylist(Audio629005.this.playlist);
                        Audio629005.this.audioService.startPosition = 0;
                    }
                }
                Audio629005.this.stopRefreshAnimation();
            } else if (!"com.alneza.zik.Audio629005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.alneza.zik.Audio629005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING acts: it
                    // collapses the refresh item so the animation does not run forever after a
                    // failed expansion.
                    switch (PlaylistStatus.valueOf(code)) {
                        case ERROR_EXPANDING:
                            Audio629005.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action) && "com.alneza.zik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cached-file states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground and onPostExecute dereference it without
         * a null check.
         */
        Audio629005 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when there is no list or no cache service. In that case onPostExecute
            // skips the redraw.
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean changed2 = false;
                    // matching tells whether the service holds this screen's list. When it does
                    // not, AudioItem.empty() stands in for the current item, so the real rows are
                    // compared against a placeholder.
                    boolean matching = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = matching ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // Checking isCancelled for each item lets the cancel(true) in onStop end a
                    // long loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean itemMatching = item.matches(current);
                            // Only items the cache reports as downloaded have their download flag
                            // or DOWNLOADED state checked against the file on disk.
                            if (this.activity.audioCacheService.isDownloaded(path)) {
                                boolean changed3 = changed2;
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                // A flagged download is kept only when caching is enabled, the
                                // cache item has a non-empty file name and that file exists. For
                                // example, with caching turned off and the file present, the flag
                                // is cleared and changed becomes true.
                                if (cacheItem.downloaded) {
                                    boolean keep = keepCachedFiles && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!keep) {
                                        this.activity.audioCacheService.setDownloadFlag(path, false);
                                        changed3 = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep2 = keepCachedFiles && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (keep2) {
                                        this.activity.audioCacheService.setDownloadFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed3 = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not a live stream starts downloading here. This does not set
                                // changed, so no redraw follows from it.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matching || !itemMatching)) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed3 = true;
                                }
                                changed2 = changed3;
                            }
                            // This block sits outside the isDownloaded check, so the service's
                            // current item gets STREAMING, PLAYING or PAUSED from the service
                            // state even when it was never downloaded. A stopped service leaves it
                            // unchanged here.
                            if (matching && itemMatching) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed2 = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed2 = true;
                                }
                            }
                        }
                    }
                    changed = changed2;
                } else {
                    // With no bound audio service, only the download flags are checked. Play
                    // states stay as they are because there is no player state to compare them
                    // with.
                    int count2 = this.activity.playlist.size();
                    for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                        AudioItem item2 = this.activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String path2 = item2.uri;
                            if (this.activity.audioCacheService.isDownloaded(path2)) {
                                CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(path2);
                                if (cacheItem2.downloaded) {
                                    boolean keep3 = keepCachedFiles && this.activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem2.fileName)).exists();
                                    if (!keep3) {
                                        this.activity.audioCacheService.setDownloadFlag(path2, false);
                                        changed = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep4 = keepCachedFiles && this.activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem2.fileName)).exists();
                                    if (keep4) {
                                        this.activity.audioCacheService.setDownloadFlag(path2, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path2, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object b) {
            // The cast is sound because the single return in doInBackground yields a Boolean. The
            // list is redrawn only for a task that finished uncancelled and changed something.
            if (!isCancelled() && ((Boolean) b).booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so many call
     * sites check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects. The context-menu download and delete actions
     * fall back to startService intents aimed at AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync cannot touch the list after the screen is
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate when the
     * activity is recreated.
     */
    private static final String SHOWING_TRACKINFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACKINFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String STARTPROGRESSWHENREADY_KEY = "StartProgressWhenActionReady";
    private static final String NEEDREFRESHACTIONKEY = "NeedRefreshAction";
    private static final String PLAYLISTISEXPANDABLEKEY = "PlaylistIsExpandable";
    private static final String STATUSTEXT_KEY = "StatusText";
    /**
     * Vertical scroll offset of the track-info dialog. It is reset to 0 for new info and reapplied
     * with a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. A non-null value restored in onCreate makes the list
     * load with max age 0 instead of one day.
     */
    AudioItem pendingItem;
    /**
     * Kept so that cancelling the progress dialog, or onDestroy, can cancel the running info task.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live-stream uri in isDifferentFromLastHtml. When the uri equals it,
     * onPrepareDialog skips the stream status fetch and shows the info with an empty
     * ShoutcastInfo.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that needs expansion. It decides whether
     * onStop saves the list, onRestart reloads it and the refresh menu item appears.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once both the service and the list are ready. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. Until then, startRefreshAnimation
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance so both share one current index and state.
     */
    private Playlist playlist;
    private AudioCacheApi pendingBinding;
    /**
     * The seek bar and the text views below are looked up lazily. onStop nulls seekBar and
     * trackTitleView, and playTrack nulls trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset. onCreate replaces it with the accent color, which the share fallback text
     * uses.
     */
    int themeColor = -1;
    /**
     * -1 means no request is waiting. Request codes 1, 2 and 3 map to the sound types 1, 2 and 4
     * that getTypeLabel names, and pendingTrackIndex holds the row for that request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors. applyThemeColors, called from onCreate and onToolbarSwatchReady, sets
     * both of them.
     */
    private int defaultColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart
     * from binding again while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private static final String EVENT_LABEL = "Audio";
    private boolean titleBlinkVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * runnables posted from task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private String statusText;
    private int toolbarColor;
    /**
     * Despite its name, each tick flips the current-time view between visible and invisible.
     * stopTitleBlink stops the timer and makes the view visible again, so it never stays hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio629005.this.timeCurrentView != null) {
                if (Audio629005.this.titleBlinkVisible) {
                    Audio629005.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio629005.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio629005.this.titleBlinkVisible = !Audio629005.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service
     * reports playing. The loop ends on its own after a pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio629005.this.audioService != null && Audio629005.this.seekBar != null) {
                int position = Audio629005.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio629005.this.seekBar.setProgress(position);
                    Audio629005.this.setTimeCurrent(TimeFormat.format(position));
                } else {
                    Audio629005.this.seekBar.setProgress(position);
                    Audio629005.this.setTimeCurrent("0:00");
                }
                if (Audio629005.this.audioService.isPlaying()) {
                    Audio629005.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * On connect, the screen either pushes its list to the service or adopts the service's list,
     * then performs any deferred autoplay and refreshes the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder obj) {
            Audio629005.this.audioService = (AudioService) ((ServiceBinder) obj).serviceRef.get();
            Audio629005.this.serviceBound = true;
            Audio629005.this.updateSeekBar();
            if (Audio629005.this.audioService != null && Audio629005.this.isCurrentPlaylistPlaying() && Audio629005.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio629005.this.titleBlinker != null) {
                Audio629005.this.titleBlinker.start();
            }
            if (Audio629005.this.playlist != null && Audio629005.this.audioService != null) {
                Playlist servicePlaylist = Audio629005.this.audioService.getPlaylist();
                // An empty or missing service list receives ours, starting from position 0 with
                // auto-resume off. When the lists match, the screen takes the service's instance
                // and hands it to the adapter so rows track the service's index. A different
                // non-empty list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio629005.this.audioService.setPlaylist(Audio629005.this.playlist);
                    Audio629005.this.audioService.startPosition = 0;
                    Audio629005.this.audioService.setAutoResume(false);
                } else if (Audio629005.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio629005.this.playlist = servicePlaylist;
                    Audio629005.this.audioService.startPosition = 0;
                    Audio629005.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio629005.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack, from the AutoPlayTrack intent extra, takes priority over
                // autoPlayPending. Each is consumed here once so a later reconnect does not
                // replay. Both wait until a list exists.
                if (Audio629005.this.autoPlayTrack >= 0) {
                    Audio629005.this.playTrack(Audio629005.this.autoPlayTrack);
                    Audio629005.this.autoPlayTrack = -1;
                    Audio629005.this.autoPlayPending = false;
                } else if (Audio629005.this.autoPlayPending) {
                    Audio629005.this.playTrack(0);
                    Audio629005.this.autoPlayPending = false;
                }
            }
            Audio629005.this.updateShuffleIndicator(Audio629005.this.getShuffleMode());
            Audio629005.this.updateRepeatIndicator(Audio629005.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio629005.this.serviceBound = false;
        }
    };
    /**
     * Connects the cache service used by CacheSyncTask and the download actions.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder obj) {
            Audio629005.this.audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceRef.get();
            Audio629005.this.cacheBound = true;
            // The cache key is set first. mergeAndDelete is then called with this screen's own
            // cache file name.
            Audio629005.this.audioCacheService.setCacheKey("audio_cache.dat");
            Audio629005.this.audioCacheService.mergeAndDelete("Audio629005_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio629005.this.cacheBound = false;
            Audio629005.this.pendingBinding = null;
        }
    };
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. A title "Song" with album "LP" and year "1999" but no
     * artist gives "Song (LP, 1999)". A remote item also gets " " plus its uri, and an item
     * without a title falls back to its uri. The text is always passed through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String suffix = title + " (";
                    if (hasAlbum) {
                        suffix = suffix + album;
                        if (hasArtist) {
                            suffix = suffix + ", " + artist;
                        }
                        if (hasYear) {
                            suffix = suffix + ", " + year;
                        }
                    } else if (hasArtist) {
                        suffix = suffix + artist;
                        if (hasYear) {
                            suffix = suffix + ", " + year;
                        }
                    } else if (hasYear) {
                        suffix = suffix + year;
                    }
                    title = suffix + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps the sound types 1, 2 and 4 to their labels for toast messages. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * True whenever the bound service holds the same list, whether it is playing, paused or
     * stopped. Many controls use it to choose between commanding the service and changing only the
     * local list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A null uri never counts as different. Any other uri differs unless it equals lastBadHtml,
     * including when lastBadHtml is null.
     */
    private boolean isDifferentFromLastHtml(String currHtml) {
        return currHtml != null && !currHtml.equals(this.lastBadHtml);
    }

    /**
     * Below API 23 no runtime check exists for writing system settings. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise any phone type other than
     * PHONE_TYPE_NONE (0) does. When this is false, the ringtone entry is hidden and type 1
     * requests are refused.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Compares with the MEDIA_MOUNTED state string.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index is
     * valid, that the item is not a live stream, and, for type 1 only, that the device has
     * telephony. It then sends the item, the list folder and the type to SetRingtoneService. Each
     * failed check shows a long toast.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument: -1 for
     * positive and -2 for negative. The cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there. Cancel, back or an
     * outside tap clear the pending values so a later result does not act on a stale row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio629005.this.pendingRequestCode = -1;
                        Audio629005.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.alneza.zik"));
                        Audio629005.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio629005.this.pendingRequestCode = -1;
                        Audio629005.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio629005.this.pendingRequestCode = -1;
                Audio629005.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks the storage write permission. If it is missing, the request either shows a rationale
     * first or goes straight out with requestCode, and onRequestPermissionsResult finishes it
     * using pendingTrackIndex. If it is already granted, codes 1, 2 and 3 run the ringtone service
     * at once with types 1, 2 and 4.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio629005.this.pendingRequestCode = -1;
                                Audio629005.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // Uses the stored pendingRequestCode because the listener runs
                                // later, after the method has returned.
                                ActivityCompat.requestPermissions(Audio629005.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio629005.this.pendingRequestCode);
                                return;
                            default:
                                Audio629005.this.pendingRequestCode = -1;
                                Audio629005.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio629005.this.pendingRequestCode = -1;
                        Audio629005.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // Returns without clearing the pending values, because the permission result callback
            // still needs the stored track index.
            return;
        }
        switch (requestCode) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One Toast instance is reused and its text replaced, so a quick series of mode changes does
     * not build up a queue of separate toasts. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local list, shuffling it for SHUFFLE, and then to the service's
     * list. The service list is reshuffled only when there is no local list or hasSameOrder
     * reports a different order. The mode is then committed synchronously under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored, and valueOf throws for an unknown stored
     * name. It returns null only when the preferences object is null, which is the only case where
     * the fallbacks in getShuffleMode apply.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Priority order: stored preference, then the local list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService == null ? Playlist.ShuffleMode.SEQUENTIAL : this.audioService.getShuffleMode();
    }

    /**
     * SEQUENTIAL is drawn in the dimmed tintColor and SHUFFLE in the full defaultColor, so color
     * alone shows the state. SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int tint;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.tintColor;
                    break;
                case SHUFFLE:
                    tint = this.defaultColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the local list and the indicator, then commits the mode under
     * REPEAT_MODE so getRepeatMode returns it afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same contract as getSavedShuffleMode, with a default of OFF and the key REPEAT_MODE.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService == null ? Playlist.RepeatMode.OFF : this.audioService.getRepeatMode();
    }

    /**
     * OFF uses the repeat icon in the dimmed color. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS back to the repeat icon, both in the full color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int tint;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.tintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.defaultColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.defaultColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file for the modes. It is separate from the activity-private
     * getPreferences(0) file that holds the list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alneza.zik.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gives the manager a list descriptor with the fixed path, the current modes and the class
     * name as id, then sends the resource array ids to expand. SAVE_AFTER_EXPANDING asks the
     * manager to save the result. The refresh animation runs until the receiver sees
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alneza.zik.Audio629005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629005_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio629005/playlist_1074933_794668_629005";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio629005_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629005_track_files);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629005_track_titles);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629005_track_descriptions);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629005_track_types);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629005_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Scrolls to the row stored by saveListState. With nothing stored, the index is 0 and the list
     * shows from the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The manager answers with broadcasts that PlaylistManagerReceiver handles. onCreate passes
     * one day, or 0 when a track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.alneza.zik.Audio629005.PlaylistManager.action.LOAD", null, this, Audio629005_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629005_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Stores the first fully visible row. When no row is fully visible the value is -1, which is
     * stored as 0. The list's player state and current index are stored with it, and everything is
     * committed in one go.
     */
    private void saveListState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (this.layoutManager != null) {
            int topPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }
            prefs = getPreferences(0);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager's static current playlist is pointed at this.playlist before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alneza.zik.Audio629005.PlaylistManager.action.SAVE", null, this, Audio629005_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629005_playlist.json");
        Audio629005_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the freshly loaded list to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist loadedList) {
        // Hands the freshly loaded list to the service while keeping the service's current track.
        // Callers assign the loaded list to this.playlist first, so the equals check compares the
        // service list with the loaded one.
        if (this.audioService != null && loadedList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // Fixes the current index when the service's index does not point at its
                    // actual current item. For example, the service list says 3 but the service
                    // plays item Y: Y is looked up in the loaded list, first as an item and then
                    // by uri, and if found at 5 the loaded list's index becomes 5. When there is
                    // no current item, the index becomes -1 and the list keeps its own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = loadedList.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedList.isValidIndex(trackIndex)) {
                        loadedList.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes the service's playback state before it replaces the
                // service's list.
                loadedList.playerState = this.audioService.getState();
            }
            // Reached when the service's list is the same object as this.playlist, is the same
            // playlist, or is missing. A different playlist returns earlier and is left untouched.
            this.audioService.setPlaylist(loadedList);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Runs when an info fetch finishes. It clears the pending task and item, then on the UI thread
     * closes progress dialog 3, fills the trackInfo fields and shows dialog 2. Artist, album and
     * year are reset to "", so onPrepareDialog hides those sections.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            final AudioItem audioItem = item;
            final ShoutcastInfo shoutcastInfo = info;
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio629005.this.removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    Audio629005.this.trackInfoTitle = audioItem.title;
                    Audio629005.this.trackInfoShoutcast = "";
                    Audio629005.this.trackInfoArtist = "";
                    Audio629005.this.trackInfoAlbum = "";
                    Audio629005.this.trackInfoYear = "";
                    // The check against ShoutcastInfo.empty() compares references, so only that
                    // exact shared instance counts as no info. A stream song title is appended to
                    // the item title after two line breaks.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Audio629005.this.trackInfoTitle = Audio629005.this.trackInfoTitle + newline + newline + shoutcastInfo.getSongTitle();
                        }
                        // status 0 gives the offline text and any other value gives the online
                        // text. The listener counts and bitrate follow, one per line.
                        Audio629005.this.trackInfoShoutcast = (Audio629005.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline + Audio629005.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline + Audio629005.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline + Audio629005.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline + Audio629005.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    Audio629005.this.trackInfoDescription = audioItem.description;
                    Audio629005.this.trackInfoScrollY = 0;
                    Audio629005.this.showingTrackInfo = true;
                    Audio629005.this.showDialog(2);
                    Audio629005.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Looks up the seek bar again on each call. When the service is missing or holds another list,
     * all controls reset to the no-track state. Otherwise the duration becomes the maximum, the
     * position and times are filled, polling starts after one second while playing, and the drag
     * listener is installed.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title is used only when no view is cached, nothing has been
                // recorded or the placeholder is showing. A title already set by a broadcast
                // stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = this.audioService.getDuration();
                setTimeTotal(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int seekpos, boolean fromUser) {
                    // Only drags by the user seek, and only when the service holds this list.
                    // Otherwise the time label still follows the thumb but playback is not moved.
                    if (fromUser && Audio629005.this.audioService != null) {
                        if (Audio629005.this.isCurrentPlaylistPlaying()) {
                            Audio629005.this.audioService.seekTo(seekpos);
                        }
                        Audio629005.this.setTimeCurrent(TimeFormat.format(seekpos));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the list into it, then restores the
     * scroll. A deferred autoplay runs only when the service is stopped, or is paused on another
     * list. For example, a service paused on this same list is left paused. autoPlayTrack is
     * consumed even when it is not played.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629005));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                boolean syncToService;
                if (this.autoPlayTrack >= 0) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        syncToService = true;
                    } else {
                        syncToService = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !syncToService)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        syncToService = true;
                    } else {
                        syncToService = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !syncToService)) {
                        playTrack(0);
                    }
                } else {
                    // No deferred autoplay, so autoPlayPending stays as it is.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The view is made visible after stopping, because the last blink tick may have left it
     * invisible.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the list index, reads the row item through the adapter, hands the list to the service
     * and sends the play action with TRACK_INDEX. Nothing is sent when the adapter, the item or
     * the service is missing. If the service was unbound in the meantime, the same intent is used
     * to bind again.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached title view makes the next setTrackTitle look the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this list. In
     * every other case the play button shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isCurrentPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeTotal(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found. Other code compares it with the
     * no-track string, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * -1 means derive the color from the primary color of the toolbar theme. If that theme
     * attribute is missing, defaultColor keeps its previous value. tintColor is an inactive
     * variant of defaultColor used for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.defaultColor = toolbarColor;
            }
        } else {
            this.defaultColor = toolbarColor;
        }
        this.tintColor = this.defaultColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.defaultColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.defaultColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.defaultColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.defaultColor);
        }
    }

    /**
     * Before the options menu exists, the request is only remembered. onCreateOptionsMenu then
     * starts the animation when it creates the menu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag as well, so a menu created later does not restart an animation that
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability checker is static and shared by all instances of this screen.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_LABEL;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629005_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is ignored and the
     * permission is checked again. If it was granted and a request is pending, the storage
     * permission step follows with the stored code and row. Otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands over the list and its current index, or 0 when there is no list. Previous and
     * next go to the service only when it holds this list; otherwise they just move the local
     * index and redraw the rows. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // A list with no current track passes its own getCurrentIndex value, which the
                    // service receives as TRACK_INDEX.
                    startIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Each entry's group id carries the action and its item id carries the row position, so
     * onContextItemSelected can decode both. The entries need a valid row, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A menu item id of -1 is not a row, so it goes to the superclass. Groups 1 to 3 first ensure
     * the write-settings permission and then the storage permission before setting a sound. Group
     * 6 opens the progress dialog, whose prepare step starts the info fetch. Groups 11 to 19 are
     * download, playback and cache actions on the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int targetId = item.getItemId();
        if (targetId != -1) {
            int groupId = item.getGroupId();
            Intent notifyIntent;
            switch (groupId) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // When system settings are already writable, the flow goes straight to the
                        // storage permission step. Otherwise the user is first sent to grant
                        // write-settings, and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, targetId);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, targetId);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, targetId);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, targetId);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, targetId);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, targetId);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        notifyIntent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(targetId);
                            if (item2 != null) {
                                String text = buildNowPlayingText(item2);
                                // buildNowPlayingText always wraps its text in the listening_to
                                // format. This fallback to a label built from the theme color
                                // applies only when that result is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, this.themeColor));
                                }
                                notifyIntent = new Intent("android.intent.action.SEND");
                                notifyIntent.setType("text/plain");
                                notifyIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (notifyIntent != null) {
                            startActivity(notifyIntent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(targetId);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            // The item is stored first, because onPrepareDialog for dialog 3 reads
                            // pendingItem to choose which fetch to start.
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(targetId);
                        if (item3 != null) {
                            boolean canDownload;
                            if (!item3.isDownloadable() || item3.type.isLiveStream()) {
                                canDownload = false;
                            } else {
                                canDownload = true;
                            }
                            if (canDownload) {
                                // Two different ids from IdGenerator serve as PendingIntent
                                // request codes. PendingIntents that differ only in extras are
                                // treated as the same, so reusing a code would let one overwrite
                                // the other.
                                int notifyId = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String podcastName = item3.title;
                                Intent serviceIntent = new Intent("com.alneza.zik.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", targetId);
                                serviceIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    serviceIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", playlist.id);
                                }
                                serviceIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX", Audio629005_PlaylistManager.getActionPrefix());
                                if (!(podcastName == null || podcastName.isEmpty())) {
                                    serviceIntent.putExtra("com.alneza.zik.extra.TITLE", podcastName);
                                }
                                Intent loadIntent = Audio629005_PlaylistManager.createLoadIntent(this, "Audio629005_playlist.json");
                                PendingIntent pIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                serviceIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT", pIntent);
                                PendingIntent playIntent = PendingIntent.getService(this, notifyId, serviceIntent, 0);
                                if (playIntent != null) {
                                    if (this.audioCacheService == null) {
                                        notifyIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        notifyIntent.putExtra("com.alneza.zik.extra.FROM_URI", item3.uri);
                                        notifyIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                        notifyIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(notifyIntent);
                                    } else {
                                        // With the cache service bound, the download is called
                                        // directly and the play intent passed along. Otherwise an
                                        // intent carries the uri, the autoplay flag and the play
                                        // PendingIntent.
                                        this.audioCacheService.download(item3.uri, false, true, playIntent);
                                    }
                                    getAudioEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem download = this.playlist.getItem(targetId);
                        if (download != null) {
                            boolean canDownload;
                            if (!download.isDownloadable() || download.type.isLiveStream()) {
                                canDownload = false;
                            } else {
                                canDownload = true;
                            }
                            if (canDownload) {
                                if (this.audioCacheService == null) {
                                    notifyIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    notifyIntent.putExtra("com.alneza.zik.extra.FROM_URI", download.uri);
                                    notifyIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
                                    startService(notifyIntent);
                                } else {
                                    this.audioCacheService.downloadFile(download.uri);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        AudioItem cancel = this.playlist.getItem(targetId);
                        if (cancel != null) {
                            this.audioCacheService.cancelDownload(cancel.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(targetId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the track the service is currently on in this
                    // same list. Other rows do nothing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(targetId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        notifyIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(notifyIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(targetId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        notifyIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(notifyIntent);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // For the current track the service seeks to 0 and the stored progress is
                        // cleared. Other rows only have their stored progress cleared, which needs
                        // the cache service. The rows are redrawn only when something was reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(targetId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(targetId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(targetId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item4 = this.playlist.getItem(targetId);
                        if (item4 != null) {
                            if (this.audioCacheService == null) {
                                notifyIntent = new Intent("com.alneza.zik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                notifyIntent.putExtra("com.alneza.zik.extra.FROM_URI", item4.uri);
                                startService(notifyIntent);
                                break;
                            }
                            this.audioCacheService.deleteFromCache(item4.uri);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters. The control stub is inflated and the buttons wired, the list view is set up,
     * instance state is restored, the autoplay extra is read, and only then is the list built or
     * loaded. If the manager is already loading, no new load starts and only the flags and the
     * refresh animation are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629005_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ColorUtils.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_KEY);
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO_KEY);
            if (this.pendingItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_KEY, 0);
            this.statusText = savedInstanceState.getString(STATUSTEXT_KEY);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(STARTPROGRESSWHENREADY_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEEDREFRESHACTIONKEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLISTISEXPANDABLEKEY);
        }
        intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio629005_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629005_track_types, R.array.Audio629005_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A track-info dialog being restored makes the load use max age 0 instead of one
                // day.
                if (this.showingTrackInfo || showingInfo) {
                    loadPlaylist(0);
                } else {
                    // one day
                    loadPlaylist(86400000L);
                }
            } else {
                // A list that needs no expansion is built directly from the four resource arrays
                // and shown at once, without a broadcast round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio629005/playlist_1074933_794668_629005";
                builder = builder.fromResources(this, R.array.Audio629005_track_files, R.array.Audio629005_track_titles, R.array.Audio629005_track_descriptions, R.array.Audio629005_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation, the restored flags are kept. On a fresh start they are computed
            // from the resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629005_track_types, R.array.Audio629005_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio629005_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is the music stream, so the volume keys change media volume while this screen
        // is in front.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds once with flag 1 (BIND_AUTO_CREATE), using the START action. It then registers the
     * three receivers that are not already registered, and updateSeekBar draws the controls from
     * whatever is known before the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alneza.zik.Audio629005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alneza.zik.Audio629005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alneza.zik.Audio629005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alneza.zik.Audio629005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alneza.zik.Audio629005.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds,
     * unregisters every receiver and drops the cached views. Both binding flags are reset so the
     * next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio629005_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch was found, so the control bar background is left alone. The control
     * colors follow titleRgb through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The dialog's scroll offset is read only while the info dialog is showing. Other times it
     * keeps its last value, which is not written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view;
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(GETTING_TRACKINFO_KEY, this.pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACKINFO_KEY, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY_KEY, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(TRACKINFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION_KEY, this.trackInfoDescription);
        outState.putBoolean(STARTPROGRESSWHENREADY_KEY, this.startProgressWhenReady);
        outState.putBoolean(NEEDREFRESHACTIONKEY, this.needRefreshAction);
        outState.putBoolean(PLAYLISTISEXPANDABLEKEY, this.playlistExpandable);
        outState.putString(STATUSTEXT_KEY, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 fills its sections. Each optional section's heading, divider and text are hidden
     * together when the value is null or empty. Dialog 3 starts the fetch that matches
     * pendingItem, and with no pending item an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        View view;
        TextView currView;
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                currView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (currView != null) {
                    CharSequence text;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = this.trackInfoTitle;
                    }
                    currView.setText(text);
                }
                view = this.trackInfoView.findViewById(R.id.artist_heading);
                View nextView = this.trackInfoView.findViewById(R.id.artist_line);
                currView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (currView != null) {
                        currView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (currView != null) {
                        currView.setText(this.trackInfoArtist);
                        currView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                nextView = this.trackInfoView.findViewById(R.id.album_line);
                currView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (currView != null) {
                        currView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (currView != null) {
                        currView.setText(this.trackInfoAlbum);
                        currView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                nextView = this.trackInfoView.findViewById(R.id.year_line);
                currView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (currView != null) {
                        currView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (currView != null) {
                        currView.setText(this.trackInfoYear);
                        currView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                nextView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                currView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (currView != null) {
                        currView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (currView != null) {
                        currView.setText(this.trackInfoShoutcast);
                        currView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                nextView = this.trackInfoView.findViewById(R.id.description_line);
                currView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (currView != null) {
                        currView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (currView != null) {
                        currView.setText(this.trackInfoDescription);
                        currView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the dialog's new text has been
                            // laid out. The scroll is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio629005.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (dialogId == 3) {
            AudioItem currentItem = this.pendingItem;
            if (currentItem != null) {
                // A live stream gets a stream status fetch, unless its uri equals lastBadHtml, in
                // which case the info shows at once with empty Shoutcast data.
                if (currentItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(currentItem.uri)) {
                        this.pendingItem = currentItem;
                        final AudioItem streamItem = currentItem;
                        StreamStatusTask streamInfoTask = new StreamStatusTask(new Audio629005_StreamInfoCallback(this, streamItem));
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(currentItem.uri);
                        return;
                    }
                    showTrackInfo(currentItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = currentItem;
                final AudioItem infoItem = currentItem;
                TrackInfoCallback metadataListener = new Audio629005_TrackInfoCallback(this, infoItem);
                if (currentItem.isAsset()) {
                    AssetInfoTask assetInfoTask2 = new AssetInfoTask(metadataListener);
                    this.pendingTask = assetInfoTask2;
                    try {
                        String relPath = currentItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty list folder prefixes the asset path. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (!(folder == null || "".equals(folder))) {
                            relPath = folder + "/" + relPath;
                        }
                        assetInfoTask2.execute(getAssets().openFd(relPath));
                        return;
                    } catch (IOException ioe) {
                        // When the asset cannot be opened, the pending state is cleared and a
                        // runnable is posted to show info without metadata. The user still gets a
                        // dialog instead of a spinner that never ends.
                        ioe.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio629005_EmptyTrackInfoRunnable(this, infoItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their metadata read from
                // their uri by a background task.
                StreamInfoTask remoteInfoTask = new StreamInfoTask(metadataListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(currentItem.uri);
                return;
            }
            // No pending item means nothing to fetch, so a toast shows and the progress dialog is
            // removed.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio629005_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Dialog 2 inflates the info view once and keeps it for onPrepareDialog. Its OK and cancel
     * handlers clear showingTrackInfo so the dialog is not restored later. Cancelling dialog 3
     * cancels the running task and removes the dialog, so the next showDialog(3) creates a new one
     * and onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio629005.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio629005.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Runs only for expandable lists. It refreshes the ad and reads the manager's stored status:
     * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629005_PlaylistManager.readStatus(this);
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    return;
                case SAVED:
                    loadPlaylist(86400000L);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the info task and drops the service reference. It also stops the blinker so its
     * Runnable does not keep running after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Codes 1, 2 and 3 set sound types 1, 2 and 4 when the first result is PERMISSION_GRANTED (0).
     * The pending values are cleared after every result, including denials and codes that go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The share item is pinned to the action bar with showAsAction 2 (always). The refresh item is
     * kept only when needRefreshAction is set, and an expansion requested before the menu existed
     * starts its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        Playlist.ShuffleMode shuffleMode;
        int itemId;
        MenuItem mi = m.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                MenuItem subMenuItem = null;
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                subMenuItem = sm.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        mi = m.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm2 = mi.getSubMenu();
            if (sm2 != null) {
                int itemId2;
                MenuItem subMenuItem2 = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId2 = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId2 = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId2 = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem2 = sm2.findItem(itemId2);
                if (subMenuItem2 != null) {
                    subMenuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(m);
    }

    /**
     * Shuffle entries do not set handled, so they also reach the superclass. Repeat entries count
     * as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String title;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                title = "";
                // Without a service track, the text comes from the list's current item. With one,
                // the service's title is wrapped in listening_to unless it is empty or the
                // placeholder, and the uri is appended for a remote item. For example, "Song" from
                // a remote item becomes the listening_to text for "Song", a space and the uri.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    title = this.audioService.getNowPlayingText();
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorUtils.getLabel(this, this.themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and player state on every pause so restoreListScroll can return to
     * the same row. retainingInstance is reset here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }
}
