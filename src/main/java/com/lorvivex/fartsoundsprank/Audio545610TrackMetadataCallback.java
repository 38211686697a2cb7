package com.lorvivex.fartsoundsprank;

/**
 * Metadata callback for one item, passing results to the activity.
 */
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
	public final void onError(String html, int status)
	{
		// keep the response text only for error codes -3 and -1
		if (status != -3 && status != -1)
			return;
		audio.lastBadHtml = html;
	}
}
