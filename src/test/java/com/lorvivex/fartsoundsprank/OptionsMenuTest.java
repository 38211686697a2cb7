/*
 * Runs the options-menu checks once for each screen in Screens.withMenus, each test starting from
 * the screen ScreenTest opened with its service bound. Tests tap rows, pick menu items by id and
 * then read the service state, the stored preference, the menu's check marks, toasts and the
 * started share intent.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The options menu of each screen that has one: Stop, repeat, go to current sound, Share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OptionsMenuTest extends ScreenTest {
    /**
     * Each parameter row holds one screen class, and the "{0}" pattern names each run after it.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.withMenus();
    }

    public OptionsMenuTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void stopEndsTheSound() {
        tapRow(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void theRepeatChoiceIsKeptShownAndFollowed() {
        // The choice is kept as the enum's name in the screen's preferences, which is what lets a
        // rebuilt menu show it again.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // Rebuilding the menu and idling makes the screen set the check marks again from what it
        // stored.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // Playing the last row and idling 2 s, past the 1.5 s sound, ends that track, and under
        // ALL_TRACKS playback wraps to index 0.
        int last = titles().length - 1;
        tapRow(last);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Host.drive();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // A playlist loaded after the choice still ends up with ALL_TRACKS.
        Screens.load(screen, Screens.playlist(screen, "ASSET", "a.wav"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // Tapping the repeat indicator while on ALL_TRACKS turns repeat off and says so in a
        // toast.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackAnswersWithItsToast() {
        // Even with row 1 playing, go-to-current-track is expected to answer with the
        // no_current_track text.
        tapRow(1);
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // Share starts an ACTION_SEND whose text is listening_to filled in with the tapped row's
        // title.
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles()[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
