package com.lorvivex.fartsoundsprank;

/**
 * Only reasons -1 and -3 keep the returned content in lastBadHtml; every other error code is
 * ignored and leaves the last stored value untouched.
 */
final class Audio545603TrackMetadataCallback implements MetadataFetchTask.Callback {
    final Audio545603 audio;
    final AudioItem item;

    Audio545603TrackMetadataCallback(Audio545603 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public void onError(String content, int reason) {
        switch (reason) {
            case -3:
            case -1:
                this.audio.lastBadHtml = content;
            default:
        }
    }
}
