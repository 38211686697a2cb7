package com.lorvivex.fartsoundsprank;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file (an asset name or a URL), its texts and its type.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track, their names being the entries of the track type arrays: a sound among
     * the app's assets, a sound file at a URL or path, or a live stream.
     */
    public enum TrackType {
        /**
         * Parcels store these by name and read them back with valueOf, so renaming one breaks
         * parcels already written.
         */
        ASSET, FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance, so setting artist, album or year on it changes it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    private static String key(String uri) {
        String key = uri == null ? "" : uri.toLowerCase();
        return key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
    }

    /** Null-safe: two nulls are the same track, one null is not. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** Compares uris, ignoring case and a trailing "/". */
    public boolean isSameAs(AudioItem other) {
        // A null other is never the same. Two null uris count as the same track.
        return other != null && key(uri).equals(key(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isWebLink() {
        String key = key(uri);
        return key.startsWith("http://") || key.startsWith("https://");
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        // An ASSET is never cacheable, even with a URL for a uri.
        return !isAsset() && isWebLink();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type must not be null here, or name() throws.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the strings are read in the order
            // they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
}
