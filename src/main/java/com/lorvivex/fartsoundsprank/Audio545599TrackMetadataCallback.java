package com.lorvivex.fartsoundsprank;

/**
 * Forwards one track's stream metadata to the activity, and records the URL of a fetch that failed
 * as unparsable or with an HTTP error.
 */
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
    public void onError(String url, int code) {
        // Only an unparsable page or an HTTP error keeps the URL in lastBadHtml; every other error
        // code is ignored and leaves the last stored value untouched.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_UNPARSABLE:
                this.audio.lastBadHtml = url;
            // The two error cases fall through into default, which does nothing.
            default:
        }
    }
}
