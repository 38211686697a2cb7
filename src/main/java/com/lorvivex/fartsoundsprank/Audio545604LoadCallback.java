package com.lorvivex.fartsoundsprank;

final class Audio545604LoadCallback implements LoadCallback {
  final Audio545604 outer;
  final AudioItem item;

  Audio545604LoadCallback(Audio545604 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.releaseTrackInfoLoaded();
    // The title and description always come from the item, not from the fetched info.
    outer.trackInfoTitle = item.c;
    if (trackinfo == null) {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    } else {
      outer.trackInfoArtist = trackinfo.c;
      outer.trackInfoAlbum = trackinfo.d;
      outer.trackInfoYear = trackinfo.e;
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.d;
    outer.setMarqueeTitleContent();
    outer.showingTrackInfo = true;
    outer.releaseTrackInfoDisplayed();
    outer.showDialog(2);
  }
}
