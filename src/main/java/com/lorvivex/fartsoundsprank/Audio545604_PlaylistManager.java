/*
 * Loads, expands and saves playlists on the service's worker thread, choosing the step from the
 * intent action in onHandleIntent. Each step records a PlaylistStatus both in the volatile status
 * field and under the "STATUS" key of a private preferences file, so the static helpers can check
 * progress from any Context. Results go out as local broadcasts that carry the file name, the
 * playlist id or the status name. A loaded or expanded playlist is kept in the static
 * lastPlaylist, which EXPAND and SAVE read, so a successful LOAD or a setLastPlaylist call must
 * come first. Cancel is handled in onStartCommand on the main thread, by flagging the objects the
 * worker checks.
 */
package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545604_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single "STATUS" entry, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager";

    /**
     * onHandleIntent compares incoming actions against these; ACTION_CANCEL is acted on earlier,
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT, so only
     * receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME and EXTRA_STATUS
     * appear in both.
     */
    private static final String EXTRA_FILENAME = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate; every broadcast path depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy set its state to CANCELLED from the main
     * thread while the worker thread is loading or saving with it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Only ever set to true, in onStartCommand; nothing shown clears it, so it stays set for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Builder for the current expand, kept in a field so the cancel paths can reach it while it
     * runs.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared across service instances and outlives a destroyed service while the
     * process lives.
     */
    private static Playlist lastPlaylist;

    public Audio545604_PlaylistManager() {
        super("Audio545604_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check, because loadPlaylist tests age only when
     * maxAgeMillis is above 0.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545604_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * One day, used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    private static final String PREFIX = "com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.";


    /**
     * Returns null when the file is stale, missing, unreadable, or the loader ends cancelled or
     * failed without throwing; in that last case the status stays LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before reading, so the time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                fileHandler.load(this, fileName);
                if (! fileHandler.isCancelled() && ! fileHandler.isFailed()) {
                    // a file older than maxAgeMillis (or dated in the future) is stale
                    long age = now - fileHandler.timestamp;
                    // With maxAgeMillis of 86,400,000 (one day) and a file stamped two days ago,
                    // age is 172,800,000, above the limit, so the status is STALE and null is
                    // returned.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileHandler.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any Context without a
     * service instance; with no stored entry it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf
                    (prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio545604_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set before writing, because onDestroy leaves the handler alone while the status is
        // SAVING, so a write is never cancelled halfway.
        setStatus(PlaylistStatus.SAVING);

        // Replaces fileHandler so the cancel path in onStartCommand reaches the save under way.
        fileHandler = new Playlist.PlaylistLoader(playlist);
        if (fileHandler != null) {
            try {
                fileHandler.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call right afterwards sees the new value; it
     * blocks only the worker thread that calls it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must be called first; every caller shown
     * does so.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction
                (BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers query the persisted status, the same way readStatus does.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcasts always have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops an unfinished read and a running or pending expand when the service shuts down, for
     * example after the stopSelf in onStartCommand.
     */
    @Override
    public void onDestroy() {
        // a save in progress is not cancelled
        if (status != PlaylistStatus.SAVING && fileHandler != null
                && (fileHandler.isReading() || fileHandler.isWriting())) {
            fileHandler.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order they arrived.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means DEFAULT_MAX_AGE; intents from createLoadIntent always pass
                // 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Any of the three cancel signals wins, even over a playlist that loaded;
                // CANCELLED_LOADING then replaces FRESH.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction
                                    (BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated only on a successful load, so a failed load leaves the
                            // earlier playlist in place for EXPAND and SAVE.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra
                                    (EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra
                                    (EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader ended cancelled or failed
                        // without an exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction
                                (BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra
                                (EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra
                                (EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the last loaded playlist; without one it fails with
                // ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Extras that are absent default to 0, and getStringArray throws
                // Resources.NotFoundException for id 0, so callers must supply all four array ids.
                int filesResId = intent.getIntExtra
                        (EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra
                        (EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra
                        (EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra
                        (EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra
                        (EXTRA_FILENAME);
                // An empty name turns off the save; a null name passes this test and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the source id and name, copies description,
                        // artwork and author, and takes its tracks from the four arrays.
                        expander = new Playlist.PlaylistBuilder
                                (playlistId, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.artwork = playlist.artwork;
                            builder.author = playlist.author;
                            expandedPlaylist = builder.addTracks
                                    (files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during the build discards the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then receivers get the expanded broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // the broadcast is sent before saving
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist, so a later SAVE writes the expanded
                        // version.
                        lastPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread; SAVED or ERROR_SAVING then replaces
                        // EXPANDED as the status.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Writes whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the current work at once
     * instead of waiting in the queue; the intent still goes to super and then reaches
     * onHandleIntent, where it does nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels whatever is still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
