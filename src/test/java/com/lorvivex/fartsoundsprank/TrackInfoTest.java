package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
import org.robolectric.RobolectricTestRunner;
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

/** Audio545598's track-info dialog: an asset's tags, a URL's tags, a live stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /** The stream server's status page; none answers 404. */
    private volatile String page;
    private volatile int pageRequests;
    private ActivityController<Audio545598> controller;
    private Audio545598 activity;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildActivity(Audio545598.class).setup();
        activity = controller.get();
        Host.drive();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Asks for an item's info as the screen's context menu does. A shown info dialog is removed
     * first, as Robolectric prepares a managed dialog only when it creates it.
     */
    private Dialog ask(AudioItem item) {
        activity.pendingTrackItem = item;
        activity.showDialog(3);
        Host.drive();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog row, or null when the row is hidden. */
    private static String row(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String stream() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void anAssetsTagsFillTheDialogAndTurningTheDeviceKeepsThem() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Dialog dialog = ask(new AudioItem("fart_long.wav", "Long Fart", "A long one", AudioItem.TrackType.ASSET));
        assertEquals("Long Fart", row(dialog, R.id.title_text));
        assertEquals("Artist", row(dialog, R.id.artist_text));
        assertNull(row(dialog, R.id.album_text));
        assertEquals("2020", row(dialog, R.id.year_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        assertEquals("A long one", row(dialog, R.id.description_text));

        shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.drive();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Long Fart", row(dialog, R.id.title_text));
        assertEquals("Artist", row(dialog, R.id.artist_text));
        assertEquals("A long one", row(dialog, R.id.description_text));
    }

    @Test
    public void aUrlsTagsAreReadFromIt() {
        ShadowMediaMetadataRetriever.addMetadata("http://host/fart.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata("http://host/fart.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Dialog dialog = ask(new AudioItem("http://host/fart.mp3", "Remote", "", AudioItem.TrackType.FILE));
        assertEquals("Tagged", row(dialog, R.id.title_text));
        assertEquals("Album", row(dialog, R.id.album_text));
        assertNull(row(dialog, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServerStatusAndABadPageIsNotAskedAgain() {
        page = "<html><body>5,1,10,100,3,128,Song, with a comma</body></html>";
        Dialog dialog = ask(new AudioItem(stream(), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Song, with a comma", row(dialog, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 5 (3 unique)", "Peak listeners: 10",
                "Max listeners: 100", "Bitrate: 128 kbps"), row(dialog, R.id.shoutcast_text));

        page = null;
        activity.removeDialog(2);
        dialog = ask(new AudioItem(stream(), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        assertEquals("Radio", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        activity.removeDialog(2);
        ask(new AudioItem(stream(), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        assertEquals(2, pageRequests);
    }

    @Test
    public void aMissingAssetShowsTheItemAloneAndNoItemShowsTheError() {
        Dialog dialog = ask(new AudioItem("missing.wav", "Missing", "Gone", AudioItem.TrackType.ASSET));
        assertEquals("Missing", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.artist_text));
        assertEquals("Gone", row(dialog, R.id.description_text));

        activity.removeDialog(2);
        ask(null);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Dialog progress = ask(new AudioItem("http://host/fart.mp3", "Remote", "", AudioItem.TrackType.FILE));
        progress.cancel();
        Host.drive();
        background.forEach(Runnable::run);
        Host.drive();
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
