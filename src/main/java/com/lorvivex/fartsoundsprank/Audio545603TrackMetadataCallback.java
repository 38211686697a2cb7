package com.lorvivex.fartsoundsprank;

/**
 * Only an unparsable page or an HTTP error keeps the URL in lastBadHtml; every other error code
 * is ignored and leaves the last stored value untouched.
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
        // The metadata is passed on as it came, with no check here.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public void onError(String url, int code) {
        switch (code) {
            // ERROR_HTTP falls through to the same assignment. Falling on into the empty default
            // does nothing more.
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_UNPARSABLE:
                this.audio.lastBadHtml = url;
            default:
        }
    }
}
