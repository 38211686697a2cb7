/*
 * Drives AudioCacheService, FileDownloader, AudioCacheSaver and AudioCacheLoader through their
 * intents and public members, then checks cache state, files on disk and the broadcasts heard.
 * setUp starts the server and creates the service with audio_cache.dat as its current file. It
 * also registers a receiver that records each cache broadcast by its short name in heard, so tests
 * compare the sequence as one list string. Each startService or download call is followed by
 * Host.drive() before its effects are asserted.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService's jobs through its own intents and members, with a sound server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "com.lorvivex.fartsoundsprank.AudioCache.";
    private static final String EXTRA = "com.lorvivex.fartsoundsprank.extra.";
    /**
     * Only the exact bytes matter here: the download test compares the cached file against them
     * byte for byte.
     */
    private static final byte[] SOUND = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        // Port 0 lets the system pick a free port; url() reads the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/fart.wav")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, SOUND.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SOUND);
                }
            } else {
                // Any other path gets a 404 with length -1, which HttpServer sends with no body,
                // so downloading /missing.wav fails.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        cache = Host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        Host.drive();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        // Listing the default category lets broadcasts that carry it match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Skipping the prefix plus the ten characters of "broadcast." leaves the bare
                // name, for example "DOWNLOADED".
                heard.add(intent.getAction().substring(CACHE.length() + 10));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action, String url) {
        return new Intent(CACHE + "action." + action, null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void aDownloadLandsInTheCacheAndPlaysWhenAskedTo() throws IOException {
        // The autoplay intent is a broadcast with action "play", so the shadow's recorded
        // broadcasts show whether it was fired.
        PendingIntent play = PendingIntent.getBroadcast(context, 1, new Intent("play"), 0);
        context.startService(intent("DOWNLOAD", url("/fart.wav")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        Host.drive();
        String url = url("/fart.wav");
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
        assertEquals("[DOWNLOADED]", heard.toString());
        assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertTrue(context.getFileStreamPath("audio_cache.dat").exists());

        // Asking again for a URL that is already cached still returns true, and by then the
        // service has left the foreground.
        assertTrue(cache.downloadFile(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsReported() {
        String url = url("/missing.wav");
        assertTrue(cache.downloadFile(url));
        Host.drive();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        assertEquals("[ERROR]", heard.toString());
    }

    @Test
    public void aCancelledDownloadStops() {
        String url = url("/fart.wav");
        cache.downloadFile(url);
        cache.cancelDownload(url);
        // Two services were started, first the download request and then the one from
        // cancelDownload. The second is fed through onStartCommand with start id 2 before
        // handleIntent runs the first, so the cancel is already recorded when the transfer runs.
        Intent request = shadowOf(context).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        downloader.handleIntent();
        Host.drive();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("/fart.wav");
        cache.downloadFile(url);
        Host.drive();
        File file = new File(cache.getCachePath(url));
        context.startService(intent("DELETE", url));
        Host.drive();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // After a delete the item returns to READY instead of being dropped, and the heard list
        // shows the earlier DOWNLOADED before DELETED.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertEquals("[DOWNLOADED, DELETED]", heard.toString());
    }

    private static AudioCacheMap map(String url, String fileName) {
        // Builds a one-entry map marked as a downloaded, cached file with progress 1200, so the
        // loaded item can be checked field by field.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, fileName);
        map.setInCache(url, true);
        map.setProgress(url, 1200);
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        return map;
    }

    private void save(String filename, AudioCacheMap map) {
        AudioCacheService.registerMap(filename, map);
        context.startService(new Intent(context, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", filename));
        Host.drive();
        // Unregistering once the map is saved leaves no map registered under this name for the
        // steps that follow.
        AudioCacheService.registerMap(filename, null);
    }

    @Test
    public void aSavedMapLoadsBack() {
        save("saved.dat", map("http://host/a.mp3", "/cache/a.mp3"));
        context.startService(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        Host.drive();
        CacheItem item = AudioCacheService.getCacheMap("saved.dat").getItem("http://host/a.mp3");
        assertEquals("DOWNLOADED true /cache/a.mp3 1200", item.state + " " + item.cached + " " + item.fileName + " " + item.progress);
    }

    @Test
    public void aScreensOldCacheFileIsMergedIntoTheCurrentOneAndDropped() {
        save("Audio545598_cache.dat", map("http://host/old.mp3", "/cache/old.mp3"));
        cache.setInCache("http://host/new.mp3", true);
        // The old file holds old.mp3 while the current cache already has new.mp3. After loading,
        // both are cached, the old file is deleted and LOADED is heard once.
        cache.loadIfNeeded("Audio545598_cache.dat");
        Host.drive();
        assertTrue(cache.isCached("http://host/old.mp3"));
        assertTrue(cache.isCached("http://host/new.mp3"));
        assertFalse(context.getFileStreamPath("Audio545598_cache.dat").exists());
        assertEquals("[LOADED]", heard.toString());
        cache.loadIfNeeded("Audio545598_cache.dat");
        // Once its file is gone, a second loadIfNeeded for that name starts no service.
        assertNull(shadowOf(context).getNextStartedService());
    }
}
