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
		// The item is the one fixed when this callback was built, whatever the outer object shows
		// by now.
		outer.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only an HTTP error or an unparsable page keeps the URL; the fall through to default
		// simply ends the switch.
		switch (code) {
			// ERROR_HTTP has no body of its own and falls into the ERROR_UNPARSABLE case.
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_UNPARSABLE:
				outer.lastBadHtml = url;
			default:
				break;
		}
	}
}
