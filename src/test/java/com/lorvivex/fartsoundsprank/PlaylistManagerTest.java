package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio545598_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL, and the screen that follows them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio545598_playlist.json";
    private static final String PREFIX = Audio545598_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private SoundboardService service;

    @Before
    public void setUp() {
        service = Host.setUp();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void load(long maxAge) {
        heard.clear();
        context.startService(Audio545598_PlaylistManager.createLoadIntent(context, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        Host.drive();
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackWithWhatTheScreensRead() throws Exception {
        Playlist saved = Host.sounds();
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "2020";
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        new Playlist.PlaylistLoader(saved).save(context, FILE);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(3, loaded.size());
        AudioItem item = loaded.getItem(1);
        assertEquals("fart_long.wav", item.uri);
        assertEquals("fart_long.wav", item.title);
        assertEquals("Artist Album 2020", item.artist + " " + item.album + " " + item.year);
        assertTrue(item.isAsset());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void loadEndsFreshStaleNotFoundOrErrorAndSaysSo() throws Exception {
        long day = 86400000L;
        load(day);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio545598_PlaylistManager.loadStatus(context));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", heard.toString());

        new Playlist.PlaylistLoader(Host.sounds()).save(context, FILE);
        load(day);
        assertEquals(PlaylistStatus.FRESH, Audio545598_PlaylistManager.loadStatus(context));
        assertEquals("[PLAYLIST_LOADED]", heard.toString());
        assertTrue(Audio545598_PlaylistManager.getLoadedPlaylist().isSamePlaylist(Host.sounds()));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
        for (long age : new long[] {2 * day, -day}) {
            write(json.put("timestamp", System.currentTimeMillis() - age).toString());
            load(day);
            assertEquals("[PLAYLIST_NOT_LOADED STALE]", heard.toString());
        }
        load(0);
        assertEquals("[PLAYLIST_LOADED]", heard.toString());

        write("not a playlist");
        load(day);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio545598_PlaylistManager.loadStatus(context));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", heard.toString());
    }

    @Test
    public void aScreenWithoutASavedPlaylistExpandsItAndSavesIt() {
        Robolectric.buildActivity(Audio545598.class).setup();
        load(86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(PlaylistStatus.SAVED, Audio545598_PlaylistManager.loadStatus(context));
        assertEquals(3, Audio545598_PlaylistManager.getLoadedPlaylist().size());
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsTheWorkUnderWay() {
        IntentServiceController<Audio545598_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio545598_PlaylistManager.class, Audio545598_PlaylistManager.createLoadIntent(context, FILE)).create();
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.handleIntent();
        Host.drive();
        assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());

        heard.clear();
        Audio545598_PlaylistManager.setLoadedPlaylist(Host.sounds());
        manager.get().onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        Host.drive();
        assertEquals("ERROR CANCELLED_EXPANDING", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertFalse(Audio545598_PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void theScreenShowsALoadedPlaylistWithItsOwnRepeatMode() throws Exception {
        Audio545598 activity = Robolectric.buildActivity(Audio545598.class).setup().get();
        Host.drive();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        new Playlist.PlaylistLoader(Host.playlist(Audio545598.class.getName(), "fart_long.wav", "fart_short.wav"))
                .save(context, FILE);
        load(0);
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(2, rows.getChildCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("fart_long.wav", service.getPlaylist().getItem(0).uri);
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
    }
}
