package com.lorvivex.fartsoundsprank;

/** A live stream's server status: one SHOUTCAST status line. */
public class TrackMetadata {
    /**
     * One instance is shared by every caller of empty(), so its public fields must not be changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package code that sets this must keep it non-null, because getSongTitle promises never to
     * return null.
     */
    String songTitle = "";

    /** The shared "no status" result. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
