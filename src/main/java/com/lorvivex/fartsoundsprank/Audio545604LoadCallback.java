/*
 * Receives fetched track info for an item and shows it: closes the progress dialog, stops the
 * refresh animation, fills the fields, refreshes the adapter and opens the track-info dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545604LoadCallback implements TrackInfoListener {
  final Audio545604 outer;
  final AudioItem item;

  Audio545604LoadCallback(Audio545604 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(Audio545604.DLG_TRACK_INFO_PROGRESS);
    outer.stopRefreshAnimation();
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year empty; title, description
    // and the empty shoutcast field come from the item either way.
    if (trackinfo == null) {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    } else {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshAdapter();
    outer.showingTrackInfo = true;
    outer.invalidateOptionsMenu();
    outer.showDialog(Audio545604.DLG_TRACK_INFO);
  }
}
