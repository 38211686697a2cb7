package com.lorvivex.fartsoundsprank;

/**
 * Passes metadata through to the activity. Only an unparsable page or an HTTP error keeps its URL.
 */
final class Audio545640TrackMetadataCallback implements MetadataFetchTask.Callback {
	final Audio545640 audio;
	final AudioItem item;
	
	Audio545640TrackMetadataCallback(Audio545640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// The metadata goes to the activity along with the item this callback was made for.
		this.audio.showTrackInfo(this.item, trackMetadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Any other error code is dropped without a trace.
		if ((code == MetadataFetchTask.ERROR_UNPARSABLE)
			|| (code == MetadataFetchTask.ERROR_HTTP)) audio.lastBadHtml = url;
	}
}
