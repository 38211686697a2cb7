/*
 * Runnable for a failed track-info lookup on Audio545599: it removes dialog 3 and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

final class Audio545599TrackInfoErrorRunnable implements Runnable {
    final Audio545599 audio;

    Audio545599TrackInfoErrorRunnable(Audio545599 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
