package com.alneza.zik;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the main thread.
 */
interface TrackInfoCallback {
    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
