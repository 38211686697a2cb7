package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to get track info with a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
final class Audio545612TrackInfoErrorRunnable implements Runnable {
	final Audio545612 outer;

	Audio545612TrackInfoErrorRunnable(Audio545612 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
