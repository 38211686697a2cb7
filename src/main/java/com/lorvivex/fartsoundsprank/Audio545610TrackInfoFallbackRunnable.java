/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast fields blanked, after closing the progress dialog and
 * collapsing the refresh action.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545610TrackInfoFallbackRunnable implements Runnable {
   
	final Audio545610 audio;
	final AudioItem item;
   
	Audio545610TrackInfoFallbackRunnable(Audio545610 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
   
	@Override
	public final void run()
	{
		audio.removeDialog(Audio545610.DIALOG_PROGRESS);
		audio.collapseRefreshAction();
		audio.invalidateOptionsMenu();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.refreshTrackList();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio545610.DIALOG_TRACK_INFO);
	}
}
