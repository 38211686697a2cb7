package com.lorvivex.fartsoundsprank;

final class Audio545604TrackListener implements MetadataFetchTask.Callback {
  final Audio545604 outer;
  final AudioItem item;

  Audio545604TrackListener(Audio545604 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    outer.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 record the message; any other code is ignored.
    if (i == -3 || i == -1) {
      outer.lastBad7Html = s;
    }
  }
}
