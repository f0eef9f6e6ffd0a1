/*
 * Describes one playlist track by title, description, address and TrackType, with optional album,
 * artist and year, and travels between components as a Parcelable. Identity comes in two
 * strengths: isSameAs and areSame compare only the address, while equals compares the type, the
 * address and every text field. The type decides whether a track is an asset, cacheable, shareable
 * or live.
 */
package com.callera.lagupophitsoff;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Its type comes from the screen's track-types array.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, named in lower case in the track-types arrays: asset (a file in the
     * playlist's asset folder), remote (a file on a server, which can be downloaded), live (a
     * live stream) and playlist (an M3U list on a server, replaced by its tracks when the
     * playlist is expanded).
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type named in a track-types array; an unknown name throws. */
        static TrackType parse(String name) {
            // Trims and upper-cases with Locale.US so the device locale can't alter the letters: "
            // Remote " gives REMOTE; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    /**
     * The other fields can be changed after construction; the type can't.
     */
    public final TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that stands for no track; it is the same track as no real one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** Remote files and streams have an address worth sharing; assets don't. */
    public boolean hasLink() {
        return type != TrackType.ASSET;
    }

    /** The same track: the same address. The argument may be null. */
    public boolean isSameAs(AudioItem other) {
        // Only the address counts, so the same URL with another title or type is the same track;
        // two null addresses match as well.
        return other != null && Objects.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Also true when both are null; a null a with a non-null b is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields equals compares, so equal items always hash alike.
        return Objects.hash(type, uri, title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes title, description, uri and the type's name in this order; album, artist and year
        // are not written.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the same order as writeToParcel writes; the type is restored from its enum
            // name.
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
