/*
 * IntentService that loads, expands and saves one shared Playlist on its worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers can report progress to any
 * component. Results go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. LOAD fills a static playlist field, EXPAND reads it
 * and replaces it with a rebuilt copy, and SAVE writes it to a file. CANCEL is acted on in
 * onStartCommand, which runs outside the worker queue, so it can reach work already in progress.
 */
package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545599_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist shared by every instance. It is set by a successful LOAD or EXPAND and
     * by setLoadedPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written in onStartCommand and read on the worker thread, hence volatile. Nothing in this
     * class resets it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel a build that is still
     * running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Kept in a field so that a read or write still in progress can be marked cancelled from
     * outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Status most recently set by this instance; setStatus also persists it, and error broadcasts
     * carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the age check in
     * loadPlaylist, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.LOAD", null, context, Audio545599_PlaylistManager.class);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads and is young enough. Otherwise it returns null
     * and leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or leaves it unchanged when the
     * loader reports itself cancelled or failed. Example: with a max age of 86400000 and a
     * timestamp 90000000 ms before now, fileAge is 90000000, which exceeds the limit, so the
     * status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist loaded = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // now is taken before the read, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.isFailed())) {
                    long fileAge = now - this.loader.timestamp;
                    // A max age of zero or less skips the check. Otherwise a negative age, meaning
                    // a timestamp after now, counts as stale.
                    if (maxAgeInMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMilliseconds)) {
                        loaded = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any ContextWrapper and
     * returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored text matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Common start of every action and broadcast string used below: actions add "action.", and
     * broadcasts add "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes saveList to filename and broadcasts PLAYLIST_SAVED. A null list, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast. The
     * status stays SAVING during the write, which stops onDestroy from cancelling the loader.
     */
    private void savePlaylist(Playlist saveList, String filename) {
        if (!(saveList == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(saveList);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent response = new Intent();
                response.setAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_SAVED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(response);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this one already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Receivers tell failure kinds apart by the STATUS extra, so setStatus must run before this
     * method. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(response);
    }

    public Audio545599_PlaylistManager() {
        // The name is handed to IntentService for its worker thread.
        super("Audio545599_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so they reflect the latest setStatus call of any
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through broadcastManager, so it must exist before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is marked cancelled, except while the status is
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isReading() || this.loader.isWriting()))) {
            this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        // Only an expander that is still pending or running is cancelled.
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist.PlaylistBuilder playlistBuilder;
            String action = intent.getAction();
            String filename;
            if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME");
                // Without this extra the max age defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent always supplies 0.
                long maxAgeInMilliseconds = intent.getLongExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, before any file
                // access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                // Cancellation wins over the result: if the flag is set or the loader was
                // cancelled, the outcome is CANCELLED_LOADING even when a playlist was read.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only after a successful load, before
                            // receivers are told.
                            loadedPlaylist = playlist;
                            response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
                            response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(response);
                        }
                        return;
                    }
                    // With no playlist and no cancellation, the broadcast carries the status left
                    // by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                    // reported failure.
                    Intent response = new Intent();
                    response.setAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS", this.status.name());
                    response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(response);
                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already loaded. It builds a new one from four
                // string-array resources named in the intent, keeping the loaded playlist's id,
                // name, description, version and author.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = playlist.id;
                // Callers must pass all four array resource ids, because a missing one defaults to
                // 0 and getStringArray cannot resolve that id.
                int filesResId = intent.getIntExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs the flag and a filename other than the empty string. A
                // null filename still passes this test, and savePlaylist then ends in
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this intent ran ends the expansion before any
                // resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Stored in the field before the build starts, so a CANCEL or onDestroy
                        // can cancel it part way through.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] playableFiles = r.getStringArray(filesResId);
                            String[] allTitles = r.getStringArray(titlesResId);
                            String[] allDescriptions = r.getStringArray(descriptionsResId);
                            String[] allTrackTypes = r.getStringArray(trackTypesResId);
                            playlistBuilder = this.expander;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.version = playlist.version;
                            playlistBuilder.author = playlist.author;
                            expandedPlaylist = playlistBuilder.addTracks(playableFiles, allTitles, allDescriptions, allTrackTypes).build();
                        }
                    }
                }
                // A cancel during the build outranks its result, and the ERROR broadcast carries
                // the id of the playlist being expanded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static field is replaced and the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent response = new Intent();
                        response.setAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        response.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(response);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
            } else {
                // Saves whatever the static field holds; when nothing is loaded, savePlaylist
                // reports ERROR_SAVING.
                if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(loadedPlaylist, intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME"));
                    return;
                }
                if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request outside the worker queue, so CANCEL can flag work already
        // running in onHandleIntent. The intent is still passed to the superclass and queued, and
        // onHandleIntent does nothing with it.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (intent != null && "com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.CANCEL".equals(action)) {
            // The flag is set before the loader and expander are flagged, and it stays set, so any
            // later LOAD or EXPAND this instance handles ends as cancelled.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
