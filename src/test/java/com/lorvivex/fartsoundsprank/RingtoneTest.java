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
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The row context menu of Audio545598: set as ringtone, notification or alarm, and share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private Audio545598 activity;

    @Before
    public void setUp() {
        Host.setUp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio545598.class).setup().get();
        Host.drive();
    }

    private void writeSettings(int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), mode);
    }

    private void choose(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row)
                .createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                Host.drive();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    @Test
    public void eachEntryMakesTheSoundTheDefaultOfItsType() {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] files = {
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "fart_short.wav").getPath(),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "fart_long.wav").getPath(),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "fart_squeaky.wav").getPath()};
        for (int group = 1; group <= 3; group++) {
            choose(group - 1, group);
            ContentValues sound = Host.mediaStore.rows.get(ContentUris.parseId(
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[group - 1])));
            assertEquals("true " + files[group - 1], sound.getAsBoolean(columns[group - 1]) + " "
                    + sound.getAsString(MediaStore.MediaColumns.DATA));
        }
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.drive();
    }

    @Test
    public void missingAccessIsAskedForAndThenTheSoundIsSet() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.drive();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aDeclinedDialogDropsTheRequest() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 2);
        answer(DialogInterface.BUTTON_NEGATIVE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        Host.drive();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutExternalStorageTheSoundIsRefused() {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 1);
        assertEquals("Unable to set the ringtone: no external storage available.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheRowsListeningToText() {
        choose(1, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Long Fart", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
