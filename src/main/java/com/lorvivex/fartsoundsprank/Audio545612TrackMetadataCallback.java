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
		// Passes the item this callback was built with, paired with the fetched metadata.
		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only an HTTP error or an unparsable page keeps the URL in lastBadHtml; other errors are
		// ignored.
		if ((code == MetadataFetchTask.ERROR_HTTP) || (code == MetadataFetchTask.ERROR_UNPARSABLE))
			this.outer.lastBadHtml = url;
	}
}
