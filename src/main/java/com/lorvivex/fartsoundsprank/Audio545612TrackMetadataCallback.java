package com.lorvivex.fartsoundsprank;

/**
 * Forwards track metadata for item to the outer activity.
 */
final class Audio545612TrackMetadataCallback implements MetadataFetchTask.Callback {
	final Audio545612 outer;
	final AudioItem item;

	Audio545612TrackMetadataCallback(Audio545612 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String response, int code) {
		// Only codes -3 and -1 keep the response in lastBadHtml; other errors are ignored.
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = response;
	}
}
