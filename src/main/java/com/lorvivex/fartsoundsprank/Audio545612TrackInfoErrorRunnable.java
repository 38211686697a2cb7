package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to get track info with a long toast.
 */
final class Audio545612TrackInfoErrorRunnable implements Runnable {
	final Audio545612 outer;

	Audio545612TrackInfoErrorRunnable(Audio545612 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Refresh progress is not stopped on this path. Only the success and fallback paths stop
		// it.
		this.outer.removeDialog(Audio545612.TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
