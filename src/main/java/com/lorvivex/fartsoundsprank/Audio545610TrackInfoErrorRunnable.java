/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

final class Audio545610TrackInfoErrorRunnable implements Runnable {
   
	final Audio545610 audio;
   
	Audio545610TrackInfoErrorRunnable(Audio545610 audio)
	{
		this.audio = audio;
	}
   
	@Override
	public final void run()
	{
		audio.removeDialog(Audio545610.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
