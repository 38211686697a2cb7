/*
 * Runs once for each screen in Screens.all, talking to that screen's IntentService playlist
 * manager through intents built by Screens and listening to its local broadcasts. setUp registers
 * one receiver on the freshly reset bus for five broadcast actions under the screen's prefix. Each
 * broadcast heard is recorded as its action name, followed by its STATUS extra if it has one, so a
 * test can compare a whole sequence as one string. The tests cover how a load ends, a screen that
 * expands and saves a playlist it lacks, cancellation, and what the screen and service show after
 * a load.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Each screen's playlist manager: LOAD, EXPAND, SAVE and CANCEL, and the screen that follows them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    /**
     * The screen under test and its playlist file name, fixed for the whole run.
     */
    private final Class<? extends Activity> screen;
    private final String file;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The ordered record the receiver appends to; load() clears it so each check sees only its own
     * broadcasts.
     */
    private final List<String> heard = new ArrayList<>();
    private SoundboardService service;

    public PlaylistManagerTest(Class<? extends Activity> screen) {
        this.screen = screen;
        file = Screens.playlistFile(screen);
    }

    @Before
    public void setUp() {
        service = Host.setUp();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Screens.managerPrefix(screen) + "broadcast." + name);
        }
        // A filter must hold every category an intent carries, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(Screens.MANAGER_EXTRA + "STATUS");
                // The cut removes the prefix and the ten characters of "broadcast.", so
                // PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
                // NOT_FOUND".
                heard.add(intent.getAction().substring(Screens.managerPrefix(screen).length() + 10)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(String action) {
        return Screens.managerIntent(screen, action);
    }

    /**
     * Starts LOAD with the given maximum age, then drives until the manager and anything it starts
     * have finished.
     */
    private void load(long maxAge) {
        heard.clear();
        context.startService(intent("LOAD").putExtra(Screens.MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge));
        Host.drive();
    }

    /**
     * Overwrites the playlist file with raw text, so the stale and unreadable cases can be set up.
     */
    private void write(String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadEndsFreshStaleNotFoundOrErrorAndSaysSo() throws Exception {
        long day = 86400000L;
        // With no file yet, NOT_FOUND shows up both in the stored status and in the broadcast.
        load(day);
        assertEquals("NOT_FOUND", Screens.managerStatus(screen));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", heard.toString());

        // A file saved just now is younger than a day, so it loads as FRESH.
        new Playlist.PlaylistLoader(Screens.playlist(screen, "ASSET", "a.wav")).save(context, file);
        load(day);
        assertEquals("FRESH", Screens.managerStatus(screen));
        assertEquals("[PLAYLIST_LOADED]", heard.toString());

        JSONObject json = new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath(file).toPath()),
                StandardCharsets.UTF_8));
        // A timestamp two days old is past the one-day limit, and one a day in the future is STALE
        // too, so both directions of age are checked.
        for (long age : new long[] {2 * day, -day}) {
            write(json.put("timestamp", System.currentTimeMillis() - age).toString());
            load(day);
            assertEquals("[PLAYLIST_NOT_LOADED STALE]", heard.toString());
        }
        // With a maximum age of 0, the same file, stamped a day ahead, loads.
        load(0);
        assertEquals("[PLAYLIST_LOADED]", heard.toString());

        // Text that isn't JSON ends in ERROR_LOADING.
        write("not a playlist");
        load(day);
        assertEquals("ERROR_LOADING", Screens.managerStatus(screen));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", heard.toString());
    }

    @Test
    public void aScreenWithoutASavedPlaylistExpandsItAndSavesIt() {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // With the screen open, a NOT_FOUND load is followed by the screen expanding its playlist
        // and the manager saving it; the file then exists and the rows match the screen's title
        // array.
        load(86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals("SAVED", Screens.managerStatus(screen));
        assertTrue(context.getFileStreamPath(file).exists());
        assertEquals(Screens.titles(activity).length, Screens.rows(activity).getChildCount());
    }

    @Test
    public void cancelStopsTheWorkUnderWay() {
        // A saved file is loaded first, so a LOAD that isn't cancelled would have something to
        // finish.
        Screens.load(screen, Screens.playlist(screen, "ASSET", "a.wav"));
        for (String action : new String[] {"LOAD", "EXPAND"}) {
            heard.clear();
            // The manager is created with LOAD or EXPAND but isn't yet handling it; CANCEL reaches
            // the same instance first, so the work is cancelled as soon as it starts.
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(
                    Screens.managerClass(screen), intent(action)).create();
            manager.get().onStartCommand(intent("CANCEL"), 0, 1);
            manager.handleIntent();
            Host.drive();
            // The first broadcast must be ERROR with CANCELLED_LOADING or CANCELLED_EXPANDING, and
            // no success broadcast may follow.
            assertEquals("ERROR CANCELLED_" + action + "ING", heard.get(0));
            assertFalse(heard.toString(), heard.contains("PLAYLIST_LOADED") || heard.contains("PLAYLIST_EXPANDED"));
        }
    }

    @Test
    public void theScreenShowsALoadedPlaylist() {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.drive();
        // The order of the file is kept: two rows, and b.wav, listed first, is item 0.
        Screens.load(screen, Screens.playlist(screen, "ASSET", "b.wav", "a.wav"));
        assertEquals(2, Screens.rows(activity).getChildCount());
        assertEquals("b.wav", service.getPlaylist().getItem(0).uri);
    }

    @Test
    public void aPlaylistLoadedWhileItPlaysKeepsTheCurrentTrack() {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.drive();
        // Row 2 starts playing before the reload; the reloaded playlist uses the screen's own
        // files, so the track is found again at index 2 and its row stays selected.
        Screens.rows(activity).getChildAt(2).performClick();
        Host.drive();
        Screens.load(screen, Screens.playlist(screen, "ASSET", Screens.files(activity)));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(Screens.rows(activity).getChildAt(2).isSelected());
    }

    @Test
    public void aPlayThatWaitsForThePlaylistPlaysOnceTheScreenHasExpandedIt() {
        // The play comes in before the screen exists, naming the playlist by the screen's class
        // name and carrying a LOAD intent. Opening the screen and driving lets it expand the
        // playlist, after which track 1 plays under the screen's second title.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", 1)
                .putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", screen.getName())
                .putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, intent("LOAD"), 0)), 0, 1);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.drive();
        assertTrue(service.isPlaying());
        assertEquals(Screens.titles(activity)[1], service.getCurrentItem().title);
    }
}
