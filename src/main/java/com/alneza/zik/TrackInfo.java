/*
 * Holds the four tag strings of a track as final fields, set once by the constructor and read
 * directly.
 */
package com.alneza.zik;

/**
 * The tags of a track that is not a live stream; a missing tag is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
