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
import android.content.res.Resources;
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

public class Audio629008 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener, TrackInfoHost {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen of the "material" style can be reached from here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means unset. onCreate replaces it with ColorUtils.getAccentColor.
     */
    int defaultColor = -1;

    /**
     * These three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a null field means that receiver is not currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds a ringtone request across the system settings screen and the storage permission
     * dialogs; -1 in both fields means nothing is pending. Along the context menu path the second
     * field carries the playlist row position rather than a RingtoneManager type, because that is
     * what onContextItemSelected passes in.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next player connection or refreshPlaylistView starts track 0; onCreate resets
     * it to false, and it is cleared again once that playback starts.
     */
    private boolean pendingReload;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found. It is also kept in the saved
     * instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action or removes it; it is true only
     * for playlists the manager can expand.
     */
    private boolean refreshNeeded;
    /**
     * Set from Playlist.isExpandable on the track resource arrays; it controls whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private AudioCacheApi cacheLookup;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * playerBound turns true only in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called; checking both keeps onStart from binding twice while a connection is
     * still pending. onStop resets both.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * used once, by the player connection or by refreshPlaylistView, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * configuration change in progress.
     */
    private boolean configChanging;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Mirrors the text last given to setTrackTitle even when the view is missing; the receivers
     * compare it with the no_track string, and it survives rotation through the saved state.
     */
    private String statusText;
    /**
     * Both colours start at this fixed value and are replaced by setColors, which onCreate calls
     * and onToolbarSwatchReady calls again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Created when the activity is constructed, so its callbacks run on the main thread; fetch
     * callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * True only for a non-null value that differs from lastErrorHtml; for example, with
     * lastErrorHtml "a", the input "a" gives false, "b" gives true and null gives false.
     */
    private boolean isNewErrorHtml(String errorHtml) {
        return !((errorHtml == null) || errorHtml.equals(lastErrorHtml));
    }

    /**
     * The URI for which live-stream info should not be fetched again. It is saved under
     * "LastBad7Html". Because it is volatile, a write through setLastBadHtml from any thread is
     * visible to the UI thread that reads it.
     */
    volatile String lastErrorHtml;

    /**
     * Records a stream URI; in onPrepareDialog a live stream whose URI equals it shows empty
     * stream info instead of starting a network fetch.
     */
    public void setLastBadHtml(String url) {
        lastErrorHtml = url;
    }

    /**
     * Flipped on each blinker tick; it selects whether the current-time view is shown or hidden on
     * the next tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * The track info dialog's content is cached in these fields and saved in onSaveInstanceState,
     * so the dialog can be rebuilt with the same text and scroll offset after the activity is
     * recreated.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched; after restore, a non-null value makes onCreate ask
     * for a fresh playlist load with a max age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;

    private int displayRotation = -1;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareAsAction also decides whether the share menu item
     * stays.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * True only when the service is bound and holds the same playlist as this screen according to
     * isSamePlaylist; most playback UI updates and the service's broadcasts are gated on it.
     */
    private boolean isCurrentPlaylistActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M) onward; on earlier releases the check is
     * skipped and the method returns true.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Assumes a phone radio when no TelephonyManager is available; only an explicit
     * PHONE_TYPE_NONE gives false. That result hides the ringtone context entry and blocks setting
     * a ringtone.
     */
    private boolean hasPhoneService() {
        boolean hasIt = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasIt = false;
        }
        return hasIt;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or removed card returns false, and setRingtone then
     * refuses to proceed.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu does not exist yet, progressPending stays true so onCreateOptionsMenu can start
     * the spinner later; otherwise the request is used up at once by expanding the action view.
     */
    private void startRefreshAnimation() {
        progressPending = true;
        if (refreshMenuItem != null) {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view if the menu exists and clears progressPending in either case, so a
     * later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Shows exactly one of the two buttons: pause only when playback is running and the service
     * holds this playlist, play otherwise. The views are looked up on first use because onStop
     * clears some cached views.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPausing = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPausing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPausing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so saved state and later comparisons see the
     * text even when the title view is not in the layout.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reads the "listIndex" that saveListPosition stored in this activity's private preferences,
     * defaulting to 0, and scrolls the list there.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index
     * when a playlist exists; commit writes synchronously before returning. Nothing is stored
     * while layoutManager is null.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If no item is completely visible, fall back to the top of the list
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Always returns "audio_event", since "Audio" is lower-cased and "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks preconditions in order: mounted storage, a playlist, a valid item, not a live stream,
     * and a phone radio for the ringtone type. Each failure shows its own toast. On success the
     * work goes to SetRingtoneService with the item, the playlist folder and the type, and the
     * service's result arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneServiceIntent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneServiceIntent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneServiceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(typeLabel);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Saves the request before leaving for the system's write-settings screen for this package;
     * onActivityResult resumes from the saved fields when the user returns. Declining or
     * cancelling clears them.
     */
    private void requestWriteSettingsThenSetRingtone(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.alneza.zik"));
                        startActivityForResult(permissionIntent, REQUEST_SYSTEM_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Callers pass the playlist row position as the second argument, and it reaches setRingtone as
     * the position. There are three paths: a rationale dialog that then requests storage
     * permission, a direct permission request, or immediate work when the permission is already
     * granted. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a ringtone type.
     */
    private void setRingtoneWithPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode rather than the parameter,
                                // because this runs later from the dialog callback.
                                ActivityCompat.requestPermissions(Audio629008.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type; for example,
                // REQUEST_NOTIFICATION_SOUND with row 5 becomes setRingtone(5, TYPE_NOTIFICATION).
                case REQUEST_RINGTONE: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Only the already-granted path clears the pending fields here; the other paths leave
            // them for onRequestPermissionsResult or the dialog callbacks.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and it is shown
     * again.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * A baseColor of -1 means the active colour comes from the toolbar theme's primary colour; if
     * that theme attribute is 0, the previous activeColor is kept. The inactive colour is derived
     * from the active one through the same theme, and the controls are then tinted: shuffle and
     * repeat get the inactive colour, everything else the active one.
     */
    private void setColors(final int baseColor) {
        if (baseColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = baseColor;
        }
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * On connect, the service instance is taken from the binder's serviceRef, and then the
     * playlists are reconciled between activity and service.
     */
    private ServiceConnection playerConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef, which can yield null,
            // and every later use below checks for that.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            playerBound = true;
            // Runs before the playlist reconciliation below, so it reflects whatever playlist the
            // service already holds.
            refreshPlaybackUi();
            if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist serviceList = audioService.getPlaylist();
                // If the service has no tracks, it takes this screen's playlist without
                // auto-resume, starting at position 0.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // For the same list, the activity adopts the service's instance, so local and
                    // service changes act on one object, and the adapter is pointed at that
                    // instance.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter currentAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.setPlaylist(serviceList);
                    }
                }
                // A track requested by the launching intent takes priority over a pending reload;
                // both flags are cleared after use.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingReload = false;
                }
                else if (pendingReload){
                    playTrack(0);
                    pendingReload = false;
                }
            }
            // The icons are refreshed last because getShuffleMode and getRepeatMode can fall back
            // on the service or the playlist that was just reconciled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * On connect, sets the service's cache key to "audio_cache.dat" and calls mergeAndDelete with
     * this activity's own cache file name. Disconnecting clears the bound flag and cacheLookup.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheKey("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio629008_cache.dat");
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheLookup = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible; it is started while
     * playback is paused and stopped by stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Only acts when the time view has been found, and it always leaves the view visible so a stop
     * during the hidden phase does not leave the time invisible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty; otherwise it
     * checks the file at the path the service gives for that name.
     */
    private boolean cacheFileExists(final String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Loads the ad into the content ad layout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist object goes to the manager through the static setCurrentPlaylist; the intent
     * carries only the action and the target file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.alneza.zik.Audio629008.PlaylistManager.action.SAVE", null, this, Audio629008_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629008_playlist.json");
        Audio629008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist. A max age of 86400000 ms is one day; 0 is
     * passed when a fresh load is required.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.alneza.zik.Audio629008.PlaylistManager.action.LOAD", null, this, Audio629008_PlaylistManager.class);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629008_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist that has only a path, modes and id, and passes the
     * resource array ids to expand from, asking it to save afterwards. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.alneza.zik.Audio629008.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629008_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio629008/playlist_1074933_794668_629008";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, and the same id is used when onCreate builds
        // the list from resources.
        builder.id = getClass().getName();
        Audio629008_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629008_track_files);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629008_track_titles);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629008_track_descriptions);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629008_track_types);
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629008_playlist.json");
        intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629008_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only the write-settings return is handled here. If the permission is now granted, the stored
     * request re-enters setRingtoneWithPermission, which proceeds to the storage permission step;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // The player type is read again on each start.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to player
        if (!playerBound && !bindRequested) {
            // The bind intent carries the START action and a player type of 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindRequested = true;
            final Intent intent = new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they receive only broadcasts
        // sent inside this app process.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.alneza.zik.Audio629008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alneza.zik.Audio629008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alneza.zik.Audio629008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alneza.zik.Audio629008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alneza.zik.Audio629008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Run at the end of onStart so the controls reflect the service state even before the
        // connection callback fires.
        refreshPlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands again, and SAVED reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629008_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, and unregisters all three receivers. It also clears the
     * cached title and seek bar views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio629008_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop sync task
        if ((cacheSyncTask != null)) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind player
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata fetch and drops the service reference before the activity goes
     * away; the blinker is stopped so it no longer touches the time view.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, plus the URI for remote items; without a track
     * it uses the playlist's current item, and if the text is still empty it falls back to a label
     * derived from defaultColor. The shuffle entries set isHandled to false, so super also
     * receives them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText;
                final StringBuilder shareTextBuilder = new StringBuilder();
                if ((audioService != null) && audioService.hasTrack()) {
                    final String playerText = audioService.getNowPlayingText();
                    if ((playerText != null) && (playerText.length() > 0) && !playerText.equals(getString(R.string.no_track))) {
                        shareTextBuilder.append(getString(R.string.listening_to, playerText));
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareTextBuilder.length() > 0) {
                            shareTextBuilder.append(" ");
                        }
                        shareTextBuilder.append(audioItem.uri);
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final String playerText = buildNowPlayingText(playlist.getCurrentItem());
                    shareTextBuilder.append(playerText);
                }
                shareText = shareTextBuilder.toString();
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    isHandled = false;
                }
                break;
            }
            // The list position is saved before expanding, so the refreshed list can scroll back
            // to it through refreshPlaylistView.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                isHandled = false;
                break;
            }
        }
        // Returns true for handled items; otherwise the result comes from super.
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen loses focus, and ends the configuration-change
     * window opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * A baseColor of -1 leaves the controls background as it is; paletteColor goes to setColors,
     * where -1 again means using the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int baseColor, final int paletteColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            // Set color of controls layout
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        setColors(paletteColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on, and repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Set shuffle and repeat menu items.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem menuItem = shuffleMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem menuItem = repeatMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked because a single permission is requested.
     * pendingRingtoneType holds the row position stored by setRingtoneWithPermission. The pending
     * fields are cleared for every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The seek bar is looked up again on each call. When this playlist is active, its max is set
     * to the duration, its progress and the time labels are set (a position or duration of -1
     * shows "0:00"), and progressRunnable is scheduled while playing. Otherwise all controls are
     * reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing meaningful is shown
                    // yet, so a message such as an error text is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        final String curText = audioService.getNowPlayingText();
                        setTrackTitle(curText);
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when this playlist is active, but the time label follows
                // the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable seekbar when no player
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list rows are redrawn so no row keeps showing a playing state once the
                // player is gone.
                final RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Uses a preferences file named by PREFERENCES_NAME for the shuffle and repeat modes, separate
     * from the activity-private file that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * loadShuffleMode returns the stored mode, or SEQUENTIAL by default, whenever preferences
     * exist, so the playlist and service fallbacks apply only when getAppPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            final String modeName = appPreferences.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * As with shuffle, the default is OFF, and an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            final String modeName = appPreferences.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint to the active colour;
     * SEQUENTIAL and any other value reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS first applies the theme's primary
     * colour as a filter, but the active SRC_IN filter set after the switch replaces it.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, then persists it and shows
     * the message. The service list is reshuffled only when its order differs from the local one,
     * so one shared instance is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only reshuffle the service's list when it is not the list shuffled above
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter and the local playlist through its field;
     * the mode is then persisted so getRepeatMode returns it on the next read.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Play gives the service this playlist and the current index. Previous and next go through the
     * service only when this list is active; otherwise they just move the local cursor and redraw.
     * Shuffle toggles between its two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play button.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause button.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The local index is set first, then the item is read from the adapter, so nothing is played
     * when there is no adapter or no item at that position. Without a connection, the same play
     * intent is also used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(final int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        AudioItem audioItem = null;
        final PlaylistAdapter currentAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (currentAdapter != null) {
            audioItem = currentAdapter.getItem(trackPosition);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alneza.zik.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // Dropping the cached view makes the next title update look it up again.
            trackTitleView = null;
            if (!playerBound) {
                // Bind to the service.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Runs once a second while the service reports playing and stops rescheduling by itself once
     * playback stops; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a click on a row the adapter cannot place, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id names the action, which is how
     * onContextItemSelected decodes the choice. The ringtone entry also needs a phone radio, and
     * the header falls back to a generic title when the item is null.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a metadata fetch finishes. The task references are cleared at once, and the
     * dialog work is posted to the main-thread handler. For a live stream with info, the song
     * title goes under the track title separated by two line breaks, for example "Radio" and
     * "Song" become "Radio", a blank line, then "Song". Artist, album and year are always blanked,
     * and the scroll resets to the top.
     */
    public void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    String shoutcastText = "";
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        final String lineSep = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 is shown as offline and any other value as online; the
                        // listener counts and bitrate follow on separate lines.
                        final String statusText = (shoutcastInfo.status == 0) ?
                                getString(R.string.metadata_status_offline) :
                                getString(R.string.metadata_status_online);
                        shoutcastText = statusText + lineSep +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, as set in
     * onCreateItemContextMenu. An id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_GROUP_TRACK_INFO: {
                    // Storing the item and showing the progress dialog is enough, because
                    // onPrepareDialog for that dialog starts the fetch.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Without write-settings permission, the user is first sent to the system
                        // screen; with it, the flow goes straight to the storage permission step.
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(Audio629008.REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsThenSetRingtone(Audio629008.REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(Audio629008.REQUEST_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsThenSetRingtone(Audio629008.REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(Audio629008.REQUEST_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsThenSetRingtone(Audio629008.REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Group 15 has no named constant and is handled exactly like play.
                case CONTEXT_GROUP_PLAY:
                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_GROUP_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the service holds this playlist and the
                            // chosen row is its current track; otherwise the entry does nothing.
                            boolean audioServicePlaylistMatchedPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (audioServicePlaylistMatchedPosition) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_STOP: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean audioServicePlaylistMatchedPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (audioServicePlaylistMatchedPosition) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_RESET_PLAYBACK_TIME: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean positionReset = false;
                            // For the current track of the active list, the player seeks to 0 and
                            // the cached progress is cleared. For any other row, only the cached
                            // progress is reset, and that needs a bound cache service. The list is
                            // redrawn only when something was reset.
                            boolean audioServicePlaylistMatchedPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (audioServicePlaylistMatchedPosition) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                                }
                                positionReset = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                positionReset = true;
                            }
                            if (positionReset) {
                                final RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                                if (currentAdapter != null) {
                                    currentAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        // Only downloadable, non-live items qualify. A bound cache service is
                        // called directly; otherwise the request is sent to AudioCacheService as a
                        // DOWNLOAD intent with autoplay off.
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alneza.zik.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem item3 = playlist.getItem(position);
                        if ((item3 != null) && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            // Builds a PendingIntent that plays this row through AudioService,
                            // carrying the playlist id, the manager prefix and a nested
                            // PendingIntent that reloads the saved playlist. The cache service
                            // fires it when the download completes. Each PendingIntent gets its
                            // own request code from IdGenerator.next(), because the system treats
                            // PendingIntents with equal intents and request codes as the same one.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item3.title;
                            final Intent playIntent = new Intent("com.alneza.zik.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX", Audio629008_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.alneza.zik.extra.TITLE", title);
                            }
                            final Intent loadPlaylistIntent = Audio629008_PlaylistManager.createLoadIntent(this, "Audio629008_playlist.json");
                            playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item3.uri, false, true, pendingIntent);
                                }
                                else {
                                    final Intent intent3 = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.alneza.zik.extra.FROM_URI", item3.uri);
                                    intent3.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent3);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            // Cancelling needs a bound cache service; unlike download and delete,
                            // there is no intent path when it is not bound.
                            final AudioItem item4 = playlist.getItem(position);
                            if (item4 != null) {
                                audioCacheService.cancelDownload(item4.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        final AudioItem item5 = playlist.getItem(position);
                        if (item5 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item5.uri);
                            }
                            else {
                                final Intent intent5 = new Intent("com.alneza.zik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.alneza.zik.extra.FROM_URI", item5.uri);
                                this.startService(intent5);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into their ViewStub, wires the buttons, sets up the list, and restores
     * dialog and title state. It then either builds the playlist at once from resource arrays or
     * asks the manager to load it. When the manager is already loading or expanding, the activity
     * waits for its broadcast instead of starting another request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629008_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getAccentColor(this);
        }

        // Restore UI state
        boolean attemptingLoad = false;
        // Restores everything onSaveInstanceState wrote, including the refresh and spinner flags,
        // so the options menu is rebuilt the same way.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                attemptingLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so a rotation does not start
        // playback again.
        if ((intent != null) && (savedInstanceState == null)) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingReload = false;
        if (!Audio629008_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629008_track_types, R.array.Audio629008_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 forces a fresh load when a track info dialog is shown or pending;
                // otherwise a saved list up to one day old (86400000 ms) is accepted.
                final long maxAge = (trackInfoShowing || attemptingLoad) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            }
            else {
                // Non-expandable lists come straight from the four resource arrays, with the same
                // path and id that expandPlaylist uses.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio629008/playlist_1074933_794668_629008";
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio629008_track_files, R.array.Audio629008_track_titles, R.array.Audio629008_track_descriptions, R.array.Audio629008_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh launch while the manager is busy, the flags are still derived from the
            // resources; after a restore the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629008_track_types, R.array.Audio629008_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio629008_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad banners to the screen
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours come from the theme until onToolbarSwatchReady supplies palette colours.
        setColors(-1);
    }

    /**
     * The share item is shown as an action only when shareAsAction is set. The refresh item is
     * kept only when refreshNeeded is set, and a spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static final String PREFERENCES_NAME = "com.alneza.zik.AudioActivity";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The scroll offset is saved only while the track info dialog is showing; otherwise the key is
     * absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For track info, each section is shown only when its text is non-empty, and a missing title
     * shows the no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is restored through post so it runs after layout; it happens
                        // only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        }
        else if (id == DIALOG_GETTING_METADATA) {
            // Starts the fetch that ends in showTrackInfo. A live stream whose URI equals
            // lastErrorHtml skips the network and shows empty stream info.
            final AudioItem item = pendingItem;
            if (item != null) {
                final String trackPath = item.uri;
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(trackPath)) {
                        pendingItem = item;
                        final StreamStatusTask.LoadCallback streamListener = new TrackInfoLoadCallback(this, item);
                        metadataTask = new StreamStatusTask(streamListener);
                        metadataTask.execute(trackPath);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final TrackInfoCallback listener = new TrackInfoFetchCallback(this, item);
                    if (item.isAsset()) {
                        metadataTask = new AssetInfoTask(listener);
                        try {
                            final String fileToPlay = item.uri;
                            final String assetBasePath = playlist != null ? playlist.folder : null;
                            // The asset is opened under the playlist folder when there is one; for
                            // example, a folder "music" and a URI "track.mp3" give
                            // "music/track.mp3".
                            final String assetPath = (assetBasePath != null && !"".equals(assetBasePath)) ? (assetBasePath + "/" + fileToPlay) : fileToPlay;
                            final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metadataTask.execute(afd);
                        } catch (final IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        metadataTask = new StreamInfoTask(listener);
                        metadataTask.execute(trackPath);
                    }
                }
            }
            else {
                // With no pending item, for example after a restore that lost it, an error
                // runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The track info view is inflated when the dialog is created and kept in trackInfoView, so
     * onPrepareDialog and onSaveInstanceState can reach it; OK and cancel both clear
     * trackInfoShowing. Cancelling the progress dialog stops the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder = null;
        switch (id) {
            case (DIALOG_TRACK_INFO) : {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       trackInfoShowing = false;
                                   }
                               })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    });
                dialog = builder.create();
                break;
            }
            case (DIALOG_GETTING_METADATA) : {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new playlist, then restores the
     * scroll position. A pending auto-play or reload starts only when the service is stopped, or
     * paused on a different list, so current playback is not interrupted; the pending track is
     * cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629008));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (pendingReload){
                final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            pendingReload = false;
        }
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, and appends the
     * URI for remote items. For example, title "Song", no album, artist "Band" and year "1999"
     * give "Song (Band, 1999)". Without a title only the URI is used. The result is always wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        final StringBuilder builder = new StringBuilder();
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && album.length() > 0);
                boolean hasArtist = ((artist != null) && artist.length() > 0);
                boolean hasYear = ((year != null) && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    builder.append(trackTitle);
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear){
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                }
                else {
                    builder.append(trackTitle);
                }
                if (audioItem.isRemote()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(audioItem.uri);
                }
            }
            else {
                final String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    builder.append(audioItem.uri);
                }
            }
        }
        return getString(R.string.listening_to, builder.toString());
    }

    private CacheSyncTask cacheSyncTask;

    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_METADATA = 3;

    /**
     * Permission request codes; onRequestPermissionsResult and the settings round trip map them
     * back to ringtone types. The settings screen uses the separate code 50.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;

    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; each names the action for an entry whose item id is the row
     * position.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_PLAYBACK_TIME = 18;
    private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless the service is playing this screen's playlist.
     * STATE_CHANGED updates the buttons, seek bar, blink state and rows; POSITION_CHANGED moves
     * the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.alneza.zik.extra.STATE");
                intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            final String curText = audioService.getNowPlayingText();
                            setTrackTitle(curText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so the list shows the new state of
                // the playing item.
                final RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; with the service stopped, any other text
                // is blanked unless no_track is already shown.
                String titleText = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                }
                else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            }
            else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.alneza.zik.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlists the manager loaded or expanded: the user's shuffle and repeat modes are
     * kept, the service is updated, and the list is redrawn. NOT_LOADED falls through to an
     * expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.alneza.zik.Audio629008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced, so the comparison is made against
                // the list the screen showed until now.
                final boolean updateAudioServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio629008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back; after an expansion this step is skipped
                    // because expandPlaylist already asked the manager to save.
                    savePlaylist();
                    if (updateAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.alneza.zik.Audio629008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.alneza.zik.Audio629008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateAudioServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio629008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.alneza.zik.Audio629008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.alneza.zik.Audio629008.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * When the service holds another version of the same list, the service's current track is
         * kept selected in the new one, searched by item first and then by URI. For example, if
         * the service is on an item with URI U and U sits at index 5 in the new list, index 5
         * becomes current. A list that is not the same playlist is left untouched. At both call
         * sites playlist already equals newPlaylist.
         */
        private void applyPlaylistToService(final Playlist newPlaylist) {
            if ((audioService != null) && (newPlaylist != null)) {
                final Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null) {
                    Playlist.checkState();
                    if (!existingPlaylist.equals(playlist)) {
                        if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // Keep the service's current track selected in the new list
                        int currentPosition = existingPlaylist.getCurrentIndex();
                        if ((currentPosition == -1) || !AudioItem.areSame(existingPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                            final AudioItem currentAudioItem = audioService.getCurrentItem();
                            if (currentAudioItem != null) {
                                currentPosition = newPlaylist.indexOf(currentAudioItem);
                                if (currentPosition == -1) {
                                    currentPosition = newPlaylist.indexOfUri(currentAudioItem.uri);
                                }
                            }
                            else {
                                currentPosition = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(currentPosition)) {
                            newPlaylist.setCurrentIndex(currentPosition);
                        }
                    }
                    // The new list takes over the service's playback state before the service
                    // receives it.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.alneza.zik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player's state, then redraws
     * the list if anything changed. activity must be assigned before execute, because
     * doInBackground reads it without a check, and the loops stop early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio629008 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean dataChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean currentPlaylistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is inactive, selectedItem comes from AudioItem.empty(),
                    // and every use of isSelectedItem below is also gated by
                    // currentPlaylistIsActive.
                    final AudioItem selectedItem = currentPlaylistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isSelectedItem = audioItem.matches(selectedItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded whose file is missing, or whose
                                // cache is disabled, loses the flag. A record in DOWNLOADED state
                                // without the flag gets it when the file exists, and otherwise
                                // falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started. A record still marked playing or streaming that is not
                                // the selected item of the active list is marked STOPPED.
                                if (isAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!currentPlaylistIsActive || !isSelectedItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The selected item of the active list gets STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (currentPlaylistIsActive && isSelectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the downloaded flag and the DOWNLOADED state are
                    // reconciled, using the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataChanged;
        }

        /**
         * Redraws the rows only when the sync changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(final Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                final RecyclerView.Adapter currentAdapter = activity.recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            }
        }

    }
}
