package com.lorvivex.fartsoundsprank;

final class Audio545640TrackInfoCallback implements TrackInfoListener {
	final Audio545640 this0;
	final AudioItem val$item;
	
	Audio545640TrackInfoCallback(Audio545640 audio, AudioItem item) {
		this.this0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog with id 3 is removed before the fields are filled and dialog 2 is shown.
		this0.removeDialog(3);
		this0.clearRefreshMenu();
		this0.trackInfoTitle = this.val$item.title;
		// A null trackInfo clears artist, album and year, so no values are left over from an
		// earlier item.
		if (trackInfo != null) {
			this0.trackInfoArtist = trackInfo.artist;
			this0.trackInfoAlbum = trackInfo.album;
			this0.trackInfoYear = trackInfo.year;
		} else {
			this0.trackInfoArtist = "";
			this0.trackInfoAlbum = "";
			this0.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked here, since the text comes from a stored item.
		this0.trackInfoShoutcast = "";
		this0.trackInfoDescription = this.val$item.description;
		this0.refreshTrackAdapter();
		this0.showingTrackInfo = true;
		this0.invalidateOptionsMenu();
		this0.showDialog(2);
	}
}
