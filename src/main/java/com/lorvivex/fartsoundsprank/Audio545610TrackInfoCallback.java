/*
 * Listener that, once track info arrives, closes the progress dialog, fills the activity's info
 * fields from the item and the track info, then shows the track-info dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545610TrackInfoCallback implements TrackInfoListener {
   
	final Audio545610 audio;
	final AudioItem item;
   
	Audio545610TrackInfoCallback(Audio545610 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
   
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio545610.DIALOG_PROGRESS);
		audio.collapseRefreshAction();
		audio.infoTitle = item.title;
		if (trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else
		{
			// With null info, the artist, album and year are cleared so values from an earlier
			// track are not shown.
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.refreshTrackList();
		audio.showingTrackInfo = true;
		audio.invalidateOptionsMenu();
		audio.showDialog(Audio545610.DIALOG_TRACK_INFO);
	}
}
