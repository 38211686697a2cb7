package com.lorvivex.fartsoundsprank;

final class Audio545599TrackMetadataCallback implements MetadataFetchTask.Callback {
    final Audio545599 audio;
    final AudioItem item;

    Audio545599TrackMetadataCallback(Audio545599 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public void onError(String content, int reason) {
        // Only reasons -1 and -3 keep the returned content in lastBadHtml; every other error code
        // is ignored and leaves the last stored value untouched.
        switch (reason) {
            case -3:
            case -1:
                this.audio.lastBadHtml = content;
            default:
        }
    }
}
