package com.lorvivex.fartsoundsprank;

/**
 * Passes the fetched metadata for this item to the outer object.
 */
final class Audio545608TrackMetadataCallback
		implements MetadataFetchTask.Callback {
	final Audio545608 outer;
	final AudioItem item;

	Audio545608TrackMetadataCallback(Audio545608 audio545608, AudioItem audioitem) {
		this.outer = audio545608;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		outer.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML; the fall through to default simply ends the switch.
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
			default:
				break;
		}
	}
}
