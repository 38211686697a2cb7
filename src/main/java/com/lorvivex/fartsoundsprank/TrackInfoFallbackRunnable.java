/*
 * Runnable that fills the Audio545626 track fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast blank, then refreshes the adapter and shows dialog 2. This matches
 * TrackInfoCallback given null info, except that the menu is invalidated before showingTrackInfo
 * is set.
 */
package com.lorvivex.fartsoundsprank;

final class TrackInfoFallbackRunnable implements Runnable {
    
    private final Audio545626 audio;
    private final AudioItem     item;
    
    TrackInfoFallbackRunnable(Audio545626 audio, AudioItem item) {
        this.audio    = audio;
        this.item     = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.invalidateOptionsMenu();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
