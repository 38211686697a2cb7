package com.lorvivex.fartsoundsprank;

/**
 * Passes fetched metadata on to Audio545626 and keeps the URL of an HTTP error or an unparsable
 * page.
 */
final class TrackMetadataCallback implements MetadataFetchTask.Callback {
    
    private final Audio545626 audio;
    private final AudioItem item;
    
    TrackMetadataCallback(Audio545626 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata meta) {
        audio.showTrackInfo(item, meta);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Any other status code is dropped and leaves lastBadHtml unchanged.
        if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_UNPARSABLE) {
            audio.lastBadHtml = url;
        }
    }
}
