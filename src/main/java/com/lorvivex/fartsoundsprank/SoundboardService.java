package com.lorvivex.fartsoundsprank;

/** The audio service of the soundboards: plays each sound as soon as it is tapped. */
public class SoundboardService extends AudioService {
    @Override
    public String getPlayAction() {
        // These soundboard action names are kept apart from the audio.action names that are sent
        // to AudioService.
        return "com.lorvivex.fartsoundsprank.soundboard.action.PLAY";
    }

    @Override
    public String getPauseAction() {
        return "com.lorvivex.fartsoundsprank.soundboard.action.PAUSE";
    }

    @Override
    public String getStopAction() {
        return "com.lorvivex.fartsoundsprank.soundboard.action.STOP";
    }

    @Override
    public String getNextAction() {
        return "com.lorvivex.fartsoundsprank.soundboard.action.NEXT";
    }

    @Override
    public String getPrevAction() {
        return "com.lorvivex.fartsoundsprank.soundboard.action.PREVIOUS";
    }
}
