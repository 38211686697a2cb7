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
    outer.removeDialog(3);
    outer.releaseTrackInfoLoaded();
    outer.releaseTrackInfoDisplayed();
    outer.trackInfoTitle = item.c;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.d;
    outer.setMarqueeTitleContent();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
