/*
 * Runs a MediaMetadataRetriever over a remote url in doInBackground, collects title, artist, album
 * and year into a TrackInfo, and passes it to the callback in onPostExecute.
 */
package com.alneza.zik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track (execute(url)) and hands them to a TrackInfoCallback.
 */
class StreamInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the source given to execute(). */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // The empty header map adds no HTTP headers. A non-String source fails the cast, which
        // doInBackground catches as a RuntimeException.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, including an unreadable source, yields null instead of a
            // TrackInfo.
            return null;
        } finally {
            // The retriever is released on every path; an exception while releasing is ignored.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become "", so TrackInfo never gets a null field from here.
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result, as returned on failure, reaches onTrackInfo as null, since casting null
        // succeeds.
        callback.onTrackInfo((TrackInfo) result);
    }
}
