package com.lorvivex.fartsoundsprank;

/** The audio cache's control surface, and the listener told of every status change. */
public interface AudioCacheControl {
    interface StatusListener {
        /**
         * Called with the key and the state just stored for it.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
