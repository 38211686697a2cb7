/*
 * Shows the track-info dialog without fetched details: it removes the progress dialog, takes the
 * title and description from the item, and clears every other field before refreshing the adapter
 * and showing the dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545640TrackInfoFallbackRunnable implements Runnable {
	final Audio545640 audio;
	final AudioItem item;
	
	Audio545640TrackInfoFallbackRunnable(Audio545640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio545640.GET_TRACK_INFO_DIALOG);
		audio.clearRefreshMenu();
		audio.invalidateOptionsMenu();
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.refreshTrackAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio545640.TRACK_INFO_DIALOG);
	}
}
