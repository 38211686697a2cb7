/*
 * Receives track info for one AudioItem and writes its title, description, artist, album and year
 * into fields of the Audio545626 instance; a null TrackInfo blanks artist, album and year. It then
 * removes dialog 3, refreshes the adapter and menu, and shows dialog 2.
 */
package com.lorvivex.fartsoundsprank;

final class TrackInfoCallback implements TrackInfoListener {
    
    private final Audio545626 audio;
    private final AudioItem item;
    
    TrackInfoCallback(Audio545626 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Cleared on both branches, so no value left from an earlier track remains.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.invalidateOptionsMenu();
        audio.showDialog(2);
    }
}
