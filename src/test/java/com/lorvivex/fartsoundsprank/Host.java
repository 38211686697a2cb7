package com.lorvivex.fartsoundsprank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric: it creates the services that the app binds to and starts,
 * hands them the intents the app sends, and gives every sound 1.5 s of media.
 */
final class Host {
    /**
     * One instance per service class for the current test, so the screen, the test and drive() all
     * reach the same object; setUp() empties it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    /** The device's media store: keeps the rows that the app inserts. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows by the id returned from insert(). Ids run 1, 2, 3… and none is reused, because
         * delete() never removes a row.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert gets id 1, the second id 2, and so on.
            long id = rows.size() + 1;
            rows.put(id, values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            // Answers only for ids that insert() handed out, with the MIME type stored in that
            // row.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static MediaStoreProvider mediaStore;

    static SoundboardService setUp() {
        // Registered under the media store's authority, so the app's inserts through its content
        // resolver land here. A new provider each test starts with no rows.
        mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
        services.clear();
        try {
            // Each test is a new process: the app's broadcast bus starts without receivers.
            Field bus = LocalBroadcastManager.class.getDeclaredField("instance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every data source prepares with no delay and lasts 1500 ms. Idling the clock 2 s
        // therefore takes a sound past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Background tasks run as they are started; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Created through service(), so the intents that drive() hands on reach this same
        // instance.
        SoundboardService soundboardService = service(SoundboardService.class);
        // Binding to SoundboardService yields this instance's binder, so the screen drives the
        // object that the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                soundboardService.onBind(new Intent()));
        return soundboardService;
    }

    /** The running service of the type, created when the app first needs it. */
    static <T extends Service> T service(Class<T> type) {
        // Created and onCreate'd on first use only; later calls within the test return the same
        // instance.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Runs the posted work and hands each intent that the app started to its service, until none is left. */
    static void drive() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs posted work first, so services started from it are in the queue before the loop
        // reads it.
        ShadowLooper.idleMainLooper();
        // Handling one intent can post work or start further services, so the looper idles after
        // each one and the loop runs until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // An IntentService gets a fresh instance per intent: it handles the intent on the test
            // thread and is destroyed. Other services keep their single instance and get start id
            // 1.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                service(type).onStartCommand(intent, 0, 1);
            }
        }
    }
}
