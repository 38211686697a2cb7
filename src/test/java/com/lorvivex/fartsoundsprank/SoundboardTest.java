/*
 * Runs one set of checks against every soundboard screen class that Screens.all() lists, each as
 * its own parameterized Robolectric case named after the class. The constructor hands the class to
 * ScreenTest, which supplies the started activity, its controller and the playback service that
 * each test uses. Each test taps rows or buttons, then reads both the service's state and the row
 * views' selection.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.List;

/** The jobs of every soundboard screen, each through the screen's own code as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardTest extends ScreenTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    public SoundboardTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void opensWithItsTitleAndOneRowPerSound() {
        // The title string is found by a name built from the class, so a screen Audio545598 needs
        // a string named Audio545598_activity_title; if none exists, getIdentifier gives 0 and
        // getString throws.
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
        // Row 0 is checked too, so the selection must move to the tapped row rather than be added
        // beside another.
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
        // Row 0 was tapped first, so next should reach index 1 and prev return to 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void turningTheDeviceKeepsTheCurrentRowAndTheSound() {
        tapRow(1);
        // Rotating the shadow display and then recreating gives a new activity instance, which is
        // why the field is read again from the controller.
        shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        Host.drive();
        assertTrue(service.isPlaying());
        assertTrue(rows().getChildAt(1).isSelected());
    }
}
