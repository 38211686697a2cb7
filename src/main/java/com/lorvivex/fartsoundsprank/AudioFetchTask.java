/*
 * Reads the title, artist, album and year tags of one sound file or URL on a background step and
 * hands them to the listener, which gets null when the source cannot be read.
 */
package com.lorvivex.fartsoundsprank;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote (http or https) or local sound file. */
public class AudioFetchTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    public AudioFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Missing tags stay null; a file without a year tag falls back to its date tag.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }

    /**
     * Any exception from release is swallowed, so the cleanup in doInBackground never throws over
     * its result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (new AudioItem(uri, null, null, null).isWebLink()) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
