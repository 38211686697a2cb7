/*
 * Loads a saved audio cache file in the background into the map AudioCacheService holds for that
 * file name, or into a new map that it registers once the file is fully read. The file must have
 * the layout AudioCacheSaver.write produces, with the same VERSION number. The outcome goes out as
 * a local broadcast that repeats every extra of the request.
 */
package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into the map registered under its name, or into a new map that it registers,
 * and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Adds the file's entries to the map; an entry the map already holds is newer and stays. */
    static void read(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A file written in another format version is rejected before any entry is read.
            if (in.readInt() != AudioCacheSaver.VERSION) {
                throw new IOException("Unknown cache file format: " + filename);
            }
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, which
                // onHandleIntent reports as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // Entries go into the map one by one, so a read that fails midway leaves the
                // earlier ones in an existing map.
                map.items.putIfAbsent(key, item);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "LOADED";
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                // The new map is registered only after a complete read; if reading throws, it is
                // dropped.
                read(this, filename, map);
                AudioCacheService.registerMap(filename, map);
            } else {
                read(this, filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // A missing file reports FILE_NOT_FOUND, a bad version, state name or truncated file
        // ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
