/*
 * Holds a track's metadata and the Source from which its capability checks are derived: asset,
 * downloadable, shareable and live. Two items count as the same track when source, uri and title
 * match; description, artist, album and year are ignored. Parcel order is fixed by writeToParcel
 * and must match the CREATOR.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in Bundles and Intent extras, so it is Parcelable.
 */
public final class AudioItem implements Parcelable {

    /** Where a track's uri points. */
    enum Source {
        /** A file in the playlist's asset folder; the uri is its name there. */
        ASSET,
        /** A local file path. */
        FILE,
        /** An http(s) file: it can be downloaded and shared. */
        URL,
        /** A live http(s) stream: shared, but never downloaded or made a ringtone. */
        STREAM;

        /**
         * Only STREAM counts as live; AudioService's isStreaming relies on this.
         */
        boolean isLive() {
            return this == STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order: source name, uri, title and description go
            // to the constructor, then artist, album and year. Java evaluates the arguments left
            // to right, which keeps that order.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Package-private and mutable. artist, album and year stay null unless they are set after
     * construction.
     */
    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    Source source;

    AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isDownloadable() {
        return source == Source.URL;
    }

    /** Whether the uri is an http(s) link worth sharing. */
    boolean isShareable() {
        return source == Source.URL || source == Source.STREAM;
    }

    /** Whether the other item is the same entry: same source, uri and title. */
    boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items with null uris still match on
        // that field.
        return other != null && source == other.source && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /** Null-safe {@link #isSameAs}: false when either item is null. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** An item with no track: empty title and uri. */
    static AudioItem empty() {
        // With source FILE, isAsset, isDownloadable and isShareable are all false for this item.
        return new AudioItem(Source.FILE, "", "", "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The source is written by name and read back with valueOf, so the parcel depends on the
        // enum names, not their order.
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
