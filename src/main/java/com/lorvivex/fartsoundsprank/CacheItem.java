package com.lorvivex.fartsoundsprank;

/** The cache record of one URL. */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() caller shares this instance, so a change to its fields would be seen by all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean cached;
    public volatile String fileName = "";
    public volatile int progress;

    /** The shared "no entry" record. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
