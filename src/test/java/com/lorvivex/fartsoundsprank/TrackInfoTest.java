/*
 * Checks, for every screen class from Screens.all(), the track-info dialog that the screen builds
 * for its current playlist item. Each test loads a one-track playlist through Screens.load, asks
 * for the info through Screens.askTrackInfo, and reads the dialog's rows, where a hidden row
 * counts as null. Tags come from Robolectric's ShadowMediaMetadataRetriever. A live stream's
 * status comes from a local HttpServer that serves the page field at /7.html and counts requests.
 * Some tests hold or replace the AsyncTask executor, or recreate the activity, to check the dialog
 * across a background load and a configuration change.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Each screen's track-info dialog: an asset's tags, a URL's tags, a live stream's status page. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private HttpServer server;
    /** The stream server's status page; none answers 404. */
    private volatile String page;
    /**
     * Written on the server's thread and read by the test, hence volatile; the live-stream test
     * uses it to prove a failed page is not fetched again.
     */
    private volatile int pageRequests;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        // Port 0 lets the system pick a free loopback port, which stream() reads back; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer matches contexts by path prefix, so only /7.html and paths under it reach
        // this handler; other paths get the server's own 404.
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : null;
            // A length of -1 means no body, which goes with the 404; a 200 declares the UTF-8 byte
            // count, which can exceed the character count.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // close ends the exchange on both branches; the try block only closes the body stream
            // of a 200.
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        Host.drive();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Asks for the info of the screen's track, through the screen's own code. A shown info dialog
     * is removed first, as Robolectric prepares a managed dialog only when it creates it.
     */
    private Dialog ask(int row) {
        // Id 2 is the info dialog; removeDialog on an id never shown does nothing. While the
        // load's task has not run, the latest dialog is the progress dialog instead.
        activity.removeDialog(2);
        Screens.askTrackInfo(activity, row);
        return ShadowDialog.getLatestDialog();
    }

    /** Gives the screen a playlist of one track. */
    private void load(String uri, String title, String description, String type) {
        // Each value goes in as a one-element array, so the playlist has one track and the tests
        // ask for row 0.
        Screens.load(screen, new Playlist.PlaylistBuilder(screen.getName(), Screens.folder(screen)).addTracks(
                new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type}).build());
    }

    /** The text of a dialog row, or null when the row is hidden. */
    private static String row(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE both read as null, so assertNull checks that the dialog hid the row,
        // not that its text is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String stream() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void anAssetsTagsFillTheDialogAndTurningTheDeviceKeepsThem() {
        // Robolectric names a file-descriptor data source by what this transform returns, so
        // mapping every descriptor to "asset" lets the metadata added below match whichever asset
        // the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String file = Screens.files(activity)[1];
        load(file, "Long Fart", "A long one", "ASSET");
        Dialog dialog = ask(0);
        assertEquals("Long Fart", row(dialog, R.id.title_text));
        assertEquals("Artist", row(dialog, R.id.artist_text));
        // No album tag was added and the track is not a live stream, so both of those rows must be
        // hidden.
        assertNull(row(dialog, R.id.album_text));
        assertEquals("2020", row(dialog, R.id.year_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        assertEquals("A long one", row(dialog, R.id.description_text));

        shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        Host.drive();
        // The dialog is looked up again, as the old reference belongs to the activity that
        // recreate destroyed.
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Long Fart", row(dialog, R.id.title_text));
        assertEquals("Artist", row(dialog, R.id.artist_text));
        assertEquals("A long one", row(dialog, R.id.description_text));
    }

    @Test
    public void turningTheDeviceWhileTheManagerStillLoadsShowsTheAssetItemAlone() {
        String file = Screens.files(activity)[1];
        load(file, "Long Fart", "A long one", "ASSET");
        // An executor that drops every task keeps the screen's AsyncTask from doing its background
        // work, so the load is unfinished when the device turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ask(0);
        // the device turns while the playlist manager still loads on its thread
        String prefs = Screens.managerPrefix(screen);
        // The prefix's last character is dropped to get the preferences name; commit writes STATUS
        // synchronously, so the recreated activity already reads LOADING.
        activity.getSharedPreferences(prefs.substring(0, prefs.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        activity = controller.get();
        // the platform prepares the saved progress dialog again; Robolectric leaves that to the test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.showDialog(3);
        Host.drive();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Long Fart", row(dialog, R.id.title_text));
        assertEquals("A long one", row(dialog, R.id.description_text));
    }

    @Test
    public void aUrlsTagsAreReadFromIt() {
        // Metadata is keyed by the URL string itself, so a remote file needs no descriptor
        // transform.
        ShadowMediaMetadataRetriever.addMetadata("http://host/fart.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata("http://host/fart.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        load("http://host/fart.mp3", "Remote", "", "FILE");
        Dialog dialog = ask(0);
        assertEquals("Album", row(dialog, R.id.album_text));
        // An empty description hides its row rather than showing a blank line.
        assertNull(row(dialog, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServerStatusAndABadPageIsNotAskedAgain() {
        // The expected rows below take 5, 10, 100, 3 and 128 as listeners, peak, max, unique and
        // bitrate; everything from the seventh field on, comma included, is the song title, and
        // the html wrapper is not shown.
        page = "<html><body>5,1,10,100,3,128,Song, with a comma</body></html>";
        load(stream(), "Radio", "", "LIVE_STREAM");
        Dialog dialog = ask(0);
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Song, with a comma", row(dialog, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 5 (3 unique)", "Peak listeners: 10",
                "Max listeners: 100", "Bitrate: 128 kbps"), row(dialog, R.id.shoutcast_text));

        // With page null the handler answers 404, so this ask meets a failed status page.
        page = null;
        dialog = ask(0);
        assertEquals("Radio", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        ask(0);
        // Only the first fetch and the failed one are counted: the third ask made no request.
        assertEquals(2, pageRequests);
    }

    @Test
    public void aMissingAssetShowsTheItemAlone() {
        // No metadata is registered for this path, so the screen finds no tags; title and
        // description still come from the playlist item.
        load("missing.wav", "Missing", "Gone", "ASSET");
        Dialog dialog = ask(0);
        assertEquals("Missing", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.artist_text));
        assertEquals("Gone", row(dialog, R.id.description_text));
    }

    @Test
    public void withNoItemTheScreenSaysSo() {
        // No playlist was loaded, so showing dialog 3 directly runs the screen's code with no
        // current item, and each screen answers in its own way.
        activity.showDialog(3);
        Host.drive();
        if (screen == Audio545612.class) {
            // its own code answers with a dialog titled "No track"
            assertEquals("No track", row(ShadowDialog.getLatestDialog(), R.id.title_text));
        } else if (screen == Audio545640.class) {
            // its own code shows the info dialog again, from the fields it keeps
            assertNull(shadowOf(activity).getDialogById(3));
            // No dialog stays kept under id 3; the one shown last is the info dialog held under id
            // 2.
            assertEquals(ShadowDialog.getLatestDialog(), shadowOf(activity).getDialogById(2));
        } else {
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        load("http://host/fart.mp3", "Remote", "", "FILE");
        // Tasks are collected rather than run, so the cancel below comes before any background
        // work.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Dialog progress = ask(0);
        progress.cancel();
        Host.drive();
        // The held work runs only after the cancel, which checks that a late finish leaves no
        // dialog showing.
        background.forEach(Runnable::run);
        Host.drive();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
