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
        this.audio.removeDialog(3);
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
        this.audio.showDialog(2);
    }
}
