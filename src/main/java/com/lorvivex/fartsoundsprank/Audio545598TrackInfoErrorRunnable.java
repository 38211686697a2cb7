/*
 * Closes the get-track-info progress dialog on the given Audio545598 and shows a long toast saying
 * the track info could not be obtained.
 */
package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

final class Audio545598TrackInfoErrorRunnable implements Runnable {
    final Audio545598 audio;
    
    Audio545598TrackInfoErrorRunnable(Audio545598 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio545598.PROGRESS_DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
