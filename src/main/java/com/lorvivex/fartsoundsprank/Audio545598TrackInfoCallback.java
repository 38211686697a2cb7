/*
 * Handles a finished track-info lookup for an AudioItem: it closes the progress dialog, stops the
 * refresh animation, copies title and description from the item and artist, album and year from
 * the result into the Audio545598 fields, refreshes the adapter and then opens the track info
 * dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545598TrackInfoCallback implements TrackInfoListener {
    final Audio545598 audio;
    final AudioItem item;
    
    Audio545598TrackInfoCallback(Audio545598 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio545598.PROGRESS_DIALOG_GET_TRACK_INFO);
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields blanked.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateAdapter();
        // The flag is set before invalidateOptionsMenu so that the menu reflects the shown state.
        audio.showingTrackInfo = true;
        audio.invalidateOptionsMenu();
        audio.showDialog(Audio545598.PROGRESS_DIALOG_TRACK_INFO);
    }
}
