/*
 * Downloads files over HTTP for the audio cache, one background thread per start request, and
 * reports each stage as a local broadcast. onStartCommand registers a cancel flag under the source
 * URI and starts the thread. download streams the body to the target file while checking that
 * flag, and a main-thread post afterwards removes the flag and stops the service once none remain.
 * The running map is touched only on the main thread, while the worker threads read only their own
 * flags.
 */
package com.alneza.zik;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH, each request on its own thread: an HTTP GET with the ACCEPT_HEADER,
 * refused if the content type is one of UNACCEPTABLE_MIME_TYPES. Every broadcast carries the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 * The CANCEL action stops the running download of FROM_URI.
 */
public class FileDownloader extends Service {
    // The cancel flag of each running download, by FROM_URI; used on the main thread only
    private final Map<String, AtomicBoolean> running = new HashMap<>();
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.alneza.zik.extra.FROM_URI");

        if ("com.alneza.zik.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL for a URI with no running download stops the service, which that intent
            // itself started, only when nothing else is running.
            AtomicBoolean cancelled = running.get(fromUri);
            if (cancelled != null)
                cancelled.set(true);
            else if (running.isEmpty())
                stopSelf();
        } else {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second request for the same URI replaces the map entry; the first download keeps
            // its own flag, which a CANCEL can no longer reach.
            running.put(fromUri, cancelled);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, cancelled);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The identity check leaves a newer download's flag in place when an
                            // older one for the same URI finishes first.
                            if (running.get(fromUri) == cancelled)
                                running.remove(fromUri);
                            if (running.isEmpty())
                                stopSelf();
                        }
                    });
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request, AtomicBoolean cancelled) {
        File file = new File(request.getStringExtra("com.alneza.zik.extra.TO_PATH"));
        HttpURLConnection connection = null;

        try {
            // DOWNLOADING is sent before connecting, so receivers hear of the request even if the
            // connection then fails.
            send(result("DOWNLOADING", request));
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.alneza.zik.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.alneza.zik.extra.ACCEPT_HEADER"));
            // getInputStream throws IOException on connection failures and HTTP error statuses,
            // which end in ERROR.
            InputStream in = connection.getInputStream();

            // "text/html; charset=utf-8" is compared as "text/html"
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.alneza.zik.extra.UNACCEPTABLE_MIME_TYPES");
            // A missing content type or a missing list lets the download go on.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable MIME type " + type);

            // getContentLength is -1 when the server gives no length; it is clamped to 0, so
            // TOTAL_BYTES is 0 for an unknown size.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast, since the
            // clock is far past 500 ms.
            long lastProgress = 0;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel stops the loop after the chunk
                // in progress.
                for (int count; !cancelled.get() && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;

                    // At most two progress broadcasts a second
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(result("PROGRESS", request)
                                .putExtra("com.alneza.zik.extra.PROGRESS_BYTES", done)
                                .putExtra("com.alneza.zik.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // The file is closed even when a write fails, before the delete in the catch
                // below.
                out.close();
            }

            if (cancelled.get()) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                send(result("CANCELLED", request));
            } else {
                send(result("DOWNLOADED", request));
            }
        } catch (IOException e) {
            // Also reached by the MIME refusal, before anything was written, and by a write that
            // fails midway; the file, if any, is removed either way.
            file.delete();
            send(result("ERROR", request).putExtra("com.alneza.zik.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent result(String name, Intent request) {
        // Each action is the class's broadcast prefix plus DOWNLOADING, PROGRESS, DOWNLOADED,
        // CANCELLED or ERROR.
        Intent result = new Intent("com.alneza.zik.FileDownloader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    private void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
