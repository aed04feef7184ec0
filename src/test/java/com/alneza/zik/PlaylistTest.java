/*
 * Tests Playlist, its builder and store, and AudioItem under Robolectric. The navigation tests
 * build asset-only playlists through assets() and step with next and previous under each repeat
 * and shuffle mode. The store tests write JSON into the app's files and read it back. The podcast
 * tests run a local HttpServer with a feed, a 404 and an endpoint that hangs until the release
 * latch opens. That lets expansion succeed, fail or be cancelled while a request is in flight. The
 * latch is opened in @After, so no handler thread stays blocked past a test.
 */
package com.alneza.zik;

import android.content.Context;
import android.os.Parcel;

import com.alneza.zik.Playlist.AdvanceReason;
import com.alneza.zik.Playlist.PlaylistBuilder;
import com.alneza.zik.Playlist.PlaylistStore;
import com.alneza.zik.Playlist.RepeatMode;
import com.alneza.zik.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The feed has three items but the middle one has no enclosure, so expansion yields two
     * episodes. The nested category should give the inner "Jazz". The CDATA description should
     * come through as the raw "<b>1</b>".
     */
    private static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>T</title>"
            + "<description>Feed</description><itunes:author>Ann</itunes:author>"
            + "<itunes:category text=\"Music\"><itunes:category text=\"Jazz\"/></itunes:category>"
            + "<image><url>http://h/a.png</url><title>i</title></image>"
            + "<item><title>One</title><description><![CDATA[<b>1</b>]]></description>"
            + "<enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://h/2.mp3\"/></item></channel></rss>";
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stopServer() {
        // The latch is released before stop so that a /slow handler still waiting can return
        // instead of holding the server's shutdown.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns the base URL. A new server is created on every call, so each test calls this once at
     * most.
     */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try {
                // This holds the response open, so a client reading the feed waits until the latch
                // opens.
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The file names double as titles and descriptions.
     */
    private static PlaylistBuilder builder(String[] files, String[] types) {
        return new PlaylistBuilder("screen", "folder").addTracks(files, files, files, types);
    }

    /**
     * The modes are set on the builder before build, so the built playlist starts with them and at
     * index 0.
     */
    private static Playlist assets(RepeatMode repeat, ShuffleMode shuffle, int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        PlaylistBuilder builder = new PlaylistBuilder("screen", "folder");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist p = assets(RepeatMode.OFF, ShuffleMode.SEQUENTIAL, 3);
        // At index 0 with repeat off, previous returns false and leaves the index where it was.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        // Two steps reach the last index, 2, so the third next returns false and stays at 2.
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertFalse(p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWraps() {
        Playlist p = assets(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL, 3);
        // With ALL_TRACKS, previous from 0 wraps to 2 and next from 2 wraps back to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsOnlyOnCompletion() {
        Playlist p = assets(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL, 3);
        // With ONE_TRACK, a COMPLETED advance stays at 0, while a MANUAL one still moves on to 1.
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryRowOnceAndKeepsRows() {
        Playlist p = assets(RepeatMode.OFF, ShuffleMode.SHUFFLE, 6);
        // Steps back to the start of the shuffled order, checking each index on the way.
        while (p.previous()) {
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
        }
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(p.getCurrentIndex());
        // Walking forward must never land on an index twice: seen.add returns false on a repeat.
        // Reaching six distinct indices means every row was visited.
        while (p.next(AdvanceReason.MANUAL)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(6, seen.size());
        // Shuffling changes only the play order. getUri(i) still returns the i-th file as it was
        // added.
        for (int i = 0; i < 6; i++) {
            assertEquals("t" + i + ".mp3", p.getUri(i));
        }
        // An index one past the end gives null instead of throwing.
        assertNull(p.getItem(6));
        assertTrue(p.hasSameOrder(p));
    }

    @Test
    public void resourcesWithoutPodcastsBuildAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The shipped Audio629004 arrays hold no podcast, so isExpandable is false and build needs
        // no network.
        assertFalse(Playlist.isExpandable(context, R.array.Audio629004_track_types, R.array.Audio629004_track_files));
        Playlist p = new PlaylistBuilder(context).fromResources(context, R.array.Audio629004_track_files,
                R.array.Audio629004_track_titles, R.array.Audio629004_track_descriptions,
                R.array.Audio629004_track_types).build();
        assertTrue(p.size() >= 2 && p.getItem(0).isAsset());
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = assets(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE, 4);
        // The index, author and an item's artist are set before saving, so the round trip covers
        // each of them.
        p.setCurrentIndex(2);
        p.author = "Ann";
        p.getItem(1).artist = "Bob";
        new PlaylistStore(p).save(context, "x.json");
        PlaylistStore store = new PlaylistStore();
        store.load(context, "x.json");
        assertFalse(store.hasFailed());
        // The store's timestamp must lie within a minute of now, which shows that save wrote the
        // time.
        assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
        Playlist q = store.toPlaylist(context);
        assertTrue(q.isSamePlaylist(p));
        assertTrue(q.hasSameOrder(p));
        assertEquals("folder", q.folder);
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(2, q.getCurrentIndex());
        assertEquals("Ann", q.author);
        assertEquals(4, q.size());
        // indexOf finds p's item in q, so items from separate loads still compare equal.
        assertEquals(1, q.indexOf(p.getItem(1)));
        assertTrue(q.getItem(0).isAsset());
    }

    @Test
    public void missingFileThrowsAndCorruptFileFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file throws FileNotFoundException instead of marking the store failed.
            new PlaylistStore().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // The JSON is cut off after its first key. load then returns normally and only hasFailed
        // reports the problem.
        out.write("{\"items\":".getBytes("UTF-8"));
        out.close();
        PlaylistStore store = new PlaylistStore();
        store.load(context, "bad.json");
        assertTrue(store.hasFailed());
    }

    @Test
    public void podcastExpandsIntoItsEpisodes() throws Exception {
        // The types are given in mixed case and still act as asset and podcast. Order is kept: the
        // asset first, then the feed's episodes in place of the podcast row, then the stream.
        Playlist p = builder(new String[]{"a.mp3", serve() + "/feed", "http://h/live"},
                new String[]{"Asset", "PODCAST", "stream"}).build();
        // 1 asset + 2 episodes + 1 stream = 4 tracks. The item without an enclosure is skipped.
        assertEquals(4, p.size());
        assertEquals("a.mp3", p.getUri(0));
        assertEquals("One", p.getItem(1).title);
        assertEquals("<b>1</b>", p.getItem(1).description);
        assertEquals(2, p.indexOfUri("http://h/2.mp3"));
        assertTrue(p.getItem(2).isDownloadable());
        // A live stream is not downloadable, while a podcast episode is.
        assertTrue(p.getItem(3).type.isLiveStream());
        assertFalse(p.getItem(3).isDownloadable());
        // The channel's description, author, innermost category and image URL become the
        // playlist's own fields.
        assertEquals("Feed", p.description);
        assertEquals("Ann", p.author);
        assertEquals("Jazz", p.category);
        assertEquals("http://h/a.png", p.artworkUrl);
    }

    @Test
    public void failedFeedBuildsNothing() throws Exception {
        // A 404 feed makes build return null for the whole playlist, not a playlist that lacks the
        // row.
        assertNull(builder(new String[]{serve() + "/missing"}, new String[]{"podcast"}).build());
    }

    @Test
    public void cancelStopsAWaitingExpansion() throws Exception {
        final PlaylistBuilder builder = new PlaylistBuilder("screen", "folder");
        final String url = serve() + "/slow";
        Thread worker = new Thread(() -> builder.addTracks(new String[]{url}, new String[]{""},
                new String[]{""}, new String[]{"podcast"}));
        worker.start();
        // Waits until the builder reports it is running, or until the worker ends early.
        while (!builder.isRunning() && worker.isAlive()) {
            Thread.sleep(10);
        }
        // This gives the worker time to reach the request that /slow holds open.
        Thread.sleep(200);
        // cancel must free the worker within the 5 s join even though the server handler stays
        // blocked until @After.
        builder.cancel();
        worker.join(5000);
        assertFalse(worker.isAlive());
        // After cancel, build returns null.
        assertNull(builder.build());
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = new AudioItem("u", AudioItem.TrackType.URL, "t", "d");
        item.composer = "c";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read starts from the beginning of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        // The copy must not match an empty item, so an unmatched round trip is not mistaken for
        // equality.
        assertFalse(copy.matches(AudioItem.empty()));
    }
}
