/*
 * Holds one cache record per audio URL in a concurrent map. Setters create a blank record the
 * first time they touch a key, while getters fall back to CacheItem.empty() and add nothing.
 * Status changes are passed to the status listener, and createPath picks an unused file name in
 * the cache folder.
 */
package com.lorvivex.fartsoundsprank;

import android.app.AppGlobals;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A thread-safe map from URL to cache record, with the folder the cached files go to. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String from, String to, boolean success);
    }

    /** The map that holds nothing; it never takes listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheControl.StatusListener statusListener;

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    String cacheDir;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Used by every setter, so setting any field of an unknown key adds an entry, and isDownloaded
     * then reports true.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Records for keys this map already has are replaced by the other map's, unlike the loader,
     * which keeps existing ones.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** True when the map has an entry for the key. */
    public boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        entry(key).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setInCache(String key, boolean inCache) {
        entry(key).cached = inCache;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    public void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    /** A new file in the cache folder for the URL, keeping its extension. */
    public String createPath(String url) {
        // Example: for a URL ending in /clip.mp3 the name is clip.mp3 and the extension .mp3; a
        // name with no dot has no extension.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        File file;
        int n = Math.abs(url.hashCode());
        // Starts at the URL's hash and counts up until no such file exists; the file itself is not
        // created here.
        do {
            file = new File(getCacheDir(), "audio_" + n++ + extension);
        } while (file.exists());
        return file.getPath();
    }

    public String getCacheDir() {
        if (cacheDir == null) {
            // Worked out once, under the app's files folder; the folder is not created here.
            cacheDir = new File(AppGlobals.getInitialApplication().getFilesDir(), "audio_cache").getPath();
        }
        return cacheDir;
    }
}
