package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that private file,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.lorvivex.fartsoundsprank.extra.FILENAME";
    /** Version of the cache file format. */
    static final int VERSION = 1;
    /** The saver's and updater's own notification, apart from the download notification. */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service started in the foreground. */
    static Notification notification(Context context) {
        // Both the saver and the updater post this through the "audio_cache" channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    /** Writes the map: the format version, the number of entries, then each URL and its record. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // A snapshot, so the count written matches the entries written even if the map changes
        // meanwhile.
        Map<String, CacheItem> items = new HashMap<>(map.items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The layout must match AudioCacheLoader.read field for field. Change VERSION with it,
            // since the loader rejects any other version.
            out.writeInt(VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF limits each string to 65535 bytes of modified UTF-8. A longer one
                // throws an IOException, answered ERROR.
                out.writeUTF(entry.getKey());
                // State is stored by enum name, so renaming a constant makes older files fail to
                // load.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs in the foreground for the whole write. The notification is removed before the
        // result is broadcast.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under the name, or when the write fails.
        String result = "ERROR";
        try {
            if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        // Unlike the loader, only the file name goes back, not all the request's extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorvivex.fartsoundsprank.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
