/*
 * Runs AssetInfoTask and StreamStatusTask against seeded retriever metadata and a local HTTP
 * server, recording every callback in one list. The server returns the test's page at /7.html when
 * a page is set and a 404 otherwise. Tasks execute their background step inline, and results are
 * delivered only when the main looper is idled, so assertions follow run().
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Records results and error strings in call order, including null results, so tests can check
     * both the order and the number of callbacks.
     */
    private final List<Object> calls = new ArrayList<>();
    private HttpServer server;
    private String page;
    private String url;

    private final StreamStatusTask.LoadCallback loadCallback = new StreamStatusTask.LoadCallback() {
        public void onLoaded(ShoutcastInfo info) { calls.add(info); }
        public void onError(String url, int code) { calls.add(url + " " + code); }
    };

    @Before
    public void setUp() throws Exception {
        // Background work runs inside execute(); results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is served only for the path /7.html and only when a page is set; every
            // other request gets a 404 "not found".
            boolean found = page != null && exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (found ? page : "not found").getBytes("UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // The stream URL's path is "/;stream.mp3", yet the tests expect the task to fetch /7.html
        // on the same host and port.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void run(TrackInfoTask task, Object param) {
        task.execute(param);
        // Idling the main looper delivers the task's result, so calls is filled once run()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The metadata is keyed by the same descriptor, offset 0 and length as the
        // AssetFileDescriptor, so the retriever's shadow finds it when the task reads that
        // descriptor.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoTask(info -> calls.add(info)), afd);
        TrackInfo info = (TrackInfo) calls.get(0);
        // No album was seeded, and the expected "||" shows the album comes back as an empty
        // string, not null.
        assertEquals("Tone|Band||1999", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
    }

    @Test
    public void statusPageIsParsed() {
        // The fields map by position: 12 current, 1 status, 30 peak, 100 max, 9 unique, 128
        // bitrate. Everything after the sixth comma, including its own comma, is the song title.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>";
        run(new StreamStatusTask(loadCallback), url);
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals("1 12 9 30 100 128 Artist - Song, live", info.status + " " + info.currentListeners + " "
                + info.uniqueListeners + " " + info.peakListeners + " " + info.maxListeners + " "
                + info.bitrate + " " + info.getSongTitle());
    }

    @Test
    public void missingPageGivesMinusOneThenNull() {
        run(new StreamStatusTask(loadCallback), url);
        // On a 404 the error callback comes first with code -1, followed by onLoaded(null).
        assertEquals(url + " -1", calls.get(0));
        assertNull(calls.get(1));
    }

    @Test
    public void unparsablePageGivesMinusThree() {
        page = "<html><body>Server busy</body></html>";
        run(new StreamStatusTask(loadCallback), url);
        assertEquals(url + " -3", calls.get(0));
        // The -3 error is followed by exactly one more callback, whose value is not checked.
        assertEquals(2, calls.size());
    }

    @Test
    public void cancelledTaskCallsNothingBack() {
        page = "0,1,0,0,0,64,";
        StreamStatusTask task = new StreamStatusTask(loadCallback);
        task.execute(url);
        // The background step has already run inline during execute(), so cancelling before the
        // looper is idled stops both callbacks.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
