package com.lorvivex.fartsoundsprank;

/**
 * Passes fetched metadata on to Audio545626 and keeps the raw error text for status codes -3 and
 * -1.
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
    public final void onError(String errMsg, int statusCode) {
        // Any other status code is dropped and leaves lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadHtml = errMsg;
        }
    }
}
