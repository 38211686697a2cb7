/*
 * Drives a SoundboardService, and in one case an AudioService, straight through onStartCommand,
 * letting Host run posted work and pass on started services after each intent. Each test starts
 * from Host.setUp, where every sound lasts 1.5 s, so idling the main looper for two seconds
 * carries a track past its end. The tests pin down what follows the end of a track under each
 * repeat mode and how next and previous wrap. They also check which screen reports a file that
 * can't be opened, and how a play that must first load its playlist works.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The playback rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The playlist id sent by the last test: Audio545598's class name, which is also the id
     * Screens.playlist gives that screen's playlists.
     */
    private static final String ID = Audio545598.class.getName();
    private final Context context = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void setUp() {
        // Host.setUp resets the media store, the service cache and the broadcast bus, so nothing
        // carries over between tests; the returned service is the same one the screens bind to.
        service = Host.setUp();
    }

    /**
     * The intent carries a TRACK_INDEX extra for every action, and driving afterwards makes sure
     * work posted or services started by the command are done before the test asserts.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", index), 0, 1);
        Host.drive();
    }

    /**
     * Loads the three sounds, sets the mode and plays the index, then idles 2 s, past the 1.5 s
     * each sound lasts under Host, so the end of that track has been handled.
     */
    private void playToTheEnd(Playlist.RepeatMode mode, int index) {
        service.setPlaylist(Screens.sounds());
        service.setRepeatMode(mode);
        send(service.getPlayAction(), index);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheEndOfASound() {
        // With OFF, the end of track 0 of 3 moves on to track 1 and playback goes on.
        playToTheEnd(Playlist.RepeatMode.OFF, 0);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // With OFF, the end of the last track, index 2, stops the service instead of wrapping.
        playToTheEnd(Playlist.RepeatMode.OFF, 2);
        assertTrue(service.isStopped());
        // ONE_TRACK plays the same track again, so the index stays at 1.
        playToTheEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // ALL_TRACKS wraps from the last track, index 2, back to 0.
        playToTheEnd(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextAndPreviousWrapAtBothEndsOfTheList() {
        service.setPlaylist(Screens.sounds());
        send(service.getPlayAction(), 2);
        // Next from index 2 of 3 wraps to 0, and previous from 0 wraps back to 2 with playback
        // still on.
        send(service.getNextAction(), 0);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service.getPrevAction(), 0);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // The same wrap holds on a bare Playlist without the service: previous from 0 gives 2,
        // then a manual next from 2 gives 0.
        Playlist local = Screens.sounds();
        local.setCurrentIndex(0);
        local.previous();
        assertEquals(2, local.getCurrentIndex());
        local.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, local.getCurrentIndex());
    }

    @Test
    public void aSoundThatCannotBeOpenedIsReportedOnItsOwnScreenOnly() {
        // The screen is opened and driven first so that it is bound and listening before any play
        // fails.
        Audio545598 activity = Robolectric.buildActivity(Audio545598.class).setup().get();
        Host.drive();
        TextView status = activity.findViewById(R.id.track_title);

        // A failed open in a playlist of Audio545599 must leave this screen's title empty and the
        // screen open.
        service.setPlaylist(Screens.playlist(Audio545599.class, "ASSET", "missing.wav"));
        send(service.getPlayAction(), 0);
        assertEquals("", status.getText().toString());
        assertFalse(activity.isFinishing());

        // The same missing file in Audio545598's own playlist stops the service, and this screen's
        // title names the file.
        service.setPlaylist(Screens.playlist(Audio545598.class, "ASSET", "missing.wav"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertTrue(status.getText().toString().contains("missing.wav"));
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItAndThenPlaysTheTrack() throws Exception {
        // The sounds are saved under the file name that Audio545598's manager reads, and its LOAD
        // intent is wrapped in a PendingIntent for the service to fire.
        new Playlist.PlaylistLoader(Screens.sounds()).save(context, "Audio545598_playlist.json");
        PendingIntent load = PendingIntent.getService(context, 1,
                Audio545598_PlaylistManager.createLoadIntent(context, "Audio545598_playlist.json"), 0);
        AudioService audioService = Host.service(AudioService.class);
        // The play names a playlist the service doesn't hold yet and carries the intent that loads
        // it.
        audioService.onStartCommand(new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY")
                .putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", 1)
                .putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", ID)
                .putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        // Nothing plays before driving, because the service has to wait for the playlist.
        assertFalse(audioService.isPlaying());
        // Driving runs the load the service started; once the playlist arrives, the waiting play
        // starts index 1, the second of sounds(), fart_long.wav.
        Host.drive();
        assertTrue(audioService.isPlaying());
        assertEquals("fart_long.wav", audioService.getCurrentItem().uri);
    }
}
