package com.lorvivex.fartsoundsprank;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one shared playlist, controlled by start intents whose actions come from
 * the action getters, and reports to the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * Extra keys are this prefix plus a fixed suffix, e.g. EXTRA + "STATE"; broadcast actions use
     * BROADCAST the same way.
     */
    private static final String EXTRA = "com.lorvivex.fartsoundsprank.extra.";
    private static final String BROADCAST = "com.lorvivex.fartsoundsprank.broadcast.";

    private enum State { Stopped, Preparing, Playing, Paused }

    /** The running service, for the playlist managers' hooks. */
    private static AudioService instance;

    /** The client's player type, set by the screens before each command. */
    public int playerType;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private State state = State.Stopped;
    private int resumePosition;
    /** Playlist id and track that a PLAY intent waits for while its playlist loads. */
    private String pendingPlaylistId;
    /**
     * Only read when a load for pendingPlaylistId arrives, since both are set together in
     * onStartCommand.
     */
    private int pendingTrackIndex = -1;

    /** A fresh playlist file was loaded: plays the track that waited for it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Read once, so the checks and the calls below use the same service.
        AudioService service = instance;
        if (service != null && playlist != null && playlist.id != null
                && playlist.id.equals(service.pendingPlaylistId)) {
            // Cleared before playing, so a second load of the same id does not restart the track.
            service.pendingPlaylistId = null;
            // setPlaylist stops the old playback when the id differs.
            service.setPlaylist(playlist);
            service.play(service.pendingTrackIndex);
        }
    }

    /** The playlist was expanded: like a loaded one, it plays the track that waited for it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public String getPlayAction() {
        return "com.lorvivex.fartsoundsprank.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lorvivex.fartsoundsprank.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lorvivex.fartsoundsprank.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.lorvivex.fartsoundsprank.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.lorvivex.fartsoundsprank.audio.action.PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The running service is registered here so that onPlaylistLoaded can reach it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        stop();
        // Cleared only if it is still this service, so a newer instance stays registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without TRACK_INDEX, the current track is used; that may be -1, and play(-1) only
            // stops playback.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load starts only for a different playlist id with a load intent given; otherwise
            // the track plays at once in the current playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A later PLAY overwrites this, so only the last waiting request is played.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // Playback waits until onPlaylistLoaded reports a playlist with this id.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; while Preparing, Paused or Stopped the request is
            // ignored.
            if (state == State.Playing) {
                player.pause();
                // Kept so screens can read it through getResumePosition.
                resumePosition = player.getCurrentPosition();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // The player is released before the service stops itself.
            stop();
            stopSelf();
        } else if (getNextAction().equals(action)) {
            // Under MANUAL, next() wraps at the end, so false here means an empty playlist.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // After the process is killed, the service is not restarted and lost commands are not
        // delivered again.
        return START_NOT_STICKY;
    }

    /** Plays the track; the one already playing starts again from the beginning. */
    void play(int index) {
        // The current player is released even when the index is invalid, so an invalid index just
        // stops playback.
        stop();
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // A new player for each track; at most one exists, because stop() ran first.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            if (item.isAsset()) {
                // E.g. folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder
                // uses the uri alone.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            // prepare() blocks until the source is ready, which for a URL includes network time on
            // this thread.
            player.prepare();
            player.start();
            resumePosition = 0;
            setState(State.Playing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(e.toString());
        }
    }

    /**
     * Reports Stopped only on a real change, so repeated stops broadcast once.
     */
    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next() decides between repeating, moving on and ending; when it ends, playback stops.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Every change is broadcast with the state's name and the current playerType.
     */
    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; playback of another playlist stops. */
    public void setPlaylist(Playlist newPlaylist) {
        // Switching to another id, or to null, stops playback; the same id keeps playing with the
        // new object.
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist)) {
            stop();
        }
        playlist = newPlaylist;
    }

    /** Whether tracks are played from the audio cache: this service plays no cached files. */
    public void setAutoPlay(boolean autoPlay) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** The mode that decides what follows a track that ends; the playlist follows it. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // Copied into the current playlist, whose next() reads it.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing a stream rather than a file: never, for sounds from the app or the cache. */
    public boolean isStreaming() {
        return false;
    }

    /** A track is playing or paused. */
    public boolean isActive() {
        return state == State.Playing || state == State.Paused;
    }

    /** The current track, or the empty item. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    public String getNowPlayingText() {
        AudioItem item = isActive() ? getCurrentItem() : null;
        // Falls back to the no_track text when nothing is active or the track has no title.
        return item != null && item.title != null ? item.title : getString(R.string.no_track);
    }

    /** Position in ms, or -1 when nothing is playing. */
    public int getCurrentPosition() {
        // The player exists while Preparing too, but this gives -1 until the track plays.
        return player != null && isActive() ? player.getCurrentPosition() : -1;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public void clearResumePosition() {
        resumePosition = 0;
    }
}
