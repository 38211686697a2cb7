/*
 * Reads the tags of a sound packed in the app's assets on a background thread and passes them to a
 * listener, which gets null when the sound cannot be read.
 */
package com.lorvivex.fartsoundsprank;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a sound stored in the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length mark where the sound
            // lies inside the packed asset file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return AudioFetchTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs whether the read worked or failed, so both the retriever and the descriptor are
            // freed each time.
            AudioFetchTask.release(retriever);
            try {
                files[0].close();
            } catch (java.io.IOException e) {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A failed read arrives here as null, so the listener must accept a null TrackInfo.
        listener.onTrackInfo((TrackInfo) result);
    }
}
