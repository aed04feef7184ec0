/*
 * Describes one playlist track by its uri, kind and text fields, and carries it between components
 * through a Parcel. The kind decides how a track is opened and whether it is shared or cached.
 * matches and areSame compare all eight fields, so the player can tell whether a paused item is
 * the one asked for again. The field order written by writeToParcel must equal the order read by
 * createFromParcel.
 */
package com.alneza.zik;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and saved state, hence Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, parsed without regard to case from the track-type strings: asset (a file
     * in the APK's assets under the playlist's folder), url (a remote file), stream (a live
     * stream) and podcast (the URL of an RSS feed, expanded into one url track per episode).
     */
    public enum TrackType {
        ASSET, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Upper-casing with Locale.ROOT makes "Podcast" and "podcast" both give PODCAST
            // whatever the device language; an unknown name throws IllegalArgumentException from
            // valueOf.
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    public String uri;
    public TrackType type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String composer;

    AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** A remote item's uri is an address worth sharing. */
    public boolean isRemote() {
        // Any non-asset kind counts, so live streams and podcast feeds are remote too.
        return type != TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be cached; callers leave live streams out themselves. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** True when every field holds the same value. */
    public boolean matches(AudioItem other) {
        // A null other is never a match; the strings are compared with TextUtils.equals, so two
        // nulls are equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year) && TextUtils.equals(composer, other.composer);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against a non-null never does.
        return a == null ? b == null : a.matches(b);
    }

    /** An item without a uri, so it matches no playlist entry. */
    public static AudioItem empty() {
        return new AudioItem(null, TrackType.ASSET, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // The type goes as its enum name, which createFromParcel turns back with valueOf;
        // type.name() throws on a null type, so type must be set here.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the constructor receives uri, type,
            // title and description in the order writeToParcel wrote them; the other four fields
            // follow.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
