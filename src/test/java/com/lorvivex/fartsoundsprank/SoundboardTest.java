package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.List;

/** The jobs of every soundboard screen, each through the screen's own code as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private SoundboardService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public SoundboardTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() {
        service = Host.setUp();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        Host.drive();
    }

    private String[] titles() {
        return Screens.titles(activity);
    }

    private ViewGroup rows() {
        return Screens.rows(activity);
    }

    private void tapRow(int position) {
        rows().getChildAt(position).performClick();
        Host.drive();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.drive();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.drive();
    }

    @Test
    public void opensWithItsTitleAndOneRowPerSound() {
        String title = activity.getString(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", activity.getPackageName()));
        assertEquals(title, activity.getActionBar().getTitle().toString());
        String[] titles = titles();
        assertEquals(titles.length, rows().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows().getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysItAndMarksItAsCurrent() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals(titles()[1], service.getCurrentItem().title);
        assertTrue(rows().getChildAt(1).isSelected());
        assertFalse(rows().getChildAt(0).isSelected());
    }

    @Test
    public void transportControlsDriveTheService() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        click(R.id.stop);
        assertTrue(service.isStopped());
        tapRow(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void theRepeatChoiceIsKeptShownAndFollowed() {
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        int last = titles().length - 1;
        tapRow(last);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Host.drive();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackAnswersWithItsToast() {
        tapRow(1);
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles()[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turningTheDeviceKeepsTheCurrentRowAndTheSound() {
        tapRow(1);
        shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        Host.drive();
        assertTrue(service.isPlaying());
        assertTrue(rows().getChildAt(1).isSelected());
    }
}
