/*
 * Receives track info for one AudioItem and fills in the Audio545640 activity's track-info fields,
 * using empty artist, album and year when the result is null. It then refreshes the list and the
 * menu and replaces the progress dialog with the track-info dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545640TrackInfoCallback implements TrackInfoListener {
	final Audio545640 audio;
	final AudioItem item;
	
	Audio545640TrackInfoCallback(Audio545640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio545640.GET_TRACK_INFO_DIALOG);
		audio.clearRefreshMenu();
		audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.refreshTrackAdapter();
		audio.showingTrackInfo = true;
		audio.invalidateOptionsMenu();
		audio.showDialog(Audio545640.TRACK_INFO_DIALOG);
	}
}
