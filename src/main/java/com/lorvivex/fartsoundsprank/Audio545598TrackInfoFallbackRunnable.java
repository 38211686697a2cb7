/*
 * Shows the track info dialog without a lookup result: after closing the progress dialog, stopping
 * the refresh animation and refreshing the menu, it fills title and description from the
 * AudioItem, blanks the other info fields, updates the adapter and opens the dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545598TrackInfoFallbackRunnable implements Runnable {
    final Audio545598 audio;
    final AudioItem item;
    
    Audio545598TrackInfoFallbackRunnable(Audio545598 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio545598.PROGRESS_DIALOG_GET_TRACK_INFO);
        audio.stopRefreshAnimation();
        audio.invalidateOptionsMenu();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio545598.PROGRESS_DIALOG_TRACK_INFO);
    }
}
