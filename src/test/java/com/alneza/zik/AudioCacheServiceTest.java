/*
 * Exercises AudioCacheService and its helper services under Robolectric against a local HTTP
 * server on a free port. Robolectric records started services without running them, so runStarted
 * picks them up one by one and await polls while idling the main looper. Services built by
 * startCache are destroyed after each test. Cache maps are shared across services through the
 * static getCache and registerCache.
 */
package com.alneza.zik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These 20000 bytes are the body of every normal response and one chunk of the slow one.
     */
    private static final byte[] TONE = new byte[20000];
    private static HttpServer server;
    private static String base;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Length 0 makes the response chunked. The 100 chunks sent 50 ms apart take about five
        // seconds, so a download stays in DOWNLOADING long enough to be cancelled. A write that
        // fails after the client leaves ends the loop.
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 100; i++) {
                    exchange.getResponseBody().write(TONE);
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
                // the client went away
            }
            exchange.close();
        });
        server.createContext("/", exchange -> {
            // Paths under /page are served as HTML, so the service's content-type check can be
            // exercised; every other path claims audio/mpeg.
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Downloads need mounted external storage; refusedRequestLeavesNoNotification overrides
        // this with a removed state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // Destroyed after each test, so that their receivers leave the shared LocalBroadcastManager
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : caches)
            controller.destroy();
    }

    private ServiceController<AudioCacheService> startCache(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        caches.add(controller);
        // A null intent gives a service that is created but not started, which the tests then
        // drive by direct calls; any other intent is delivered with start id 1.
        return intent != null ? controller.startCommand(0, 1) : controller;
    }

    private static Intent request(String action, String uri) {
        return new Intent("com.alneza.zik.AudioCache.action." + action).putExtra("com.alneza.zik.extra.FROM_URI", uri);
    }

    // Runs the next service that was started, as Robolectric does not start it
    private <T extends android.app.Service> ServiceController<T> runStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of a looper idle plus 10 ms, about five seconds, run before the final
        // assert reports a timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private ServiceController<AudioCacheService> download(String uri, PendingIntent autoplay) throws Exception {
        Intent intent = request("DOWNLOAD", uri).putExtra("com.alneza.zik.extra.AUTOPLAY", autoplay != null)
                .putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", autoplay);
        ServiceController<AudioCacheService> controller = startCache(intent);
        runStarted(FileDownloader.class);
        AudioCacheService cache = controller.get();
        // Any state ordered at or after DOWNLOADED ends the wait; refusedMimeTypeEndsInError also
        // waits here before it checks for ERROR.
        await(() -> cache.getCacheItem(uri).state.ordinal() >= CacheItem.CacheState.DOWNLOADED.ordinal());
        return controller;
    }

    @Test
    public void downloadStoresFileAndPlays() throws Exception {
        // The autoplay PendingIntent targets AudioService's PLAY action. Once the file is stored
        // the cache fires it, and it then shows up as the next started service.
        Intent play = new Intent("com.alneza.zik.audio.action.PLAY").setClassName(app, "com.alneza.zik.AudioService");
        String uri = base + "tone.mp3";
        AudioCacheService cache = download(uri, PendingIntent.getService(app, 0, play, 0)).get();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(cache.hasCachedFile(uri));
        assertArrayEquals(TONE, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals("tone.mp3", cache.getCacheItem(uri).fileName);
        // The stored path can also be looked up by the bare file name, the last segment of the
        // uri.
        assertEquals(cache.getFilePath(uri), cache.getFilePath("tone.mp3"));
        assertEquals("com.alneza.zik.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        // The download notification must be taken down once the download has finished.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, the cached file is reported ready, with no new download and no notification
        assertTrue(cache.downloadFile(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "slow/long.mp3";
        AudioCacheService cache = startCache(null).get();
        // The service was created without a start intent, so the download is requested by a direct
        // call.
        cache.downloadFile(uri);
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // The cancel is started as a service intent and delivered to the same FileDownloader as
        // start id 2, which is how it reaches the running download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadUnderEarlierKeyIsRecordedInItsCache() throws Exception {
        String uri = base + "keyed.mp3";
        AudioCacheService cache = startCache(null).get();
        // Each key change starts services, and the test drains them from the started queue in the
        // order it expects them.
        cache.setCacheKey("first.dat");
        shadowOf(app).getNextStartedService();  // the loader of first.dat, which has no file
        cache.downloadFile(uri);
        runStarted(FileDownloader.class);
        // The key switches while the download runs, but the result must still land in the map of
        // first.dat, not in the current one.
        cache.setCacheKey("second.dat");
        shadowOf(app).getNextStartedService();  // the saver of first.dat
        shadowOf(app).getNextStartedService();  // the loader of second.dat

        // The updater is queued only when the download ends, so the test waits until a started
        // service appears.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted(AudioCacheUpdater.class);
        await(() -> shadowOf(cache).isForegroundStopped());
        // The result is checked in three places: the registered map of first.dat, the current
        // second.dat cache, which must not hold it, and the copy read back from storage.
        assertTrue(AudioCacheService.getCache("first.dat").isCached(uri));
        assertFalse(cache.isDownloaded(uri));
        AudioCacheMap saved = new AudioCacheMap(1, null);
        saved.readFrom(app, "first.dat");
        assertTrue(saved.isCached(uri));
    }

    @Test
    public void refusedMimeTypeEndsInError() throws Exception {
        String uri = base + "page.mp3";
        // The server gives page.mp3 an HTML content type, so the download is refused despite the
        // .mp3 name.
        AudioCacheService cache = download(uri, null).get();

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(cache.hasCachedFile(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedRequestLeavesNoNotification() {
        // With storage removed, the request is turned away before any downloader starts or any
        // notification appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AudioCacheService cache = startCache(request("DOWNLOAD", base + "x.mp3")).get();

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        String uri = base + "gone.mp3";
        ServiceController<AudioCacheService> controller = download(uri, null);
        AudioCacheService cache = controller.get();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // DELETE arrives as a second start command on the same service.
        controller.withIntent(request("DELETE", uri)).startCommand(0, 2);
        await(() -> !file.exists() && !cache.hasCachedFile(uri));
        // After deletion the item stays known to the cache and returns to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void mapSurvivesSaveAndLoad() throws Exception {
        // This uri is never fetched; the test only round-trips map contents through storage.
        String uri = "http://127.0.0.1/a.mp3";
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setPath(uri, "/sdcard/cache/a.mp3");
        map.setDownloaded(uri, true);
        map.setProgressAndState(uri, 7, CacheItem.CacheState.QUEUED);
        AudioCacheService.registerCache("saved.dat", map);
        Intent intent = new Intent().putExtra("com.alneza.zik.extra.FILENAME", "saved.dat");

        // The services' work, run on this thread
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
        // Unregistering the map in between makes the loader build a new map from the file, which
        // loaded != map then confirms.
        AudioCacheService.registerCache("saved.dat", null);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);

        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        CacheItem item = loaded.getItem(uri);
        assertTrue(loaded != map && item.downloaded);
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        assertEquals("a.mp3", item.fileName);
        assertEquals("/sdcard/cache/a.mp3", loaded.getPath(uri));
        assertEquals(7, item.progress);
    }

    @Test
    public void fullMapDropsOldestItemAndItsFile() throws Exception {
        File file = File.createTempFile("old", ".mp3");
        List<String> deleted = new ArrayList<>();
        // With capacity 1, adding b must evict a. The listener records the key, the file name and
        // whether the delete succeeded.
        AudioCacheMap map = new AudioCacheMap(1, (key, name, success) -> deleted.add(key + " " + name + " " + success));
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setState("b", CacheItem.CacheState.QUEUED);

        assertEquals(Collections.singletonList("a " + file.getName() + " true"), deleted);
        assertFalse(file.exists() || map.contains("a"));
    }
}
