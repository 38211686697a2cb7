/*
 * Runnable for a failed track-info lookup on Audio545603: it removes the lookup progress dialog
 * and shows a long toast with the unable_to_get_track_info message.
 */
package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

final class Audio545603TrackInfoErrorRunnable implements Runnable {
    final Audio545603 audio;

    Audio545603TrackInfoErrorRunnable(Audio545603 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(Audio545603.PROGRESS_DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
