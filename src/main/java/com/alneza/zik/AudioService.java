/*
 * Plays a playlist's tracks with one MediaPlayer at a time and keeps every screen informed.
 * Intents to onStartCommand drive playback. A PLAY that names a playlist the service does not hold
 * first sends that playlist's load intent and waits; onPlaylistLoaded on the main thread or a
 * failure broadcast ends the wait. play builds a new player, prepareAsync leads to onPrepared, and
 * onCompletion advances the shared playlist. setState ties the foreground notification, the
 * position timer and the STATE_CHANGED broadcast to each change.
 */
package com.alneza.zik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the Playlist a screen hands it with MediaPlayer. Screens bind to it to read its state and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports every change through
 * LocalBroadcastManager. The playlist object is shared with the screen, so the current index it
 * sets is the screen's too.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped is the start state and the state after every stop or failure; Preparing lasts from
     * prepareAsync until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.alneza.zik.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.alneza.zik.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.alneza.zik.audio.action.STOP";
    private static final String ACTION_NEXT = "com.alneza.zik.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.alneza.zik.audio.action.PREVIOUS";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * startForeground and stopForeground share this id, so each change updates the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the managers' hooks reach; only the main thread uses it. */
    private static AudioService instance;

    /** The offset in ms at which the next prepared track starts; reset to 0 once used. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Starts empty; set to the track title by play or to the awaited title by waitForPlaylist, and
     * shown in the notification.
     */
    private String nowPlayingText = "";
    /** Whether a play that waits for its playlist may start by itself once the playlist loads. */
    private boolean autoResume;
    /** The playlist a download-and-play waits for, or null, and the track it plays then. */
    private String pendingPlaylistId;
    /**
     * May be -1, in which case play falls back to the current track or the first.
     */
    private int pendingIndex;

    /** Broadcasts the position about once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable stops rescheduling itself once the state leaves Playing; setState also
            // removes it on every change, so only one chain runs.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Ends a wait for a playlist that its manager could not load. */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any PLAYLIST_NOT_LOADED or ERROR from the manager ends the wait; the intent is never
            // read, which is why waitForPlaylist can call this with null.
            endWait();
            broadcastError(getString(R.string.error_no_playlist));
        }
    };

    /**
     * Called on a manager's worker thread after it loaded a playlist. A play that waits for this
     * playlist starts once the main thread hands it over.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The post moves the hand-over to the main thread, where instance and the pending fields
        // are used; if the service is gone by then, the loaded playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeLoadedPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Called on a manager's worker thread with the playlist it expanded. The expanded list reaches
     * the service through its screen's setPlaylist, so there is nothing to adopt here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static hooks reach the service only while it
        // exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on, and a foreground notification there needs
        // its channel created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // A pending wait still has loadReceiver registered, so it is unregistered before the
        // service goes away.
        endWait();
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, so no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // An explicit play replaces a play that waits for its playlist.
            endWait();
            // -1 when the intent has no index; play then keeps the current track or takes the
            // first.
            int index = intent.getIntExtra("com.alneza.zik.extra.TRACK_INDEX", -1);
            String id = intent.getStringExtra("com.alneza.zik.extra.PLAYLIST_ID");
            // A named playlist is loaded first when it differs from the held one or when none is
            // held; without an id, play uses the held playlist.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                waitForPlaylist(intent, id, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while preparing, paused or stopped does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // play runs only when next reports a move, and it starts whatever index the playlist
            // then gives as current.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // Nothing is left to restore after the system kills the service.
        return START_NOT_STICKY;
    }

    /**
     * The download-and-play intent names a playlist this service does not hold: its manager loads
     * the saved file, and onPlaylistLoaded or a PLAYLIST_NOT_LOADED / ERROR broadcast ends the wait.
     */
    private void waitForPlaylist(Intent intent, String id, int index) {
        // endWait and takeLoadedPlaylist both test pendingPlaylistId, and the receiver is
        // registered only while it is non-null.
        pendingPlaylistId = id;
        pendingIndex = index;
        // A later setAutoResume(false) before the playlist loads still ends the wait on load, but
        // starts nothing.
        autoResume = true;
        setNowPlayingText(intent.getStringExtra("com.alneza.zik.extra.TITLE"));
        String prefix = intent.getStringExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX");
        // The manager's broadcasts are named by its prefix: a prefix p gives p +
        // "broadcast.PLAYLIST_NOT_LOADED" and p + "broadcast.ERROR".
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT");
        try {
            // A canceled PendingIntent fails at once and is handled as if the manager had reported
            // that it could not load.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            loadReceiver.onReceive(this, null);
        }
    }

    private void endWait() {
        // Unregistering only while a wait is pending keeps unregisterReceiver off a receiver that
        // is not registered, so endWait may be called any number of times.
        if (pendingPlaylistId != null) {
            pendingPlaylistId = null;
            broadcastManager.unregisterReceiver(loadReceiver);
        }
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        // A playlist loaded for another screen, or after the wait ended, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            endWait();
            if (autoResume) {
                setPlaylist(loaded);
                play(pendingIndex);
            }
        }
    }

    /**
     * Plays the track at index, or at the current index when index is not a row (else the first
     * one). The paused current track resumes instead.
     */
    private void play(int index) {
        // Without a playlist, or with an empty one, there is nothing to play; the error goes out
        // and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // E.g. index -1 with a valid current index 3 plays track 3; with no valid current
            // index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resuming reuses the paused player and keeps its position; otherwise the old player is
        // released and the track starts from startPosition.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        // TRACK_CHANGED goes out before preparing, so screens can refresh the current row before
        // sound starts.
        broadcast(new Intent("com.alneza.zik.broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks live under the playlist's folder when it has one, e.g. folder "a"
                // and uri "b.mp3" give "a/b.mp3"; a null or empty folder uses the uri as it is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so the notification and the broadcast are out
            // before onPrepared can run.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // An offset stored by seekTo before preparation is applied once, before start.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes, and stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Passes COMPLETED where the NEXT action passes MANUAL.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void fail() {
        // stop releases the player first; currentItem stays set, so the message can still name its
        // title.
        stop();
        broadcastError(getString(R.string.could_not_open_message, currentItem.title));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, though a screen that is still bound keeps it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state is set before it is broadcast, so receivers read it back. While preparing or
     * playing the service is in the foreground with a notification that reopens the playlist's
     * screen; a pause keeps the notification, a stop removes it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The shared playlist carries the state too, so the screen that holds it can read it
            // without asking the service.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        // Every state change cancels the position runnable and only Playing schedules it again, so
        // a pause stops the once-a-second updates.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, 1000L);
        }
        Intent intent = new Intent("com.alneza.zik.broadcast.STATE_CHANGED");
        intent.putExtra("com.alneza.zik.extra.STATE", newState.name());
        intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private android.app.Notification buildNotification() {
        // Called only from setState for Preparing or Playing, which play reaches only with a
        // playlist; the screen opened is the class named by playlist.id, and SINGLE_TOP with
        // CLEAR_TOP brings an existing copy forward instead of stacking a new one.
        Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .setOngoing(true)
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.alneza.zik.broadcast.POSITION_CHANGED");
        intent.putExtra("com.alneza.zik.extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.alneza.zik.broadcast.ERROR");
        intent.putExtra("com.alneza.zik.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The very playlist object it was handed, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist without starting, stopping or restarting playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a prepared track is playing or paused, so its position and duration are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the current track comes from the network rather than from the APK. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The item loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms, -1 when there is no track. */
    public int getCurrentPosition() {
        // Only Playing or Paused reads the player; while preparing it is not ready, so -1 is
        // returned.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when there is no track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or else makes ms the start of the next one. */
    public void seekTo(int ms) {
        if (hasTrack()) {
            // A prepared track is moved and the new position broadcast at once, without waiting
            // for the next timer tick.
            player.seekTo(ms);
            broadcastPosition(ms);
        } else {
            // Before preparation the offset is kept for onPrepared, e.g. seekTo(30000) while
            // stopped starts the next track 30 s in.
            startPosition = ms;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode changes
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The playlist's mode; screens change it on the playlist itself. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** false keeps a play that waits for its playlist from starting by itself. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
}
