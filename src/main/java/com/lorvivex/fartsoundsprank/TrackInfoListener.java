package com.lorvivex.fartsoundsprank;

/** Receives a tag task's result on the main thread; null means the file had no readable tags. */
public interface TrackInfoListener {
    /**
     * Implementations must accept null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
