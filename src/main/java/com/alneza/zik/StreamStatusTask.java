/*
 * Fetches a stream server's status page off the main thread and turns its comma-separated line
 * into a ShoutcastInfo, or into a negative failure code. doInBackground returns one Object of
 * either kind, and onPostExecute tells them apart by type and routes them to the LoadCallback. The
 * url is kept in a field so that the main-thread callback can name it.
 */
package com.alneza.zik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of a live stream (execute(url)) from its server's status page, /7.html on the
 * stream's host and port, whose body is the line
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * On a failure onError gets the url itself and a code, then onLoaded gets null, so the waiting
 * dialog still closes. Both run on the main thread.
 */
final class StreamStatusTask extends TrackInfoTask {
    /** No status page at the url (malformed url or an HTTP status other than 200). */
    private static final int NO_STATUS_PAGE = -1;
    /** The connection failed. */
    private static final int IO_ERROR = -2;
    /** A page came back but it is not a status line. */
    private static final int NOT_STATUS_LINE = -3;

    interface LoadCallback {
        /** info is null after onError. */
        void onLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final LoadCallback callback;
    private String url;

    StreamStatusTask(LoadCallback callback) {
        this.callback = callback;
    }

    /** Returns the ShoutcastInfo, or the Integer code of the failure. */
    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the status page only to a browser, and the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A timeout throws an IOException subclass, so a silent server ends as IO_ERROR rather
            // than hanging the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return NO_STATUS_PAGE;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                // Lines are joined with no separator, so a status line split over several lines is
                // read back as one.
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                page = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            return NO_STATUS_PAGE;
        } catch (IOException e) {
            return IO_ERROR;
        }
        // The song title is last and may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Tags are stripped before splitting, so a body such as <body>12,1,40,100,9,128,A,
        // B</body> gives six counts and the title "A, B". Fewer than seven fields means some other
        // page.
        if (fields.length < 7) {
            return NOT_STATUS_LINE;
        }
        int[] n = new int[6];
        try {
            for (int i = 0; i < n.length; i++) {
                n[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return NOT_STATUS_LINE;
        }
        // The counts go in the constructor's order, not the page's, by indexes 1, 0, 4, 2, 3, 5;
        // the example above passes 1, 12, 9, 40, 100, 128, then "A, B".
        return new ShoutcastInfo(n[1], n[0], n[4], n[2], n[3], n[5], fields[6]);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only the failure codes are Integers, so the result's type alone separates the two
        // outcomes.
        if (result instanceof Integer) {
            callback.onError(url, (Integer) result);
            callback.onLoaded(null);
        } else {
            callback.onLoaded((ShoutcastInfo) result);
        }
    }
}
