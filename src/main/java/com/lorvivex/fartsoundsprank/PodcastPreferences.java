package com.lorvivex.fartsoundsprank;

import android.content.Context;

/** The user's podcast settings. */
public class PodcastPreferences {
    /** Streaming is the only way this app plays podcasts. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
