package com.lorvivex.fartsoundsprank;

import android.graphics.Bitmap;

/** The tags read from a sound file. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    /** Length in ms. */
    public long duration;
    public Bitmap image;
}
