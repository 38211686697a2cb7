package com.lorvivex.fartsoundsprank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric: it creates the services that the app binds to and starts,
 * hands them the intents the app sends, and gives every sound 1.5 s of media.
 */
final class Host {
    private static final Map<Class<?>, Service> services = new HashMap<>();

    static SoundboardService setUp() {
        services.clear();
        try {
            // Each test is a new process: the app's broadcast bus starts without receivers.
            Field bus = LocalBroadcastManager.class.getDeclaredField("instance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Application app = RuntimeEnvironment.getApplication();
        SoundboardService soundboardService = Robolectric.buildService(SoundboardService.class).create().get();
        services.put(SoundboardService.class, soundboardService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                soundboardService.onBind(new Intent()));
        return soundboardService;
    }

    /** A playlist of sounds in Audio545598's folder, each titled by its file name. */
    static Playlist playlist(String id, String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        Arrays.fill(texts, "");
        Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistBuilder(id, "Audio545598/playlist_987297_856181_545598")
                .addTracks(files, files, texts, types).build();
    }

    /** Audio545598's own sounds. */
    static Playlist sounds() {
        return playlist(Audio545598.class.getName(), "fart_short.wav", "fart_long.wav", "fart_squeaky.wav");
    }

    /** Runs the posted work and hands each intent that the app started to its service, until none is left. */
    static void drive() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get())
                        .onStartCommand(intent, 0, 1);
            }
        }
    }
}
