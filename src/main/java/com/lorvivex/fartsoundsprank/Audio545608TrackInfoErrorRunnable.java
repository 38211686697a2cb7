/*
 * Closes dialog 3 on outer and shows a long toast saying the track info could not be fetched.
 */
package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

final class Audio545608TrackInfoErrorRunnable
		implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio545608 outer;

	Audio545608TrackInfoErrorRunnable(Audio545608 audio545608)
	{
		this.outer = audio545608;
	}
}
