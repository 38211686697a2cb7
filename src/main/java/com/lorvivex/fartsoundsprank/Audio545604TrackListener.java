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
  public final void onError(String url, int code) {
    // Only an HTTP error or an unparsable page records the URL; any other code is ignored.
    if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_UNPARSABLE) {
      outer.lastBad7Html = url;
    }
  }
}
