/*
 * Shows the track-info dialog for an item with no fetched details: closes the progress dialog,
 * stops the refresh animation, takes only title and description from the item, clears the other
 * fields to empty strings, then refreshes and opens the dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545604EmptyInfoRunnable implements Runnable {
  final Audio545604 outer;
  final AudioItem item;

  Audio545604EmptyInfoRunnable(Audio545604 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    outer.removeDialog(Audio545604.DLG_TRACK_INFO_PROGRESS);
    outer.stopRefreshAnimation();
    outer.invalidateOptionsMenu();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshAdapter();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio545604.DLG_TRACK_INFO);
  }
}
