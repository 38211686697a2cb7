/*
 * Applies a track-info lookup result to an Audio545603 activity. It removes the lookup progress
 * dialog and copies the title and description from the AudioItem. Artist, album and year come from
 * the TrackInfo, or become empty strings when it is null. It then shows the full play button and
 * track controls, sets showingTrackInfo, and opens the track-info dialog.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545603TrackInfoCallback implements TrackInfoListener {
    final Audio545603 audio;
    final AudioItem item;

    Audio545603TrackInfoCallback(Audio545603 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio545603.PROGRESS_DIALOG_GET_TRACK_INFO);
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
        this.audio.showFullPlayButtonAndTrackControls();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio545603.PROGRESS_DIALOG_TRACK_INFO);
    }
}
