/*
 * Runnable that removes dialog 3 from the given Audio545626 and shows a long toast with the
 * unable_to_get_track_info string, using that instance as the Toast's Context.
 */
package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    
    private final Audio545626 audio;
    
    TrackInfoErrorRunnable(Audio545626 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
