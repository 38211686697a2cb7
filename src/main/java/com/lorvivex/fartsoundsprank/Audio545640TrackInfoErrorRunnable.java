package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

/**
 * Failure path: no info field changes and the refresh menu is not cleared.
 */
final class Audio545640TrackInfoErrorRunnable implements Runnable {
	final Audio545640 audio;
	
	Audio545640TrackInfoErrorRunnable(Audio545640 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio545640.GET_TRACK_INFO_DIALOG);
		// Dialog 3 is removed first, so the toast is not hidden behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
