/*
 * Tests the playlist manager service by calling its onHandleIntent directly with LOAD, EXPAND and
 * SAVE intents. Each check covers two things: the status that readStatus reports afterwards, and
 * the last local broadcast the service sent. setUp starts a local HTTP server that serves an RSS
 * feed at /feed. It then creates the service with Resources whose string arrays come from the
 * test, and registers a receiver that records every broadcast as "action status playlistId". The
 * manager keeps its current playlist in static state, so the EXPAND test must set one before it
 * runs.
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The sixteen managers share one shape; Audio629004's stands for all. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus "action.X" and broadcasts are PREFIX plus "broadcast.X". The
     * receiver cuts PREFIX off, so every recorded event starts with "broadcast.".
     */
    private static final String PREFIX = "com.alneza.zik.Audio629004.PlaylistManager.";
    /**
     * Extra keys carry no screen name, unlike the actions, so every manager shares them.
     */
    private static final String EXTRA = "com.alneza.zik.PlaylistManager.extra.";
    private static final String FILE = "Audio629004_playlist.json";
    /**
     * The feed has two items, each with an enclosure, and a channel author. The EXPAND test
     * expects two tracks, the second titled "Two", and the author "Ann".
     */
    private static final String FEED = "<rss><channel><author>Ann</author><item><title>One</title>"
            + "<enclosure url='http://127.0.0.1/1.mp3'/></item><item><title>Two</title>"
            + "<enclosure url='http://127.0.0.1/2.mp3'/></item></channel></rss>";
    private final List<String> events = new ArrayList<>();
    /** The arrays the manager reads as resources 1 to 4: files, titles, descriptions, types. */
    private String[][] arrays;
    private HttpServer server;
    private Audio629004_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the EXPAND test reads back to build the
        // feed URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // create() runs onCreate. The anonymous subclass only swaps in Resources, so the manager's
        // own code runs unchanged.
        manager = ServiceController.of(new Audio629004_PlaylistManager() {
            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Resource ids 1 to 4 map to arrays[0] to arrays[3]. Only the EXPAND test
                        // fills arrays, and it passes i + 1 as each id.
                        return arrays[id - 1];
                    }
                };
            }
        }, null).create().get();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        // A broadcast matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra appears as "null", which is why several expected strings end in
                // "null".
                events.add(intent.getAction().substring(PREFIX.length()) + " "
                        + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Runs the intent on the test thread. It then idles the main looper so that
     * LocalBroadcastManager delivers what the intent queued. It throws if no broadcast arrived.
     * Clearing the events means the next call sees only its own broadcast.
     */
    private String handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        String last = events.get(events.size() - 1);
        events.clear();
        return Audio629004_PlaylistManager.readStatus(manager) + ": " + last;
    }

    /**
     * maxAge is how many milliseconds old the saved file may be and still count as fresh.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadsAFreshFileButNotAMissingBrokenOrStaleOne() throws Exception {
        assertEquals("NOT_FOUND: broadcast.PLAYLIST_NOT_LOADED NOT_FOUND null", handle(load(0)));
        // A lone "{" cannot be parsed, so the status becomes ERROR_LOADING instead of NOT_FOUND.
        try (OutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE)) { out.write('{'); }
        assertEquals("ERROR_LOADING: broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING null", handle(load(0)));
        Playlist saved = new Playlist.PlaylistBuilder("com.alneza.zik.Audio629004", "Audio629004/p").addTracks(
                new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistStore(saved).save(manager, FILE);
        // The 5 ms wait makes the saved file older than the 1 ms max age of the next load, which
        // therefore reports STALE.
        Thread.sleep(5);
        assertEquals("STALE: broadcast.PLAYLIST_NOT_LOADED STALE null", handle(load(1)));
        // With a one-day max age the same file is FRESH. The broadcast's playlist id is the first
        // argument given to the builder.
        assertEquals("FRESH: broadcast.PLAYLIST_LOADED null com.alneza.zik.Audio629004", handle(load(86400000L)));
        assertEquals("A", Audio629004_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void expandsAPodcastAndSavesIt() {
        // The single row is a podcast that points at the local feed, and each column gets its own
        // resource id.
        arrays = new String[][]{{"http://127.0.0.1:" + server.getAddress().getPort() + "/feed"}, {"Feed"}, {""}, {"podcast"}};
        // EXPAND works on the current playlist, so an empty one built with the same id is set
        // first.
        Audio629004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.alneza.zik.Audio629004",
                "Audio629004/p").build());
        Intent expand = new Intent(PREFIX + "action.EXPAND");
        String[] ids = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < 4; i++) {
            expand.putExtra(EXTRA + ids[i], i + 1);
        }
        assertEquals("EXPANDED: broadcast.PLAYLIST_EXPANDED null com.alneza.zik.Audio629004", handle(expand));
        Playlist expanded = Audio629004_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Two", expanded.getItem(1).title);
        assertEquals("Ann", expanded.author);
        // The SAVE broadcast carries no playlist id, unlike LOAD and EXPAND.
        assertEquals("SAVED: broadcast.PLAYLIST_SAVED null null",
                handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertTrue(manager.getFileStreamPath(FILE).exists());
    }
}
