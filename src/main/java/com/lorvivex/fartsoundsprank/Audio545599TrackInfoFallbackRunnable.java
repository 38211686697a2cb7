/*
 * Opens the Audio545599 track-info dialog using only what the AudioItem carries: its title and
 * description are copied, and artist, album, year and Shoutcast are set to empty strings. Dialog 3
 * and the refresh spinner are cleared and the options menu is rebuilt before the fields are set,
 * and dialog 2 is shown last.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545599TrackInfoFallbackRunnable implements Runnable {
    final Audio545599 audio;
    final AudioItem item;

    Audio545599TrackInfoFallbackRunnable(Audio545599 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        this.audio.stopRefreshSpinner();
        this.audio.invalidateOptionsMenu();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshPlaylistView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
