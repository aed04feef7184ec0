/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by binding to AudioService and sending it action
 * intents. The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio629013_PlaylistManager service, whose local broadcasts reach PlaylistManagerReceiver, which
 * swaps the playlist in and syncs it into the audio service. AudioServiceReceiver and the
 * once-a-second progressUpdater keep the seek bar, times, title and buttons current. onStart binds
 * the service and registers the receivers, and onStop undoes both and saves an expandable
 * playlist. Per-track context menu entries set ringtones through permission steps, share, show a
 * track info dialog and manage cached downloads.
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

/*
  Audio Activity
 */

public class Audio629013 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener { int themeColor = -1;
    private static boolean defaultEnabled = true;
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses, through the "listIndex"
     * activity preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * These four flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; inside this class they are only read, so they stay true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTrackTitle; it is saved in instance state and compared against the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * When true the share action is forced into the toolbar with an icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Toggled by the blink runnable so that successive ticks alternately show and hide the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created as a field, so it is bound to the thread that constructs the activity, the main
     * thread, and posted runnables touch views there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Polls the service position and reposts itself through seekBar.postDelayed every 1000 ms
     * while the service reports playing; the loop ends when playback stops or when onStop sets
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet, so the text falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing stops the polling when paused;
                    // refreshPlaybackUi or a Playing broadcast starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;
    /**
     * Hold a ringtone request while permission dialogs or the system settings screen are up; -1
     * means no request is pending, and each path that finishes or gives up resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Cancelled and cleared in onStop so a background cache scan does not outlive the visible
     * activity.
     */
    private CacheSyncTask metadataTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and then filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays; showTrackInfo sets them, and they are
     * saved and restored by key so the dialog can be refilled after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null while the progress dialog 3 is waiting, and
     * saved as a parcelable so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that hasNewHtml compares against, so a live stream whose URL equals it skips the status
     * fetch; volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open; cleared by its OK button and cancel listener and
     * saved so onCreate can request a fresh playlist load with age 0.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 for none; it is reset to -1
     * once acted on so the autoplay happens at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callback for AudioService; on connect it reconciles the activity's playlist with the
     * one the service holds and performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef read; the result can be null,
            // so later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Draws the playback controls now that the service can be queried, before the playlist
            // is reconciled below.
            refreshPlaybackUi();

            // If the service is paused on this playlist, the current time starts blinking just as
            // a Paused broadcast would make it.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with a non-empty playlist that matches this one has its own copy adopted;
            // a service with no tracks is handed this playlist; a service holding some other
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // use the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position and auto-resume are reset wherever a playlist is handed
                        // over, so the next play starts from the beginning of the track.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoplay index wins over playFirstOnLoad, and both are cleared
                // afterwards so the connection does not restart playback on a later rebind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }

            }
            // Icons are refreshed here because the modes may now come from the adopted playlist or
            // the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean retainingConfig;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean progressStarted;
    private boolean playFirstOnLoad;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each run flips the current time view between visible and invisible; the timer is started
     * when playback pauses and stopped through stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible is read before it is flipped, so a run that shows the view sets it
                // false, making the next run hide it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The control views are looked up lazily where used; onStop clears trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Binding callback for AudioCacheService; when cacheService is null the cache actions below
     * fall back to starting AudioCacheService with an intent.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared key is set first, then the activity-specific file name is passed to
            // mergeAndDelete.
            cacheService.setCacheKey("audio_cache.dat");
            cacheService.mergeAndDelete("Audio629013_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Unlike the player connection, the cache connection clears cacheConnectionRef on
            // disconnect; cacheService itself is left as it was.
            cacheConnectionRef = null;
        }
    };
    private AudioCacheService cacheService;
    private AudioCacheApi cacheConnectionRef;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is kept and its text replaced, instead of a new Toast being created for each
     * shuffle or repeat message.
     */
    private Toast toast = null;

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type constant to its display label; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Below Android M (API 23) the method reports true without asking; from M on it asks
     * Settings.System.canWrite whether the system write-settings grant is held.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available or when it reports a phone type other
     * than PHONE_TYPE_NONE; the result gates the ringtone entry and ringtone type.
     */
    private boolean hasNoTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Builds the share text for one track: the title followed by the non-empty composer, artist
     * and album in brackets, then the URI for remote items; with no title the URI alone is used,
     * and the result is formatted through the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String composer = item.composer;
                String performers = item.artist;
                String album = item.album;

                boolean composers = (composer != null && composer.length() > 0);
                boolean artists = (performers != null && performers.length() > 0);
                boolean albums = (album != null && album.length() > 0);

                // Example: title "Song", composer empty, artist "Band", album "LP" gives "Song
                // (Band, LP)"; only an album gives "Song (LP)"; none of the three leaves "Song".
                if (composers || artists || albums) {
                    // title (composer, artist, album)
                    title += " (";
                    if (composers) {
                        title += composer;
                        if (artists) {
                            title += ", " + performers;
                        }
                        if (albums) {
                            title += ", " + album;
                        }
                    } else if (artists) {
                        title += performers;
                        if (albums) {
                            title += ", " + album;
                        }
                    } else if (albums) {
                        title += album;
                    }
                    title += ")";
                }

                // Remote items get their URI appended after a space, so the shared text carries a
                // link to the stream.
                boolean live = item.isRemote();
                if (live) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                description = title;
            } else {
                // Without a title the URI is used as it stands, with no bracket part and no remote
                // check.
                String audioFile = item.uri;
                if (audioFile != null && audioFile.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Even with a null item or empty description the empty string is still passed through the
        // listening_to format.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second permission step of the ringtone flow, after write settings: records the request, then
     * checks WRITE_EXTERNAL_STORAGE; if granted it dispatches at once, otherwise it asks, with the
     * request code equal to the type 1, 2 or 3 so onRequestPermissionsResult can map the answer
     * back.
     */
    private void setAudioWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        // Storage permission is needed because SetRingtoneService works with a file on external
        // storage, as the mounted-storage check in setAsRingtoneType shows.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a choice dialog explains it first; only its
            // positive button issues the permission request, while negative, any other button or
            // cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRingtoneType is used as the request code,
                                // because the dialog's click arrives later than the call that
                                // received type.
                                ActivityCompat.requestPermissions(Audio629013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the request is issued straight away and the pending fields
                // stay set until onRequestPermissionsResult consumes them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (type) {
                case 1:
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item exists, it is not a live stream and the telephony rule allows the type; each
     * failure shows its own toast, and success starts SetRingtoneService with the item, folder and
     * type.
     */
    private void setAsRingtoneType(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds pass regardless; the ringtone type passes
                        // only when hasNoTelephony returns true, otherwise the
                        // unable_to_set_ringtone_on_wifi toast is shown.
                        if (hasNoTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent = new Intent(Audio629013.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(Audio629013.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams have no file to copy, so the error names the requested kind
                        // through getTypeLabel.
                        String name = getTypeLabel(type);
                        String error = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(Audio629013.this, error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio629013.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio629013.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getTypeLabel(type);
            String error = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(Audio629013.this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row taps start the tapped track; negative indexes, such as RecyclerView's NO_POSITION of -1,
     * are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        String event = getAnalyticsEvent();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu entries use the group id for the action (6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share) and the item id for the row position, which onContextItemSelected
        // reads back.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; a missing item still gets the
                // other entries under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry has the extra hasNoTelephony condition that setAsRingtoneType
            // also applies to the ringtone type.
            if (ringtoneMenuEnabled && hasNoTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629013_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission; resultCode is not read, and the grant is re-checked with
        // canWriteSettings instead.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With write settings granted, the pending request continues into the storage
                    // permission step; without it the request is dropped.
                    if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                        setAudioWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Play hands the service this playlist and asks it to play the playlist's current
            // index, or 0 without a playlist, with player type 0.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startPlayIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass
                                    ());
                    startPlayIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    startPlayIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                    startService(startPlayIntent);

                    String event = getAnalyticsEvent();
                    String label = getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // If the service is on this playlist it moves to the previous track; otherwise only
            // the local current index moves and the rows are redrawn to highlight the new one.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevTrackIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevTrackIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Mirrors previous, with the local move recorded as a MANUAL advance.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextTrackIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextTrackIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 marks an item
        // not built that way, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Ringtone groups 1 to 3 first need the write-settings grant; without it the system
        // settings screen is opened and onActivityResult resumes the flow with the stored type and
        // position.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share sends a plain-text ACTION_SEND with the describeItem text; a missing playlist
            // or item shows a toast and no intent is started.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // An empty description falls back to listening_to formatted with
                            // ColorUtils.getLabel for themeColor.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info stores the item and shows dialog 3; onPrepareDialog for that dialog
            // starts the fetch that pendingTrackItem describes.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play, for downloadable items that are not live streams: a PLAY intent
            // for AudioService carrying track index, playlist id, manager prefix, title and a
            // pending playlist-load intent is wrapped in a PendingIntent for the cache service to
            // fire when the download is done.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next(),
                        // because PendingIntents whose intents differ only in extras and share a
                        // request code are treated as one and would overwrite each other.
                        int intentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startAudioIntent =
                                new Intent("com.alneza.zik.audio.action.PLAY", null, this,
                                        AudioService.class);
                        startAudioIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
                        startAudioIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startAudioIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startAudioIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629013_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            startAudioIntent.putExtra("com.alneza.zik.extra.TITLE", title);
                        }

                        // The embedded load intent lets playback reload this activity's saved
                        // playlist file even when the activity is gone.
                        Intent loadIntent = Audio629013_PlaylistManager.createLoadIntent(
                                this, "Audio629013_playlist.json");
                        startAudioIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags of 0 create or reuse the PendingIntent as it stands; the null
                        // branch below shows the unable-to-start toast.
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId,
                                startAudioIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                            // starts AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            String event = getAnalyticsEvent();
                            String label = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no autoplay; the fallback intent sets AUTOPLAY to false and
            // carries no PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both groups play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the current track of the playlist the service is
            // playing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            // Restart from zero: for the service's current track it also seeks playback to 0; for
            // other rows it resets only the saved progress, and only when the cache service is
            // bound; rows are redrawn when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // startPosition and auto-resume are reset before seeking, so the service
                        // does not jump back to a stored position.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete from cache uses the bound service or falls back to a DELETE intent for
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.alneza.zik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled group returns true even when its
            // conditions left nothing to do.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is obtained first because onStart registers the receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629013_activity_title);

        // The music controls layout is inflated into the stub before the buttons below are looked
        // up.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached and get this activity as their click
        // listener; onClick tells them apart by id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only the rows' content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeColor as unset, so the accent color is fetched only once.
        if (themeColor == -1)
            themeColor = ColorUtils.getAccentColor(this);

        // On recreation the track info state, title, spinner request and refresh flags come back
        // from the bundle; a saved pendingTrackItem means an info fetch was in flight.
        boolean waitingForTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                waitingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once so the controls do not flash the placeholder.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Only a fresh start reads the autoplay index, so a recreated activity does not start the
        // track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // load playlist and media player
        playFirstOnLoad = false;

        // When the playlist manager is idle an expandable playlist is loaded through the service
        // and arrives by broadcast, while a fixed one is built from the four resource arrays and
        // shown at once.
        if (!Audio629013_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629013_track_types, R.array
                    .Audio629013_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A showing or pending track info dialog makes the load request use a maximum age
                // of 0; otherwise 86400000 ms, that is 24 hours, is passed.
                long playlistAge = (showingTrackInfo || waitingForTrackInfo) ? 0
                        : 86400000L;
                loadPlaylist(playlistAge);
            } else {
                // The builder is seeded with the resource arrays, the persisted shuffle and repeat
                // modes and an AUTOMATIC source.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio629013/playlist_1074933_794668_629013";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio629013_track_files,
                        R.array.Audio629013_track_titles,
                        R.array.Audio629013_track_descriptions,
                        R.array.Audio629013_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same id expandPlaylist gives the
                // playlist it hands to the manager.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is already busy no new request is started; a fresh start still
            // recomputes whether the playlist is expandable, and an expansion in progress shows
            // the spinner, while the result arrives through PlaylistManagerReceiver registered in
            // onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629013_track_types, R.array
                        .Audio629013_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio629013_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the primary color from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info
        // is fetched; onPrepareDialog fills or starts them on each showDialog.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // The indeterminate progress dialog stands for the running fetch in trackInfoTask.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds a new dialog and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar the share item is pinned to the toolbar with an icon; otherwise it
        // is removed.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; its reference is kept so the
        // spinner can be expanded and collapsed later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is recorded in progressStarted and
            // started here.
            if (progressStarted) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled so its callback does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped here, while unbinding is done earlier in onStop; the
        // blink timer is stopped so it does not keep toggling a dead view.
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        // Toolbar items; the shuffle entries leave handled false, so the superclass also sees
        // them.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding so the new list can be scrolled back
                // to it.
                saveListPosition();
                expandPlaylist();

                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Sharing prefers the service's now-playing text plus the URI of a remote current
            // item, then the local current item through describeItem, then the theme label
            // fallback.
            case R.id.share:
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string
                            .no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    // For remote current items the stream URI is appended after a space, as
                    // describeItem does.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean live = audioItem.isRemote();
                        if (live) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the playlist has a current index
                    // other than -1.
                    message = describeItem(playlist.getCurrentItem());
                }

                // An empty message falls back to listening_to formatted with the theme label.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                handled = true;
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only with a playlist present; otherwise they go to the
            // superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so it survives leaving the screen.
        super.onPause();
        saveListPosition();
        // Cleared here and set by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; each optional section, artist, album,
        // year, stream details and description, shows its heading, divider line and text only when
        // its value is non-empty, otherwise all three are GONE.
        if (id == 2) {
            {
                // Filling needs both the flag and the inflated view.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id
                            .title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year and stream blocks follow the same show-or-hide
                    // pattern.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView detailText = (TextView) trackInfoView.findViewById(R.id
                            .shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (detailText != null) {
                            detailText.setText(trackInfoShoutcast);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (detailText != null)
                            detailText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id
                            .description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling right away would use the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info fetch for pendingTrackItem: live streams use
            // StreamStatusTask unless their URL equals lastBadHtml, assets use AssetInfoTask on a
            // file descriptor, and other tracks use StreamInfoTask on the URI.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml is not fetched again and goes
                    // straight to showTrackInfo with empty stream info.
                    if (hasNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        StreamStatusTask.LoadCallback trackInfoCallback = new Audio629013_StreamInfoCallback(this, track);
                        StreamStatusTask streamInfoTask = new StreamStatusTask(trackInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(track.uri);
                    } else {
                        // Empty stream info makes showTrackInfo show the title with no stream
                        // details.
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    // The task is stored in trackInfoTask so the progress dialog's cancel listener
                    // and onDestroy can cancel it.
                    pendingTrackItem = track;
                    TrackInfoCallback trackInfoCallback = new Audio629013_TrackInfoCallback(this, track);
                    // Asset tracks are read from the APK's assets through a file descriptor.
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A playlist folder is prefixed to the asset path, for example folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the URI as it is.
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }

                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task state is cleared and a
                            // runnable built with the activity and track is posted to the UI
                            // handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio629013_EmptyTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        // Other tracks are probed by URI with StreamInfoTask through the same
                        // callback object.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(track.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so dialog 3 is closed with a toast.
                if (uiHandler != null) {
                    uiHandler.post(new Audio629013_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle and repeat modes each time the
        // menu is shown.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id
                        .shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Request codes 1, 2 and 3 come from setAudioWithPermission; a grant continues with the
        // stored item index, and a denial does nothing beyond the reset below.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is reset after every result, whether granted, denied or unrelated.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist refreshes ads; an EXPANDED status triggers another
        // expansion, SAVED reloads the saved file with a 24-hour age limit, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio629013_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set on configuration change and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is saved only when set, so onCreate reads null otherwise and does not
        // restart a fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise the key
        // is absent and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first connection is still pending;
        // playTrack also binds if the service is not bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent =
                    new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start has one registration of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts drive
        // the playlist swap in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.alneza.zik.Audio629013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alneza.zik.Audio629013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alneza.zik.Audio629013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alneza.zik.Audio629013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alneza.zik.Audio629013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are drawn in their idle state at once; the service connection redraws them
        // when it arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio629013_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache scan is cancelled so onPostExecute does not redraw a stopped activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = serviceBinding = false;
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

        // Clearing seekBar also ends progressUpdater, which checks it before reposting, and the
        // next refreshPlaybackUi looks both views up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and the pending start request cleared.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch was found; the controls bar keeps its background, but colors are
        // still applied from the title color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // The controls bar is looked up by the stub's id R.id.music_controls.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The title color becomes the primary tint for the controls.
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL, or any other value, resets the drawable and tints it with the inactive
        // accent; SHUFFLE keeps the current drawable and tints it with the primary color.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist takes the mode first and is reshuffled when SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist also takes the mode; when shuffling it is shuffled too unless
        // hasSameOrder reports it already has the local playlist's order, as when both fields
        // point to the same adopted playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSameList = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!isSameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored as its enum name under PLAYLIST_MODE, which getSavedShuffleMode reads
        // back with valueOf; commit writes synchronously.
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with
        // the primary color, while OFF and any other value use the inactive accent.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service, the local playlist, the icon and the REPEAT_MODE preference are all
        // updated, so the mode holds across both playlists and restarts.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused; messages that are null or
            // empty are not shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, and it tells them apart by the button id it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void applyThemeColors(int color) {
        int resId = 0;

        // With -1 the primary color comes from the toolbar_theme attribute; if that attribute
        // resolves to no resource, primaryColor keeps its previous value.
        if (color == -1) {
            resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // The accent starts equal to the primary color and becomes the theme's inactive variant of
        // it when toolbar_theme resolves.
        accentColor = primaryColor;
        resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }


        // Play, pause, previous, next, the title and both time texts take the primary color; the
        // shuffle and repeat indicators take the accent until their update methods retint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached; missing views are skipped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback runs on this activity's playlist; in every
        // other case the play button shows.
        boolean canChange = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(canChange ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(canChange ? View.VISIBLE : View.GONE);
        }
    }


    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean hasNewHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml; a null URL yields false.
        boolean result = ((url != null) && !url.equals(lastBadHtml));
        return result;
    }

    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        // Opens the system write-settings screen for this package after a choice dialog; request
        // code 50 sends the outcome to onActivityResult, while negative, other buttons and cancel
        // drop the pending request.
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the app whose
                        // grant is shown.
                        intent.setData(Uri.parse("package:com.alneza.zik"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void loadPlaylist(long maxPlaylistAge) {
        // Asks the playlist manager to load the saved JSON playlist no older than the given age;
        // the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist.
        Intent loadIntent = new Intent("com.alneza.zik.Audio629013.PlaylistManager.action.LOAD", null, this, Audio629013_PlaylistManager.class);
        loadIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629013_playlist.json");
        loadIntent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.alneza.zik.Audio629013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629013_PlaylistManager.class);

        // The manager receives a playlist built with no track arrays, carrying the path, modes and
        // id, through the static setLoadedPlaylist before the service starts, then builds the
        // tracks from the resource ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio629013/playlist_1074933_794668_629013";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio629013_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629013_track_files);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629013_track_titles);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629013_track_descriptions);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629013_track_types);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629013_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager save the result, so the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshSpinner();
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static slot before the SAVE request is
        // started.
        Intent saveIntent = new Intent("com.alneza.zik.Audio629013.PlaylistManager.action.SAVE", null, this, Audio629013_PlaylistManager.class);
        saveIntent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629013_playlist.json");
        Audio629013_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }


    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and has its playlist swapped on later calls, so
        // the list is not rebuilt from scratch.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629013));
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied after the data changes.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A pending autoplay starts only when the service is stopped, or paused on another
                // playlist, so a track paused in this playlist is not restarted; the request is
                // cleared either way.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                //noinspection PointlessBooleanExpression
                if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (!isSameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad){
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                //noinspection PointlessBooleanExpression
                if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (!isSameList))) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index moves even if nothing is played below.
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so without an adapter or with an index it cannot
        // resolve, nothing is sent to the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (audioItem != null) {
            // The service receives this playlist, a zero start position and no auto-resume before
            // the PLAY intent with the index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent startPlayIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass
                                ());
                startPlayIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);

                startService(startPlayIntent);

                // Clearing the cached title view makes refreshPlaybackUi replace the title with
                // the new now-playing text.
                trackTitleView = null;

                // Without a binding the PLAY intent is also used to bind; otherwise the controls
                // are redrawn right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startPlayIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }

    }

    private SharedPreferences getSettings() {
        // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity preferences used for list position.
        return getSharedPreferences("com.alneza.zik.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference comes first, and getSavedShuffleMode returns a value whenever the
        // preferences object exists, so the playlist, service and SEQUENTIAL fallbacks apply only
        // when getSettings returns null.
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

    private Playlist.RepeatMode getRepeatMode() {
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a constant
            // name; setShuffleMode writes it with name(), and SEQUENTIAL is the default when the
            // key is absent.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist
                    .RepeatMode.OFF.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from the activity's own preferences, defaulting to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int firstVisiblePosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist is the
        // same playlist; most control and broadcast handling is gated on this.
        boolean playing = (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored; -1, when no row is fully visible, is
            // stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            // The same commit also stores the playlist's player state name and current index.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Task state is cleared at once on the calling thread, while the view work is posted to
        // the UI handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        // Fills the trackInfo fields and shows dialog 2 in place of the progress dialog.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it anew and restarts a fetch.
                    removeDialog(3);

                    String separator = null;
                    String trackInfo = null;
                    // The test compares by reference against ShoutcastInfo.empty(), so stream
                    // details are built only for info other than that object.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        separator = System.getProperty("line.separator");

                        // A stream song title is appended after a blank line, for example "Radio"
                        // and "Tune" give "Radio", separator, separator, "Tune"; an empty song
                        // title leaves the item title alone.
                        trackInfoTitle = ((info.getSongTitle().length() > 0) ? (item.title + separator + separator + info.getSongTitle()) : item.title);
                        // Status is online for a non-zero status, followed by lines for current
                        // and unique, peak and maximum listeners and the bitrate.
                        trackInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        trackInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        trackInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        trackInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        trackInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }

                    // Artist, album and year are blanked so their sections hide, and the
                    // description comes from the item.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The scroll offset is reset to 0 so the new dialog content opens at its top.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service and keeps the service on
     * its current track. Callers assign the field playlist to newPlaylist before calling, so the
     * equals test below compares the service's playlist with the new one. If the service holds a
     * playlist that is neither the same as the new one nor matches it, the method returns and the
     * service keeps its own playlist. If the service has no playlist, the new one is handed over
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // the loaded playlist holds the same tracks as the service's one,
                    // so point it at the track the service is on
                    int newTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service's own current index is trusted only when its item is the item
                    // the service is playing; otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URI.
                    if (newTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newTrackIndex = newPlaylist.indexOf(playingItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index the new playlist cannot hold, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows show it as
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startRefreshSpinner() {
        // Without the menu item the request is recorded in progressStarted and onCreateOptionsMenu
        // starts it later.
        progressStarted = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }


    private void stopRefreshSpinner() {
        // Collapsing the action view reverses startRefreshSpinner, and the pending request is
        // cleared too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without the service or with another playlist playing, everything is reset to idle:
            // disabled seek bar, play button, "0:00" times, the no_track title, no blinking and
            // redrawn rows.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The seek bar range is the track duration, so progress values are positions in
                // the same units the service reports and seekTo accepts.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is uncached or the title is unset
                    // or the placeholder, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1) ? TimeFormat.format(totalTime) : "0:00");
                    // Polling restarts only while playing; progressUpdater stops itself once
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act; they seek the service while it plays this playlist and
                // update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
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
                });

                // The buttons follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    private void stopBlinking() {
        if (blinkTimer != null) {
            // Stopping leaves the view visible even if the timer halted during a hidden phase;
            // with no cached view nothing is done.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alneza.zik.SetRingtoneService.ERROR".equals(action)) {
            } else {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts; those that arrive while the service plays another
            // playlist are ignored.
            String action = intent.getAction();

            // Broadcasts for another playlist would otherwise overwrite this playlist's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra is converted with valueOf, so it must be a PlaybackState constant
            // name.
            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.alneza.zik.extra.STATE");
                int playerType = intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

                switch (audioState) {
                    // Preparing shows the pause button, the now-playing title and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws everything and restarts progress polling through
                    // refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused swaps in the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets position and buttons and blanks the title unless it already
                    // shows the no_track placeholder, which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so each row shows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks done by the service move the bar and time text when the seek bar is
                // available.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text shows the placeholder.
                String nowPlaying = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    // While stopped the title is blanked unless it is already the placeholder,
                    // matching the Stopped handling.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.alneza.zik.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a missing message leaves the title
                // as it is.
                String errorMessage =
                        intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager broadcasts; LOADED and EXPANDED swap in the manager's
            // playlist, NOT_LOADED falls back to expanding, and ERROR stops the spinner for
            // ERROR_EXPANDING.
            String action = intent.getAction();

            if ("com.alneza.zik.Audio629013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service exists and holds either no
                // playlist or the same playlist as the old local one; a null service or a foreign
                // playlist gives false.
                boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The saved modes are reapplied to the new playlist so a reload does not reset
                // shuffle and repeat.
                Playlist newPlaylist = Audio629013_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // syncServicePlaylist moves the new playlist to the service's current track
                    // before the view is rebuilt.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    // A service that held the old copy of this playlist, or none, is pointed at
                    // the new object.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.alneza.zik.Audio629013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.alneza.zik.Audio629013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, except that saving is left to the manager and the
                // playback controls are not redrawn.
                boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629013_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops when the expansion finishes, even if no playlist came back.
                stopRefreshSpinner();
            } else if ("com.alneza.zik.Audio629013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.alneza.zik.Audio629013.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is converted with valueOf, so it must be a PlaylistStatus
                // constant name; a missing extra is ignored.
                String status = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background scan that reconciles each track's cache entry with the files on disk and with the
     * playback state, and reports whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads every input through this
         * field.
         */
        Audio629013 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            boolean updateView = false;

            // The scan runs only with both a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean shouldCache = CacheSettings.isCacheEnabled();
                boolean checkQueue = CacheSettings.isAutoDownloadEnabled();
                // With the audio service present, queued downloads and play states are reconciled
                // as well; without it only the files are checked.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() stands in for the current item, so no
                    // row counts as the current track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled before each track so cancelling in onStop stops
                    // it early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            // Computed once per track and used both for stale play states and for
                            // the state mirroring below.
                            boolean sameTrack = audioItem.matches(currentItem);

                            // Only tracks with a cache entry are checked against disk.
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // An entry flagged downloaded stays so only while caching is
                                // enabled, the file name is non-empty and the file exists;
                                // otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    String filename = null;

                                    // The assignment inside the condition captures the file name
                                    // for the existence check that follows.
                                    boolean isValid = shouldCache
                                            && (activity.cacheService != null)
                                            && (((filename = cacheItem.fileName) != null) && (filename.length() > 0))
                                            && (new File(activity.cacheService.getFilePath(filename)).exists());
                                    if (!isValid) {
                                        activity.cacheService.setDownloadFlag(fromUri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String filename = null;

                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file checks out and is reset to NONE when it does not; both
                                    // cases mark the view for redrawing.
                                    boolean isValid = shouldCache
                                            && (activity.cacheService != null)
                                            && (((filename = cacheItem.fileName) != null) && (filename.length() > 0))
                                            && (new File(activity.cacheService.getFilePath(filename)).exists());
                                    if (isValid) {
                                        activity.cacheService.setDownloadFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started again.
                                if (checkQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track is stale and becomes STOPPED.
                                    if (!isSamePlaylist || !sameTrack) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updateView = true;
                                    }
                                }
                            }

                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isSamePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updateView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;

                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                if (cacheItem.downloaded) {
                                    String filename = null;

                                    boolean isValid = shouldCache
                                            && (activity.cacheService != null)
                                            && (((filename = cacheItem.fileName) != null) && (filename.length() > 0))
                                            && (new File(activity.cacheService.getFilePath(filename)).exists());
                                    if (!isValid) {
                                        activity.cacheService.setDownloadFlag(fromUri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String filename = null;

                                    boolean isValid = shouldCache
                                            && (activity.cacheService != null)
                                            && (((filename = cacheItem.fileName) != null) && (filename.length() > 0))
                                            && (new File(activity.cacheService.getFilePath(filename)).exists());
                                    if (isValid) {
                                        activity.cacheService.setDownloadFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService != null) {
                }
            }

            // The Boolean result reaches onPostExecute through the raw AsyncTask type.
            return updateView;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so the adapter can be notified directly.
            boolean updateView = ((Boolean) result);
            // Rows are redrawn only when the scan was not cancelled and changed something.
            if (!isCancelled() && updateView) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
