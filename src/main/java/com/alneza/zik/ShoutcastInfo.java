/*
 * Immutable value holding a stream's status flag, listener counts, bitrate and current song title,
 * with one shared all-zero instance for when nothing is known.
 */
package com.alneza.zik;

/**
 * The status of a live stream as its server's status page reports it.
 */
final class ShoutcastInfo {
    /**
     * The title is "" rather than null, so getSongTitle keeps its promise for this instance too.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is offline. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Values are stored as given; songTitle must be non-null for getSongTitle's promise to hold.
     */
    ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no info" instance; callers compare with it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing, "" when there is none; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
