/*
 * Passes the callback to the StreamInfoTask it extends and gives the MediaMetadataRetriever an
 * asset as its data source.
 */
package com.alneza.zik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (execute(AssetFileDescriptor)) and hands them to a TrackInfoCallback;
 * the descriptor is closed once the retriever has it.
 */
final class AssetInfoTask extends StreamInfoTask {
    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // Any other source type fails this cast with ClassCastException.
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            // The start offset and length limit reading to the asset's range within the file the
            // descriptor refers to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Runs even when setDataSource throws, so the descriptor is always closed.
            afd.close();
        }
    }
}
