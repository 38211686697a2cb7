package com.lorvivex.fartsoundsprank;

/**
 * Forwards track metadata for item to the outer activity.
 */
final class Audio545612$15 implements ShoutcastMetadataTask.TrackListener {
	final Audio545612 outer;
	final AudioItem item;

	Audio545612$15(Audio545612 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		Audio545612.access$2700(this.outer, this.item, metadata);
	}

	@Override
	public final void onMetadataError(String response, int code) {
		// Only codes -3 and -1 keep the response in lastBadHtml; other errors are ignored.
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = response;
	}
}
