package com.lorvivex.fartsoundsprank;

/** The tags read from a sound file. */
public class TrackInfo {
    /**
     * The fields are public and mutable, and stay null until set.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
