/*
 * Receives track info for one AudioItem and copies the item's title and description, plus the
 * info's artist, album and year, into the Audio545612 screen's track fields. It then swaps the
 * progress dialog for the track-info dialog. A null TrackInfo blanks those three fields, so the
 * dialog still shows the title and description.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545612TrackInfoCallback implements TrackInfoListener {
	final Audio545612 outer;
	final AudioItem item;

	Audio545612TrackInfoCallback(Audio545612 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(Audio545612.TRACK_INFO_PROGRESS_DIALOG_ID);
		this.outer.stopRefreshProgress();
		this.outer.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.refreshAdapter();
		this.outer.showingTrackInfo = true;
		this.outer.invalidateOptionsMenu();
		this.outer.showDialog(Audio545612.TRACK_INFO_DIALOG_ID);
	}
}
