/*
 * Holds a playlist's tracks, current position and modes, decides which track follows, and builds,
 * saves and loads playlists. Playlist owns the track list and the index logic. PlaylistBuilder
 * collects tracks from four parallel string arrays, or from JSON, into a copy handed to a new
 * Playlist. PlaylistLoader turns a playlist into a JSON file in private storage and back, with
 * load reading the file before toPlaylist builds from it. The builder and loader each keep a
 * volatile state that another thread may set to CANCELLED to stop them between tracks, and their
 * own steps never overwrite a cancel.
 */
package com.lorvivex.fartsoundsprank;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 when none is current), repeat and shuffle
 * modes, an id (the owning screen's class name) and the asset folder of its sounds.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    /** Why the playlist moves on: the user skipped, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public final String id;
    public final String name;
    /** Asset folder of the sounds; the playlist's name. */
    public final String folder;
    public String description;
    public String author;
    public String version;
    public String artwork;
    public String genre;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public int resumePosition;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    private final Random random = new Random();

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // The folder is always the name, so for a playlist with a null or empty name AudioService
        // opens asset tracks by their bare uri.
        this.folder = name;
        this.items = items;
    }

    /** Kept for the callers that settle the playlist state before comparing playlists. */
    public static void ensureInitialized() {
    }

    /**
     * True when any track file is a remote URL, so the playlist is built by the playlist
     * manager off the main thread.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        for (String file : context.getResources().getStringArray(trackFilesRes)) {
            if (new AudioItem(file, null, null, null).isWebLink()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track: on three tracks, 5 or -2 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // With no current track this is false for every index, -1 included.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, which ignores case and a trailing "/"; with
            // duplicates the first index wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        return uri != null ? indexOf(new AudioItem(uri, null, null, null)) : -1;
    }

    /** Same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** Moves to the previous track, wrapping from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From the first track, or with none current, it goes to the last: on four tracks, 0
            // and -1 both give 3.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the next track. A track that ends repeats under ONE_TRACK; past the last track the
     * list wraps around for a user skip or ALL_TRACKS, and otherwise ends.
     *
     * @return false when the list has ended and nothing is current
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends under ONE_TRACK keeps its index so the caller plays it again; a user
        // skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws one of size - 1 slots and shifts those at or past the current index up by one,
            // so the current track is not drawn again: on four tracks with current 2, draws 0, 1
            // and 2 give 0, 1 and 3. Shuffle never ends the list, whatever the repeat mode.
            int next = random.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }
        // Sequential: on three tracks at index 2, a skip or ALL_TRACKS wraps to 0, while an ended
        // track under OFF clears the index and returns false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
            return false;
        }
        return true;
    }

    /** Builds a playlist from the four parallel track arrays. */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String author;
        public String version;
        public String artwork;
        public String genre;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread stops addTracks between tracks.
         */
        private volatile State state = State.PENDING;

        /**
         * Leaves id and name null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The first call moves PENDING to RUNNING; after build or cancel the state is DONE or
            // CANCELLED, and nothing more is added.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                // The other arrays must be at least as long as files, and each type must be a
                // TrackType name, or this throws.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // Tracks are copied, so the built playlist does not change with the builder; a
            // cancelled builder still builds from the tracks added so far and stays CANCELLED.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage. Another thread
     * may set the state to CANCELLED, which stops a read or write between tracks.
     */
    public static class PlaylistLoader {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set on another thread is seen by the read and write loops.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file was saved, in ms since the epoch; known after load. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        private void setState(FileState newState) {
            // A cancel is final, and later steps cannot overwrite it.
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            setState(FileState.READING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the copy; load then returns without parsing and keeps the
                // previous json and timestamp.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp fails as a JSONException, which is wrapped below in
                // an IOException.
                timestamp = json.getLong("timestamp");
                setState(FileState.DONE);
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                // A missing file ends in DONE rather than FAILED, but it is still rethrown for the
                // caller to handle.
                setState(e instanceof java.io.FileNotFoundException ? FileState.DONE : FileState.FAILED);
                throw e;
            }
        }

        /** Builds the playlist that load read. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // Needs a successful load first, since it reads the JSON that load parsed. save
                // leaves out keys whose value is null, so optString's null default gives the null
                // back.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.version = json.optString("version", null);
                builder.artwork = json.optString("artwork", null);
                builder.genre = json.optString("genre", null);
                // An absent source reads as MANUAL; an unknown mode or type name throws
                // IllegalArgumentException, which marks the loader FAILED.
                builder.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.MANUAL.name()));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel ends the loop, and the tracks read so far are still built into the
                // result.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Tracks go straight into the builder's list, so its state stays PENDING until
                    // build marks it DONE.
                    builder.items.add(item);
                }
                Playlist result = builder.build();
                // Set after build through setCurrentIndex, so a stored index outside the track
                // list becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setState(FileState.WRITING);
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("version", playlist.version);
                out.put("artwork", playlist.artwork);
                out.put("genre", playlist.genre);
                out.put("source", playlist.source != null ? playlist.source.name() : null);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                // Read straight from the field, so -1 is stored when no track is current.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                // A cancel between tracks throws before the file is opened, so the existing file
                // is left as it was.
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                // MODE_PRIVATE replaces any earlier file of that name, and the timestamp written
                // above is what load later returns.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(FileState.DONE);
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            }
        }
    }
}
