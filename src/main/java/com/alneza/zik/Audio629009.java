/*
 * Shows one fixed track list and plays it through a bound AudioService, with transport buttons, a
 * seek bar, shuffle and repeat toggles, per-track context actions and toolbar sharing. The list
 * comes either straight from resource arrays or, when expandable, from the
 * Audio629009_PlaylistManager service, which returns it through a static current playlist and a
 * local broadcast. onStart binds the player and registers three receivers, and onStop saves,
 * unbinds and unregisters them. onServiceConnected reconciles the activity's playlist with the
 * service's before any autoplay. Shuffle and repeat modes persist in SharedPreferences, which
 * override the playlist and service values.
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
import android.content.res.Resources;
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity registers itself as the click listener of each control button in onCreate and
 * passes itself three times to the PlaylistAdapter constructor; row taps come back through
 * onItemClick and row long presses through onCreateItemContextMenu.
 */
public class Audio629009 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    
    /**
     * Holds -1 until onCreate replaces it with the theme's accent color; its only use is as the
     * input to ColorUtils.getLabel when share text would otherwise be empty.
     */
    int fallbackColor = -1;
    private static boolean enabled = true;
    /**
     * Static, so one instance serves every Audio629009 object; isParentReachable asks it with the
     * fixed key "material".
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    // activity result request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Codes 1 to 3 double as runtime permission request codes, because requestSetSound passes them
     * to requestPermissions, and onRequestPermissionsResult matches them again. 50 is used only
     * with startActivityForResult for the system write-settings screen, and onActivityResult
     * reacts to no other code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // context menu group IDs
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each context item is added with one of these as its group id, and onContextItemSelected
     * switches on the group, so no two groups may share a value.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected but are not added by
     * onCreateItemContextMenu.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    // pending context menu action
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound to set and for which track while
     * a dialog, permission prompt or settings screen is open; -1 in both means nothing is pending.
     * The dialog callbacks, onRequestPermissionsResult, onActivityResult and the end of
     * requestSetSound reset both to -1.
     */
    private int pendingPosition = -1;
    
    /**
     * Set from onToolbarSwatchReady only when the palette color is not white, and used there as
     * the background of the player controls.
     */
    private int toolbarColor;
    
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list the screen shows and the activity edits. It is null until a resource build in
     * onCreate or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies one.
     * onServiceConnected may replace it with the service's own instance, so that both sides share
     * one object.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    // local broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is null while unregistered. onStart registers a new receiver only when
     * its field is null, and onStop unregisters it and nulls the field, so a receiver is not
     * registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // local broadcast manager
    private LocalBroadcastManager broadcastManager;
    // audio service (playback)
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks and is cleared in onStop after unbinding.
     * serviceStarted records that a bind request has been issued but may not have connected yet,
     * so onStart does not issue a second bind while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    // audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop; CacheUpdateTask describes what a run reconciles.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheInfo;
    // track info
    private View trackInfoView;
    /**
     * The track info fields here are filled by showTrackInfo, saved in onSaveInstanceState,
     * restored in onCreate and copied into dialog 2 by onPrepareDialog. showingTrackInfo is true
     * from showTrackInfo until the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is wanted or running. It is set when the track info
     * context item is chosen and read by onPrepareDialog for dialog 3 to pick a loader.
     * showTrackInfo, a cancelled progress dialog, onDestroy and a failed asset open clear it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * isNewHtml compares a track URI against this value; volatile makes a write from any thread
     * visible to the next read. A live stream whose URI equals it skips the status request and
     * opens with empty status.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    // need to refresh action
    private boolean refreshNeeded;
    // progress indicator has to be re-enabled
    private boolean progressWhenReady;
    // player controls
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // text for restoring track title
    private String statusText;
    // expandable playlist
    private boolean playlistExpandable;
    // toast for messages
    private Toast toast = null;
    // playlist state
    private boolean autoPlayPending;
    // configuration change
    private boolean retainingConfig;
    // theme colors
    private int activeTint = 0xdfffffff;
    /**
     * Both tints start at the same constant and are recomputed by applyThemeColor. activeTint
     * colors the transport controls and enabled mode icons, and inactiveTint colors the mode icons
     * when off.
     */
    private int inactiveTint = 0xdfffffff;
    // enable or disable set ringtone, notification sound, alarm sound and share
    private boolean showRingtoneItem = true;
    /**
     * These flags gate which context items onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; showShareMenu decides whether the toolbar share item is kept.
     */
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    // blink timer for current track time
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, the main thread. showTrackInfo and the track info error paths post
     * through it so that dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the current time and flips blinkVisible, so the time blinks while
     * playback is paused. It is started on Paused states and stopped by stopBlinking, which also
     * leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int lastRotation = -1;

    // layout manager
    protected LinearLayoutManager layoutManager;
    // refresh action menu item
    private MenuItem refreshMenuItem;
    
    // track to autoplay, taken from the start intent
    private int autoPlayTrack = -1;
    
    // service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind completes. It refreshes the controls, resumes blinking for a paused
        // track, reconciles the two playlists and only then performs any autoplay, so autoplay
        // uses the reconciled playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service is reached through the binder's serviceRef, and get() may yield null,
            // which is why each later use checks audioService.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Called before reconciliation so the controls reflect the service's state even when
            // no playlist is loaded yet.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Three cases. If the service holds nothing, it receives ours. If it holds the
                // same playlist, we adopt its instance. If it holds another playlist, that one is
                // left alone and keeps playing.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // the service has no playlist: give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // use the service's playlist
                    playlist = svcPlaylist;
                    // Adopting the service's instance means its current index and player state are
                    // what the list shows, and the adapter is rebound to that same object.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // if there is an autoplay track index set
                if (autoPlayTrack >= 0) {
                    // autoplay the requested track
                    playTrack(autoPlayTrack);
                    // The intent's track is consumed here, so a later reconnect, such as after
                    // onStop and onStart, does not start it again. An explicit index takes
                    // precedence over autoPlayPending.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // otherwise autoplay the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons come from getShuffleMode and getRepeatMode, which read SharedPreferences
            // first, so a stored mode wins over what the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and sets its cache key to "audio_cache.dat", then calls
        // mergeAndDelete with this activity's own cache file name.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCacheKey("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio629009_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingCacheInfo belongs to the connection that just ended, so it is discarded with
            // it.
            pendingCacheInfo = null;
        }
    };

    /**
     * Builds share text for a track: the title, then a parenthesised list of whichever of artist,
     * album and year are non-empty, plus the URI for remote items, all passed through
     * R.string.listening_to. For title "Song", artist "Band", no album and year "1999", the inner
     * text is "Song (Band, 1999)", and a remote item adds a space and its URI. With no title the
     * URI alone is used, and with neither the format gets an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis opens only when at least one field is present. The first present
                // field follows " (" directly and later ones get ", ", so an album-only track
                // yields "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    String concat = " (";
                    if (hasArtist) {
                        title = title + concat + artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + concat + album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + concat + year;
                    }
                    title = title + ")";
                }
                // Remote items append their URI even when a title exists, so the shared text names
                // the stream's address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Null items and items with neither title nor URI still reach this call with an empty
        // argument, so the result is always the formatted listening_to string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Lowercases the literal and returns "audio_event" on every call.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Below API level 23, writing system settings needs no runtime grant, so true is returned.
     * From 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Second step of the set-sound flow, reached once write-settings access is granted. It checks
     * the storage permission and either asks for it, returning early with the request stored, or
     * maps the request code to a RingtoneManager type and calls setRingtoneFor. ringtoneType here
     * is one of the REQUEST_SET_* codes, not a RingtoneManager constant.
     */
    private void requestSetSound(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the user has denied the permission before, this explains why it is needed
                // before asking again. One listener serves both buttons and tells them apart by
                // which.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is passed as the permission request code,
                                    // so onRequestPermissionsResult can tell which sound was being
                                    // set.
                                    ActivityCompat.requestPermissions(Audio629009.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears directly; the answer comes
                // back to onRequestPermissionsResult with ringtoneType as its request code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
            // The pending fields stay set here; onRequestPermissionsResult reads pendingPosition
            // and then clears them.
            return;
        }
        // Maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code sets
        // nothing but still clears the pending request below.
        switch (ringtoneType) {
            case REQUEST_SET_RINGTONE:
                setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the user to open the system page that grants write-settings access. The request is
     * parked in the pending fields, and onActivityResult resumes it when that page returns with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The page is opened for this app's package name, given as a literal.
                            intent.setData(Uri.parse("package:com.alneza.zik"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
        });
    }

    /**
     * The checks run in order, and each failure ends with a toast. External storage must be
     * mounted, a playlist present, the index valid with an item, the item not a live stream, and
     * for ringtones the device must have a phone radio. Only then is SetRingtoneService started
     * with the item, the playlist folder and the RingtoneManager type; its RINGTONE_SET or ERROR
     * broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // The field is read once into a local, and all the checks and the intent below use that
        // one list.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = null;
            // An invalid position leaves item null, and getItem is never called for it; the
            // could-not-get-selected-item toast follows.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!isCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved list from "Audio629009_playlist.json",
     * passing maxAge in milliseconds. The outcome arrives as PLAYLIST_LOADED, which installs the
     * list, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.alneza.zik.Audio629009.PlaylistManager.action.LOAD",
                null, this, Audio629009_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629009_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Receives a looked-up track and optional stream status and clears the lookup state at once.
     * The dialog work is posted to the handler so the dialogs are handled on the main thread.
     * Artist, album and year are emptied so onPrepareDialog hides those sections, and
     * showDialog(2) then fills the dialog from these fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        final Handler theHandler = handler;
        if (theHandler != null) {
            theHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // getting track info
                    String shoutcast = "";
                    String cr = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no status. Any other info adds the status, listener, peak, maximum
                    // and bitrate lines, joined by the platform line separator.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += cr + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += cr + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += cr + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += cr + getString(R.string.metadata_bitrate, info.bitrate);
                        String title = info.getSongTitle();
                        // When the stream reports a song title, it goes below the track title
                        // after a blank line, for example "Station", an empty line, then "Song";
                        // otherwise the track title stands alone.
                        trackInfoTitle = title.length() > 0 ? item.title + cr + cr + title : item.title;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive tint, and SHUFFLE keeps the current
     * drawable in the active tint. Any other value falls to the default, which sets both itself
     * and returns before the shared setColorFilter.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint = inactiveTint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then refreshes
     * the icon and stores the mode under "PLAYLIST_MODE". It shows message only when one is given;
     * menu selections pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as this activity, that list was already
                // shuffled above. The service's list is shuffled again only when there is no
                // activity playlist or hasSameOrder returns false for the two.
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the value before returning, and getShuffleMode reads it back from
                // these preferences on its next call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable, and ONE_TRACK uses the repeat-one
     * drawable. OFF ends with the inactive tint and the other two with the active tint applied
     * after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int tint = inactiveTint;
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(primary);
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: it updates the service first, then the activity's
     * playlist, the icon, the "REPEAT_MODE" preference and an optional toast. Track order is left
     * as it is.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener that switches on which. Dismissing with back or an outside
     * touch runs cancelListener instead, so callers reset their pending state in both.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Play and pause occupy the same place, and one shows while the other is gone. Pause shows
     * only when playing is true and the service is on this playlist, so playback from another
     * screen still shows play here. Both buttons are looked up lazily.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new list is handed over directly. If the service's
        // list equals the activity's playlist, only the player state is copied; the receivers
        // assign playlist to newPlaylist before calling this. An unrelated service playlist makes
        // this return without touching the service. Otherwise the service's current track is
        // located in the new list before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int svcCurrentIndex = svcPlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // reports as current. Otherwise that item is searched in the new list, first
                    // with indexOf, then with indexOfUri on its URI. For example, a track current
                    // at index 3 that sits at index 5 in the new list yields 5.
                    if (svcCurrentIndex == -1 || !AudioItem.areSame(
                        svcPlaylist.getItem(svcCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            svcCurrentIndex = newPlaylist.indexOf(currentTrack);
                            if (svcCurrentIndex == -1) {
                                svcCurrentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            svcCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range is ignored, and the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(svcCurrentIndex)) {
                        newPlaylist.setCurrentIndex(svcCurrentIndex);
                    }
                }
                // take over the state of the service's player
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset so the handover itself never seeks within the current track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast instance is reused and given new text, so a quick series of messages replaces the
     * visible text rather than queuing separate toasts.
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
     * White means no usable color was given. activeTint then comes from the toolbar theme's
     * primary color when that theme attribute exists, and otherwise keeps its previous value; any
     * other color is used directly. inactiveTint is derived from activeTint through the toolbar
     * theme, or equals it when there is no theme. Transport buttons and time texts get the active
     * tint, and the shuffle and repeat icons the inactive one until updateShuffleIcon or
     * updateRepeatIcon repaint them.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context color = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.activeTint = ThemeUtils.getPrimaryColor(color);
            }
        } else {
            this.activeTint = toolbarColor;
        }
        this.inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context color = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveTint = ThemeUtils.getInactiveColor(color, activeTint);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeTint);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeTint);
        }
    }

    /**
     * Accepts the three RingtoneManager types used by setRingtoneFor; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A bare playlist
     * carrying the path, the current modes and this class name as id is handed over through
     * setCurrentPlaylist. The EXPAND intent then names the four resource arrays and the JSON file
     * and asks for a save afterwards. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alneza.zik.Audio629009.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio629009_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio629009/playlist_1074933_794668_629009";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The path and id match the builder in onCreate, so resource-built and manager-built lists
        // for this screen carry the same path and id.
        builder.id = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio629009_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629009_track_files);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629009_track_titles);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629009_track_descriptions);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629009_track_types);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629009_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, showRefreshAction only sets progressWhenReady,
        // and onCreateOptionsMenu expands the spinner later.
        showRefreshAction();
    }

    /**
     * Attaches the current playlist to the list view, creating the adapter on first use with this
     * activity as listener, and restores the saved scroll position. It then resolves a pending
     * autoplay against the service. Without a list view nothing else runs, and without a playlist
     * or service the autoplay fields stay as they are.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629009));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
        } else {
            return;
        }
        if (playlist != null && audioService != null) {
            // if there is an autoplay track index set
            if (autoPlayTrack >= 0) {
                boolean autoplayTrackChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused with a different
                // playlist in the service. A service paused on this same playlist is not
                // restarted, yet the requested index is still consumed below.
                if (audioService.isStopped() || audioService.isPaused() && autoplayTrackChanged) {
                    // autoplay the requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean trackChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && trackChanged) {
                    // autoplay the first track
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay the method ends here, leaving autoPlayPending
                // untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Uses a fixed preferences file name, unlike the per-activity getPreferences file used for
     * scroll state; the shuffle and repeat keys live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alneza.zik.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins whenever getPrefs returns a file, because loadRepeatMode falls
     * back to OFF for a missing key. The playlist, the service and the final OFF are consulted
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * Reads the "listIndex" that saveListState wrote to the activity's own preferences file and
     * scrolls there; with nothing saved the index is 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). It also stores
     * the playlist's player state name and current index. onPause and the refresh action call it
     * so the list can return to the same row.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int index = 0;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position != -1) {
            index = position;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int playlistIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", playlistIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * Gates most UI updates: the service must exist and isSamePlaylist must accept its playlist,
     * so progress and state broadcasts for playback from another screen are ignored here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as cellular, so the ringtone item is offered. Otherwise
     * any phone type other than PHONE_TYPE_NONE counts.
     */
    private boolean isCellularNetwork() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists,
     * progressWhenReady records the request, so onCreateOptionsMenu and saved state can replay it.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even with no menu item, so a later menu creation does not show the
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    /**
     * Rebuilds the player area from the service. With the service on this playlist and holding a
     * track, it sets the seek range, title and times, starts the once-a-second progress updates
     * and installs the seek listener; with no track only the progress is zeroed. Otherwise
     * everything is reset to "0:00" and the no-track text, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or the
                    // no-track text is showing, so text set by broadcasts, such as an error
                    // message, is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no known position and is shown as 0:00; the total
                    // time below treats -1 the same way.
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Starts progressRunnable only while playing; the runnable reposts itself
                        // each second until the service stops playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by progressRunnable and
                        // the broadcasts, so only drags seek. A drag while the service is on
                        // another playlist just moves the time text.
                        if(fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                // Also reached while the service is not yet bound; the rows are redrawn so they
                // reflect the reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view cannot be found, so onSaveInstanceState can keep the text and
        // updatePlaybackUi can compare it with the no-track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String timeString) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void savePlaylist() {
        // Saves the in-memory list to "Audio629009_playlist.json". The list reaches the manager
        // through setCurrentPlaylist before the SAVE intent is sent, the same hand-off
        // expandPlaylist uses.
        Intent intent = new Intent(
                "com.alneza.zik.Audio629009.PlaylistManager.action.SAVE",
                null,
                this,
                Audio629009_PlaylistManager.class
        );
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629009_playlist.json");
        // pass the in-memory playlist
        Audio629009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String timeString) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Does nothing when the time view has never been looked up. Otherwise the timer is stopped and
     * the text forced visible, since stopping mid-blink could leave it hidden.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service's position into the seek bar and time text, then reposts itself after
     * 1000 ms while the service is still playing, so updates end by themselves when playback
     * pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Marks index as current in the activity's playlist and takes the item from the adapter. Only
     * when both item and service exist does it hand the playlist to the service and send the play
     * action with TRACK_INDEX. Without a service the index still changes but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes setTrackTitle look the title view up again on its next call.
            trackTitleView = null;
            // After a disconnect the service is bound again with the same intent; while still
            // bound, the controls are refreshed at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are dropped here, before playTrack can change the current index.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item uses the playlist position as its item id, which onContextItemSelected reads back
     * as a track index. Track info is offered only when the position holds an item, and the
     * ringtone item only on a device isCellularNetwork accepts. Every other item appears only when
     * its show flag is set.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && isCellularNetwork()) {
                menu.add(CONTEXT_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(CONTEXT_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629009_activity_title);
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
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Handles only the return from the write-settings page. If access is now granted and a request
     * is pending, requestSetSound resumes it and may still ask for the storage permission; if
     * access is still missing, the pending request is dropped. Every result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestSetSound(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, while pause and stop
     * act on whatever the service is playing. Previous and next go to the service only when it
     * plays this playlist; otherwise they just move the local current index and redraw. Shuffle
     * toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // 0 applies only when there is no playlist; otherwise the playlist's current
                    // index is passed as it is.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);
                    intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle runs OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, and setRepeatMode persists each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Every track context item is added with the playlist position as its item id (see
     * onCreateItemContextMenu), so `id` below is a track index, not a menu resource id.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Ringtone, notification and alarm first need write-settings access, or
        // requestWriteSettings asks for it; requestSetSound then checks storage. Track info stores
        // the track and opens dialog 3, whose onPrepareDialog starts the lookup. Download,
        // download-and-play and delete use the bound AudioCacheService when present and otherwise
        // send it an intent. Any handled group returns true even when its guards skip the action.
        int id = item.getItemId();
        // -1 means the item carries no track position, so it goes to super.
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_GROUP_RINGTONE:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_RINGTONE, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM_SOUND:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if(track != null) {
                            gettingTrackInfoItem = track;
                            // The progress dialog appears first; preparing it starts the loader,
                            // and showTrackInfo later removes it and shows dialog 2.
                            showDialog(3); // getting track info
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if(audioItem != null) {
                                String nowPlaying = describeNowPlaying(audioItem);
                                // When the described text is empty, the fallback uses the label
                                // ColorUtils gives for fallbackColor.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackColor));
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
                // Queues a download that starts playback when done. The play request is a
                // PendingIntent for AudioService carrying the track index, playlist id, manager
                // prefix, optional title and a second PendingIntent that reloads the saved
                // playlist. That PendingIntent goes to the cache service. Only downloadable items
                // that are not live streams qualify.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents from
                            // matching earlier ones; with flags 0, a match would return the
                            // existing PendingIntent with its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String name = audioItem.title;
                            Intent playIntent = new Intent("com.alneza.zik.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio629009_PlaylistManager.getPrefix());
                            if (name != null && !name.isEmpty()) {
                                playIntent.putExtra("com.alneza.zik.extra.TITLE", name);
                            }
                            Intent loadIntent = Audio629009_PlaylistManager.createLoadIntent(this,
                                    "Audio629009_playlist.json");
                            playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the bound service, the PendingIntent goes to download.
                                // Without it, the same request travels as a DOWNLOAD intent with
                                // AUTOPLAY true, which starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.alneza.zik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.alneza.zik.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                    intent.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download without autoplay: the bound service's downloadFile, or else
                            // a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.alneza.zik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alneza.zik.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    // Works only through a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups end in playTrack for the chosen index.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_CACHED:
                    playTrack(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_GROUP_PAUSE:
                    if(audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this playlist and the
                        // chosen row is its current track, so the menu on another row does
                        // nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if(audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the current track of this playlist, the service seeks to 0 and the cache's
                // stored progress for the URI is reset. For any other track only the stored
                // progress is reset, which needs the cache service. The list is redrawn only if
                // one of these ran.
                case CONTEXT_GROUP_RESTART:
                    if(audioService != null && playlist != null) {
                        boolean handledStream = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            handledStream = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            handledStream = true;
                        }
                        if (handledStream) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.alneza.zik.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alneza.zik.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to super, whose result is returned.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Sets up in this order: music controls from a ViewStub, button listeners, the list and layout
     * manager, saved state, the autoplay extra, then the playlist source, volume stream, ad,
     * rotation and theme colors. A list that is not expandable is built at once from resources. An
     * expandable one is loaded asynchronously, or left to a load already running in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629009_activity_title);
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own XML instead of taking
            // a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation returns null, the stub is hidden instead.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if(previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size, so it need not re-measure the container for them.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        // Only the initial -1 is replaced by the accent color.
        if (fallbackColor == -1) {
            fallbackColor = ColorUtils.getAccentColor(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the track info dialog was showing or a lookup was
        // pending, so either one can carry on after recreation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending lookup item restored here is picked up again when dialog 3 is prepared.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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
            // The restored title goes into the view right away; null means no title was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is switched off here, so the connection callback and
        // refreshPlaylistView act only on autoPlayTrack from the intent.
        autoPlayPending = false;
        // When the manager already reports a load in progress, no second load starts, and that
        // load's PLAYLIST_LOADED broadcast fills the list.
        if(!Audio629009_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager. Other lists are built from the resource
            // arrays synchronously and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629009_track_types, R.array.Audio629009_track_files);
            if(playlistExpandable) {
                // load the saved playlist
                refreshNeeded = true;
                long maxAge = 86400000L; // default: 1 day
                // Track info that was on screen or pending during recreation sets the maximum age
                // to 0 instead of one day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder config = new Playlist.PlaylistBuilder(this);
                config.path = "Audio629009/playlist_1074933_794668_629009";
                config = config.fromResources(this, R.array.Audio629009_track_files, 
                    R.array.Audio629009_track_titles,
                    R.array.Audio629009_track_descriptions,
                    R.array.Audio629009_track_types);
                config.source = Playlist.PlaylistSource.AUTOMATIC;
                config.shuffleMode = getShuffleMode();
                config.repeatMode = getRepeatMode();
                config.id = getClass().getName();
                playlist = config.build();
                refreshPlaylistView();
            }
        } else {
            // Recomputed only on a fresh start; after recreation the restored flags stay. The
            // chained assignment gives refreshNeeded and playlistExpandable the same value.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio629009_track_types, R.array.Audio629009_track_files);
            }
            // An expansion already running shows the refresh spinner again.
            if (Audio629009_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing white makes applyThemeColor take the toolbar theme's colors;
        // onToolbarSwatchReady later applies the palette color.
        applyThemeColor(Color.WHITE);
    }

    /**
     * Managed dialogs: 2 shows track info from the trackInfo fields, and 3 is an indeterminate
     * progress dialog shown while a lookup runs. Their content is filled in onPrepareDialog, which
     * runs on each show, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a recreated activity
                            // does not treat a dismissed dialog as still showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running loader and removes
                        // the dialog, so the next showDialog(3) builds it anew. With no task
                        // running, nothing is reset.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3); // getting track info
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
     * When enabled, share is an always-visible action; otherwise it is removed. The refresh item
     * is kept only when the list can be refreshed, and its reference lets showRefreshAction expand
     * it later. A spinner requested before the menu existed is expanded here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload with the inflater and false, not the
        // platform's onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running track info loader and stops the blink timer. The player service is unbound
     * in onStop; here only its reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }
    
    /**
     * refresh saves the scroll row and then re-expands the list. The shuffle items return false so
     * super also sees them, and the repeat items count as handled only with a playlist. share
     * prefers the service's now-playing text and adds the URI of a remote item, then falls back to
     * the playlist's current track and finally to the color label. stop sends the stop action to
     * whatever the service is playing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track text is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current index.
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and handled ones that return false, fall through to super.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * The list row is saved on each pause so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Reset here; onRetainCustomNonConfigurationInstance sets it, so it is true from that call
        // until the next pause.
        retainingConfig = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream status and description shows its heading,
     * divider line and text when its value is non-empty, and hides all three otherwise. The title
     * falls back to a no-title text. For dialog 3 it picks a loader for gettingTrackInfoItem and
     * starts it, or posts an error runnable when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String value;
        if (id == 2) { //track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    value = trackInfoTitle;
                    if (value == null || value.length() <= 0) {
                        value = getString(R.string.track_has_no_title);
                    }
                    textView.setText(value);
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean done = false;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                    done = true;
                }
                if (!done) {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                done = false;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                    done = true;
                }
                if (!done) {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                done = false;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                    done = true;
                }
                if (!done) {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                done = false;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                    done = true;
                }
                if (!done) {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                done = false;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out, restoring
                        // the trackInfoScrollY saved before recreation; showTrackInfo sets it to 0
                        // for a new track.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    done = true;
                }
                if (!done) {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // getting track info
            if (gettingTrackInfoItem != null) {
                final AudioItem trackInfoItem = gettingTrackInfoItem;
                // Live streams fetch their status with StreamStatusTask unless their URI equals
                // lastBadHtml; in that case the dialog opens at once with empty status.
                if (trackInfoItem.type.isLiveStream()) { // live stream
                    if (isNewHtml(trackInfoItem.uri)) {
                        gettingTrackInfoItem = trackInfoItem;
                        StreamStatusTask.LoadCallback trackInfoListener = new Audio629009_StreamInfoCallback(this, trackInfoItem);
                        StreamStatusTask task = new StreamStatusTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(trackInfoItem.uri);
                    } else {
                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = trackInfoItem;
                    TrackInfoCallback trackInfoListener = new Audio629009_TrackInfoCallback(this, trackInfoItem);
                    // Assets are opened from the APK, with the playlist folder prefixed when it is
                    // non-empty: "a.mp3" in folder "music" opens "music/a.mp3".
                    if (trackInfoItem.isAsset()) { // local asset
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String path = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed. The catch then clears the lookup state and posts
                            // Audio629009_EmptyTrackInfoRunnable on the handler.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            final Handler theHandler = handler;
                            if (theHandler != null) {
                                theHandler.post(new Audio629009_EmptyTrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Any other track is read from its URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // With no pending item, for example after the lookup state was cleared, the error
                // runnable is posted instead.
                final Handler theHandler = handler;
                if (theHandler != null) {
                    theHandler.post(new Audio629009_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Each time the menu is about to show, checks the submenu entries that match the current
     * shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                // Starts at the off item, so an unmatched mode still checks off.
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * requestCode is the REQUEST_SET_* code requestSetSound used when asking, so a grant resumes
     * setRingtoneFor for pendingPosition with the matching type. An empty results array, which
     * arrives when the prompt is interrupted, counts as denied. The pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * When an expandable screen restarts, the ad is refreshed and the manager's status decides the
     * rest. An expanded list is expanded again, a saved list is reloaded if older than a day, and
     * any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629009_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // reload if over 1 day old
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each value written here is read back in onCreate under the same key. The dialog's scroll
     * offset is read from the live view only while the dialog is showing; otherwise no offset is
     * stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a lookup is pending; onCreate treats its presence as a track info
        // restore.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoContent = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoContent != null) {
                trackInfoScrollY = trackInfoContent.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind is active or requested, registers the three local
     * receivers if absent and refreshes the controls. Until onServiceConnected runs, audioService
     * may be null or a reference kept from before onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The stored player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.alneza.zik.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. Binding does not deliver the START
            // action to onStartCommand; only a startService call does that.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process, and it delivers
        // them on the main thread.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alneza.zik.broadcast.STATE_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
            filter.addAction("com.alneza.zik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
       
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alneza.zik.Audio629009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alneza.zik.Audio629009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alneza.zik.Audio629009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alneza.zik.Audio629009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alneza.zik.Audio629009.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Runs before the connection is made, so on a first start, with audioService still null,
        // it shows the reset state.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, then cancels the cache task
     * and unbinds the player so onStart binds again. It also unregisters the receivers and forgets
     * the cached title view and seek bar so they are looked up again. Finally it collapses the
     * refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio629009_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart issues a new bind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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
        hideRefreshAction();
    }

    /**
     * A white swatch leaves the controls' background unchanged; the title color is applied as the
     * tint in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor) {
        if (vibrantColor != Color.WHITE) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(vibrantTitleColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Reflects AudioService broadcasts in the player area, and drops them all unless the service
     * is playing this playlist. After a state change the list is redrawn so the rows show the new
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; // broadcast is irrelevant
            }
            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.alneza.zik.extra.STATE");
                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                // The state name extra goes through valueOf, so it must name a PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing already shows the pause button, stops blinking and zeroes the
                    // position before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused starts the blink timer on the current time.
                    case Paused: {
                        updatePlayControls(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                    // Playing reruns updatePlaybackUi, which restarts the once-a-second progress
                    // updates.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                    }
                    break;
                    // Stopped resets the position and controls and clears a shown track title to
                    // "", but leaves the no-track text in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                String nowPlayingText = intent.getStringExtra(
                    "com.alneza.zik.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track text. A non-empty text arriving while the
                // service is stopped is blanked, unless the no-track text is showing; then the new
                // text replaces it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("com.alneza.zik.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message nothing changes.
                String errorMessage = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                
            }
        }
    }
    
    /**
     * Installs playlists produced by the manager service. LOADED and EXPANDED both apply the
     * stored modes to the new list, sync it into the service and refresh the view and icons.
     * LOADED also writes the list back and refreshes the player area, while EXPANDED hides the
     * spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alneza.zik.Audio629009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service has no playlist or one matching ours
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // updateService was computed before playlist is replaced, so it compares the
                // service's list with the previous one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through the static current playlist, not through
                // the intent.
                Playlist loadedPlaylist = Audio629009_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes replace whatever the loaded file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved straight back so the applied modes are stored with the list.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.alneza.zik.Audio629009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.alneza.zik.Audio629009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service has no playlist or one matching ours
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio629009_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No savePlaylist here, because the EXPAND request already carried
                    // SAVE_AFTER_EXPANDING true.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager delivered no playlist, so an expansion always ends
                // the spinner.
                hideRefreshAction();
            } else if ("com.alneza.zik.Audio629009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.alneza.zik.Audio629009.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, by ending the spinner. valueOf needs the
                // name of a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.alneza.zik.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    
    /**
     * Runs in the background and brings each track's cache entry in line with the files on disk
     * and the service's playback. It clears download flags whose file is gone or whose cache is
     * disabled, starts queued downloads when auto-download is on, and marks the service's current
     * track as playing, streaming or paused. The activity field must be set before execute, since
     * doInBackground reads it without a check. The Boolean result tells onPostExecute whether to
     * redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio629009 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(activity.playlist != null) {
                if(activity.audioCacheService != null) {
                    boolean cacheEnabled = CacheSettings.isCacheEnabled();
                    boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                    if(activity.audioService != null) {
                        // currentPlaylist decides whether playback states are set. For another
                        // screen's playlist, only file checks and stale PLAYING or STREAMING
                        // states are handled.
                        boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem currentTrack;
                        // if service playlist and active playlist are the same
                        if(currentPlaylist) {
                           currentTrack = activity.audioService.getCurrentItem();
                        } else {
                           // AudioItem.empty() is compared instead of a real track when the
                           // service is on another playlist; isPlaying is also combined with
                           // currentPlaylist further down.
                           currentTrack = AudioItem.empty();
                        }
                        int trackCount = activity.playlist.size();
                        int i;
                        // isCancelled is checked before each track, so a cancel from onStop ends
                        // the loop early.
                        for(i = 0; i < trackCount && !isCancelled(); i++) {
                            AudioItem trackInfo = activity.playlist.getItem(i);
                            if(trackInfo != null) {
                                String sourceUri = trackInfo.uri;
                                boolean isPlaying = trackInfo.matches(currentTrack);
                                // Only URIs the cache reports as downloaded get the file and queue
                                // checks; the playback update at the end applies to each track.
                                if(activity.audioCacheService.isDownloaded(sourceUri)) {
                                    CacheItem item = activity.audioCacheService.getCacheItem(sourceUri);
                                    // A set download flag is cleared when the cache is disabled,
                                    // the entry has no file name, or the file is missing on disk.
                                    if(item.downloaded) {
                                        if(!cacheEnabled || activity.audioCacheService == null ||
                                                item.fileName == null || item.fileName.length() == 0 ||
                                                !(new File(activity.audioCacheService.getFilePath(item.fileName)).exists())) {
                                            activity.audioCacheService.setDownloadFlag(sourceUri, false);
                                            changed = true;
                                        }
                                    } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A DOWNLOADED state with a missing file, an empty name or
                                        // a disabled cache falls back to NONE; otherwise the
                                        // download flag is set to match. Either branch counts as a
                                        // change.
                                        if(!cacheEnabled || activity.audioCacheService == null ||
                                                item.fileName == null || item.fileName.length() == 0 ||
                                                !(new File(activity.audioCacheService.getFilePath(item.fileName)).exists())) {
                                            activity.audioCacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setDownloadFlag(sourceUri, true);
                                        }
                                        changed = true;
                                    }
                                    // update queued state
                                    CacheItem.CacheState cacheState = item.state;
                                    // Queued entries are handled only with auto-download on.
                                    // Otherwise, and for any other state, a PLAYING or STREAMING
                                    // entry that is not the service's current track becomes
                                    // STOPPED.
                                    if(!autoDownloadEnabled || cacheState !=
                                            CacheItem.CacheState.QUEUED) {
                                        if((cacheState == CacheItem.CacheState.PLAYING
                                                || cacheState == CacheItem.CacheState.STREAMING)
                                                && (!currentPlaylist || !isPlaying)) {
                                            // track is no longer playing
                                            activity.audioCacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    } else {
                                        // queued item: start its download
                                        if(trackInfo.isDownloadable()) {
                                            // Live streams are not downloaded even when they
                                            // report themselves downloadable.
                                            if(!trackInfo.type.isLiveStream()) {
                                                activity.audioCacheService.downloadFile(
                                                    trackInfo.uri);
                                            }
                                        }
                                    }
                                }
                                // The service's current track is marked STREAMING or PLAYING while
                                // it plays and PAUSED while it is paused; a service in any other
                                // state leaves the entry as it is.
                                if(currentPlaylist && isPlaying) {
                                    // track is the service's current track
                                    if(activity.audioService.isPlaying()) {
                                        if(activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if(activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(sourceUri,
                                            CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a player service only the file checks run, and no playback state
                        // changes.
                        int trackCount = activity.playlist.size();
                        int i;
                        for(i = 0; i < trackCount && !isCancelled(); i++) {
                            AudioItem trackInfo = activity.playlist.getItem(i);
                            if(trackInfo != null) {
                                String sourceUri = trackInfo.uri;
                                if(activity.audioCacheService.isDownloaded(sourceUri)) {
                                    CacheItem item = activity.audioCacheService.getCacheItem(sourceUri);
                                    if(item.downloaded) {
                                        if(!cacheEnabled || activity.audioCacheService == null ||
                                                item.fileName == null || item.fileName.length() == 0 ||
                                                !(new File(activity.audioCacheService.getFilePath(item.fileName)).exists())) {
                                            activity.audioCacheService.setDownloadFlag(sourceUri, false);
                                            changed = true;
                                        }
                                    } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if(!cacheEnabled || activity.audioCacheService == null ||
                                                item.fileName == null || item.fileName.length() == 0 ||
                                                !(new File(activity.audioCacheService.getFilePath(item.fileName)).exists())) {
                                            activity.audioCacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setDownloadFlag(sourceUri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else if(activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return changed;
        }
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            // A cancelled task does not redraw the list.
            if(!isCancelled()) {
                if(changed && activity.playlistView != null) {
                    RecyclerView.Adapter rvAdapter = activity.playlistView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
}
