/*
 * Opens the Audio545603 track-info dialog using only what the AudioItem carries. After removing
 * the lookup progress dialog, it copies the title and description and sets artist, album, year and
 * Shoutcast to empty strings. It then shows the play controls, sets showingTrackInfo, and shows
 * the dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545603TrackInfoFallbackRunnable implements Runnable {
    final Audio545603 audio;
    final AudioItem item;

    Audio545603TrackInfoFallbackRunnable(Audio545603 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.audio.removeDialog(Audio545603.PROGRESS_DIALOG_GET_TRACK_INFO);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showFullPlayButtonAndTrackControls();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio545603.PROGRESS_DIALOG_TRACK_INFO);
    }
}
