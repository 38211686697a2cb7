/*
 * For each screen in Screens.withMenus, opens the screen with external storage mounted and picks
 * row context-menu entries by group through Screens.choose. Host's media store keeps the rows it
 * is given, so a test can read back what the screen inserted for the default ringtone,
 * notification or alarm, together with the copy written to the public folder. Other tests step
 * through the settings-access and storage-permission dialogs, a declined dialog, removed storage
 * and sharing.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The row context menu of each screen: set as ringtone, notification or alarm, and share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.withMenus();
    }

    private final Class<? extends Activity> screen;
    private final Application context = RuntimeEnvironment.getApplication();
    private Activity activity;

    public RingtoneTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        Host.setUp();
        // Storage is mounted before the screen opens; one test unmounts it later to check the
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(screen).setup().get();
        Host.drive();
    }

    /**
     * Sets the app op that decides whether this package, under this process's uid, may change
     * system settings.
     */
    private void writeSettings(int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), mode);
    }

    /**
     * Presses a button of the newest dialog, then drives whatever that click started.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.drive();
    }

    @Test
    public void eachEntryMakesTheSoundTheDefaultOfItsType() {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] files = Screens.files(activity);
        // Groups 1 to 3 are ringtone, notification and alarm, and each uses row group-1, so group
        // 2 sets row 1's file, files[1], as the notification.
        for (int group = 1; group <= 3; group++) {
            Screens.choose(activity, group - 1, group);
            // The id in the default uri points at the row the screen inserted; that row's flag for
            // the type must be true, and its DATA must be the path of the copy.
            ContentValues sound = Host.mediaStore.rows.get(ContentUris.parseId(
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[group - 1])));
            // For example, group 3 copies files[2] into the public alarms directory, and the copy
            // must not be empty.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[group - 1]), files[group - 1]);
            assertEquals("true " + copy.getPath(), sound.getAsBoolean(columns[group - 1]) + " "
                    + sound.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(copy.length() > 0);
        }
    }

    @Test
    public void missingAccessIsAskedForAndThenTheSoundIsSet() {
        // Settings access is denied and a rationale is due for storage, so choosing notification
        // on row 1 has to go through both dialogs.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Screens.choose(activity, 1, 2);
        // Accepting the first dialog opens the manage-write-settings screen, started for a result.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the result comes back, as if the user had granted it on that
        // screen.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Accepting the second dialog requests storage, and the grant is fed back under the same
        // request code.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.drive();
        // Only after both grants does a default notification exist.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aDeclinedDialogDropsTheRequest() {
        // With settings access denied and the dialog declined, no screen is started and no default
        // is set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Screens.choose(activity, 1, 2);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutExternalStorageTheSoundIsRefused() {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission granted but storage removed, the ringtone entry shows the
        // refusal toast and sets nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screens.choose(activity, 0, 1);
        assertEquals("Unable to set the ringtone: no external storage available.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheRowsListeningToText() {
        // Group 4 is share, and its text is built from the title of the chosen row.
        Screens.choose(activity, 1, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + Screens.titles(activity)[1], sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
