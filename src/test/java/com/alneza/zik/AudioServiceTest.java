/*
 * Drives AudioService directly under Robolectric with a two-track asset playlist and records every
 * local broadcast it sends, tagged with the service state at arrival. send calls onStartCommand
 * and then idles the main looper so that the broadcasts are delivered. take returns what has been
 * recorded and clears it, so each assertion sees only the events since the last take.
 * ShadowMediaPlayer makes every track 5 s long, which lets idleFor move playback through positions
 * and track ends.
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Passed as the playlist manager prefix; the manager's LOAD action and its PLAYLIST_NOT_LOADED
     * broadcast are built from it.
     */
    private static final String PREFIX = "com.alneza.zik.Audio629004.PlaylistManager.";
    /** Each broadcast as "ACTION extra", with the service's state when it arrived. */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source, the assets' file descriptors included, is a 5 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        playlist = new Playlist.PlaylistBuilder("com.alneza.zik.Audio629004",
                "Audio629004/playlist_1074933_794668_629004").addTracks(
                new String[]{"tone_a.wav", "tone_b.wav"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"asset", "ASSET"}).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.alneza.zik.broadcast." + a);
        }
        // A broadcast that carries CATEGORY_DEFAULT, like the one sent in
        // downloadAndPlayWaitsForItsPlaylist, matches only a filter that lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring("com.alneza.zik.broadcast.".length());
                // Each action records the extra that matters to it. -9 marks a POSITION_CHANGED
                // with no position, and TRACK_CHANGED falls through to the error message, which is
                // null.
                String extra = action.equals("STATE_CHANGED") ? intent.getStringExtra("com.alneza.zik.extra.STATE")
                        : action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", -9)
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT")
                        : intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
                // The state is read when the receiver runs, so an entry such as STATE_CHANGED
                // Paused @Paused shows the state was set before the broadcast.
                events.add(action + " " + extra + " @" + service.getState());
            }
        }, filter);
    }

    private void send(String action, int index) {
        send(new Intent(action, null, service, AudioService.class).putExtra("com.alneza.zik.extra.TRACK_INDEX", index));
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsPausesResumesAndStopsAfterTheLastTrack() {
        send(service.getPlayAction(), -1);
        // A single play yields the text and track change while Preparing, then both state changes,
        // all within one idle.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED A @Preparing, TRACK_CHANGED null @Preparing, "
                + "STATE_CHANGED Preparing @Preparing, STATE_CHANGED Playing @Playing]", take().toString());
        assertEquals(5000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // Advancing the clock by 1000 ms yields exactly one position update, at 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[POSITION_CHANGED 1000 @Playing]", take().toString());

        send(service.getPauseAction(), -1);
        int pausedAt = service.getCurrentPosition();
        // Playing index 0, the track already current, resumes from the paused position instead of
        // restarting.
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED Paused @Paused, STATE_CHANGED Playing @Playing]", take().toString());
        assertEquals(pausedAt, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getNowPlayingText());
        take();
        // B lasts 5000 ms, so this plays it out. With no repeat, the last event is the stop, and
        // position and duration both read -1 afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        List<String> end = take();
        assertEquals("STATE_CHANGED Stopped @Stopped", end.get(end.size() - 1));
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void repeatAllWrapsAfterTheLastTrack() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("A", service.getNowPlayingText());
    }

    @Test
    public void aMissingAssetIsAnError() {
        // With the playlist pointing at an absent folder, opening the asset fails, and the ERROR
        // broadcast arrives once the state is already Stopped.
        playlist.folder = "nowhere";
        send(service.getPlayAction(), 0);
        List<String> got = take();
        assertEquals("ERROR Could not open A @Stopped", got.get(got.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylist() {
        // With no playlist set, the play intent's playlist id and load PendingIntent make the
        // service fire the load and wait, showing the requested title meanwhile.
        service.setPlaylist(null);
        Intent load = new Intent(PREFIX + "action.LOAD", null, service, Audio629004_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra("com.alneza.zik.extra.TRACK_INDEX", 1)
                .putExtra("com.alneza.zik.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX", PREFIX)
                .putExtra("com.alneza.zik.extra.TITLE", "B")
                .putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(service, 1, load, 0));
        send(play);
        assertEquals(load.getAction(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("B", service.getNowPlayingText());
        // onPlaylistLoaded hands the playlist to the waiting service, which then starts the
        // requested track 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        // A manager that cannot load the playlist ends the wait with an error.
        send(play.putExtra("com.alneza.zik.extra.PLAYLIST_ID", "other"));
        // The second play asks for an id the loaded playlist does not have, so the service waits
        // again; take discards the events of that request.
        take();
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        // The failure broadcast ends the wait with an error, while the state still reads Playing
        // from the earlier track.
        assertEquals("[ERROR No playlist @Playing]", take().toString());
    }
}
