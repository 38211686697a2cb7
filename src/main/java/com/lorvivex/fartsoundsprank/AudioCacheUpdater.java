package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the URL is in the
 * cache, downloaded to its path. Answers SAVED, with the download's autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.lorvivex.fartsoundsprank.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no registered map, the file is read into a fresh map that is never registered,
            // so only the file changes.
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    AudioCacheLoader.read(this, filename, map);
                } catch (FileNotFoundException e) {
                    // the file starts with this download
                }
            }
            // Path and cached flag are set before the status, so a listener told of DOWNLOADED
            // finds them already in place.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setInCache(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole file is rewritten with every entry, not just this one.
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        // All request extras go back, which carries the autoplay extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorvivex.fartsoundsprank.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
