/*
 * Handles one request per intent. It reads the sound item, its asset folder and a RingtoneManager
 * type from PREFIX-named extras, and copies the asset into the matching public directory. It then
 * registers the copy with MediaStore, flagged for that use, and makes it the default for the type.
 * Any IOException or RuntimeException along the way is printed and leaves the reply as ERROR, and
 * the reply is always sent as a local broadcast.
 */
package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a sound to shared storage and makes it the default ringtone, notification or alarm,
 * then answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.lorvivex.fartsoundsprank.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, or with any type other than notification or alarm, the sound goes to
        // the Ringtones directory and is flagged IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        // The reply starts as ERROR and becomes RINGTONE_SET only after the insert returns a Uri,
        // so both a thrown exception and a null insert report ERROR.
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // Only the last path segment of item.uri names the copy, so "sounds/a.mp3" is written
            // as "a.mp3" and overwrites any earlier copy with that name.
            File file = new File(dir, new File(item.uri).getName());
            // With folder "board" and uri "a.mp3" the asset read is "board/a.mp3"; a null or empty
            // folder reads item.uri from the assets root.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            try (InputStream in = getAssets().open(asset); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(kind, true);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A sound set before is registered anew.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result.setAction(PREFIX + "RINGTONE_SET");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // With this category on the intent, only receivers whose IntentFilter lists
        // CATEGORY_DEFAULT match the reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
