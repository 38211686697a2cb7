package com.lorvivex.fartsoundsprank;

/**
 * The fallback when no track info is available: shows dialog 2 with only the item's title and
 * description.
 */
final class Audio545640TrackInfoFallbackRunnable implements Runnable {
	final Audio545640 this0;
	final AudioItem val$item;
	
	Audio545640TrackInfoFallbackRunnable(Audio545640 audio, AudioItem item) {
		this.this0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this0.removeDialog(3);
		this0.clearRefreshMenu();
		this0.invalidateOptionsMenu();
		this0.trackInfoTitle = this.val$item.title;
		// The other fields are blanked so nothing is left over from a previous item.
		this0.trackInfoArtist = "";
		this0.trackInfoAlbum = "";
		this0.trackInfoYear = "";
		this0.trackInfoShoutcast = "";
		this0.trackInfoDescription = this.val$item.description;
		this0.refreshTrackAdapter();
		this0.showingTrackInfo = true;
		this0.showDialog(2);
	}
}
