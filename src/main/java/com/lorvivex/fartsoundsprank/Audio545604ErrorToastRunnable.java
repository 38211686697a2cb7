/*
 * Closes the track-info progress dialog and shows a long toast saying the track information could
 * not be obtained.
 */
package com.lorvivex.fartsoundsprank;

import android.widget.Toast;

final class Audio545604ErrorToastRunnable implements Runnable {
  final Audio545604 outer;

  Audio545604ErrorToastRunnable(Audio545604 audio545604) {
    outer = audio545604;
  }

  @Override
  public final void run() {
    outer.removeDialog(Audio545604.DLG_TRACK_INFO_PROGRESS);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
