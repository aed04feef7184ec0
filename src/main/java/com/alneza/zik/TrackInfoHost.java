/*
 * Lets a screen show a stream's status for an item and mark a url whose status page failed.
 */
package com.alneza.zik;

/**
 * A screen that TrackInfoLoadCallback reports a live stream's status to (Audio629008 and
 * Audio629017).
 */
interface TrackInfoHost {
    void showTrackInfo(AudioItem item, ShoutcastInfo info);

    /** Remembers the url whose status page is unusable, so it is not fetched again. */
    void setLastBadHtml(String url);
}
