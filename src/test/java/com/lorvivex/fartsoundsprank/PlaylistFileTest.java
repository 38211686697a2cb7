/*
 * Checks one save-and-load round trip of PlaylistLoader. A playlist with extra details on one
 * track, a current index and non-default repeat and shuffle modes is written to a file. A new,
 * empty loader then reads it back, and its fields are compared one by one.
 */
package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist file that the playlist managers save and load. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    @Test
    public void aSavedPlaylistLoadsBackWithWhatTheScreensRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = Screens.sounds();
        // Only track 1 gets artist, album and year, so reading them back at index 1 shows they are
        // kept per track.
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "2020";
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        new Playlist.PlaylistLoader(saved).save(context, "playlist.json");

        // An empty loader first reads the file with load, and only after that builds the playlist
        // with toPlaylist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "playlist.json");
        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(3, loaded.size());
        AudioItem item = loaded.getItem(1);
        assertEquals("fart_long.wav", item.uri);
        // Screens.playlist titles each track with its file name, so the uri and the title both
        // come back as fart_long.wav.
        assertEquals("fart_long.wav", item.title);
        assertEquals("Artist Album 2020", item.artist + " " + item.album + " " + item.year);
        // The ASSET type that sounds() gives every track must come back as isAsset.
        assertTrue(item.isAsset());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }
}
