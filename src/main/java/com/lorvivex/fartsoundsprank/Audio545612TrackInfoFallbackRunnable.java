/*
 * Fills the Audio545612 screen's track fields from the AudioItem alone, leaving artist, album,
 * year and shoutcast blank, then swaps the progress dialog for the track-info dialog. The
 * resulting fields match those of Audio545612TrackInfoCallback given null info, except that
 * invalidateOptionsMenu runs here before showingTrackInfo is set.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545612TrackInfoFallbackRunnable implements Runnable {
	final Audio545612 outer;
	final AudioItem item;

	Audio545612TrackInfoFallbackRunnable(Audio545612 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio545612.TRACK_INFO_PROGRESS_DIALOG_ID);
		this.outer.stopRefreshProgress();
		this.outer.invalidateOptionsMenu();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.refreshAdapter();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio545612.TRACK_INFO_DIALOG_ID);
	}
}
