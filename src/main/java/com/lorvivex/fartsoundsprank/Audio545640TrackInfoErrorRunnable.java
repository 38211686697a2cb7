package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

final class Audio545640TrackInfoErrorRunnable implements Runnable {
	final Audio545640 this0;
	
	Audio545640TrackInfoErrorRunnable(Audio545640 audio) {
		this.this0 = audio;
	}
	
	@Override
	public final void run() {
		this0.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first, so the toast is not
		// hidden behind it.
		Toast.makeText(this0, R.string.unable_to_get_track_info, 1).show();
	}
}
