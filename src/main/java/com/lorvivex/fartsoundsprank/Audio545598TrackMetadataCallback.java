package com.lorvivex.fartsoundsprank;

/**
 * Receives the metadata fetch result for one track and forwards it to the activity.
 */
final class Audio545598TrackMetadataCallback implements MetadataFetchTask.Callback {
    final Audio545598 audio;
    final AudioItem item;
    
    Audio545598TrackMetadataCallback(Audio545598 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadata(TrackMetadata info) {
        // The metadata goes straight to the activity, which fills the fields and shows the dialog.
        audio.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only an unparsable page or an HTTP error keeps the URL; every other error code is
        // dropped.
        if ((code != MetadataFetchTask.ERROR_UNPARSABLE) && (code != MetadataFetchTask.ERROR_HTTP)) {
            // ignore the response
        }
        else {
            // A later error of any other kind leaves this stored URL as it is.
            audio.lastBadHtml = url;
        }
    }
}
