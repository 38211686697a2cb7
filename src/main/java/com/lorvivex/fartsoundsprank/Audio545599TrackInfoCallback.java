/*
 * Applies the result of a track-info lookup to an Audio545599 activity and opens its track-info
 * dialog. Title and description always come from the AudioItem passed in. Artist, album and year
 * come from the TrackInfo, or become empty strings when the result is null, and the Shoutcast
 * field is cleared either way. Dialog 3 and the refresh spinner are cleared first, and dialog 2 is
 * shown last.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545599TrackInfoCallback implements TrackInfoListener {
    final Audio545599 audio;
    final AudioItem item;

    Audio545599TrackInfoCallback(Audio545599 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.stopRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The play controls are shown and showingTrackInfo is set before
        // invalidateOptionsMenu runs, so the buttons are chosen from the new state.
        this.audio.refreshPlaylistView();
        this.audio.showingTrackInfo = true;
        this.audio.invalidateOptionsMenu();
        this.audio.showDialog(2);
    }
}
