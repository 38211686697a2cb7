/*
 * Connects a metadata fetch to the activity: a result goes with its item to showTrackInfo. An
 * error records the failing URL in lastBadHtml for just two error codes and ignores all others.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545610TrackMetadataCallback implements MetadataFetchTask.Callback {
   
	final Audio545610 audio;
	final AudioItem item;
   
	Audio545610TrackMetadataCallback(Audio545610 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
   
	@Override
	public final void onMetadata(TrackMetadata result)
	{
		audio.showTrackInfo(item, result);
	}
   
	@Override
	public final void onError(String url, int code)
	{
		// keep the URL only for an HTTP error or an unparsable page
		if (code != MetadataFetchTask.ERROR_HTTP && code != MetadataFetchTask.ERROR_UNPARSABLE)
			return;
		audio.lastBadHtml = url;
	}
}
