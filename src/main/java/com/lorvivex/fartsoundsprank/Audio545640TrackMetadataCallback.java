package com.lorvivex.fartsoundsprank;

/**
 * Passes metadata through to the activity. Only errors with codes -1 and -3 keep their HTML.
 */
final class Audio545640TrackMetadataCallback implements MetadataFetchTask.Callback {
	final Audio545640 this0;
	final AudioItem val$item;
	
	Audio545640TrackMetadataCallback(Audio545640 audio, AudioItem item) {
		this.this0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.this0.showTrackInfo(this.val$item, trackMetadata);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Any other error code is dropped without a trace.
		if ((code == -1)
			|| (code == -3)) this0.lastBadHtml = html;
	}
}
