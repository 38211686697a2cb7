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

/**
 * <code>IntentService</code> implementation intended to load, expand and save playlists.
 */
public class Audio545640_PlaylistManager extends IntentService {

    /**
     * Playlist loading, building, and saving constants.
     */
    private static final String ACTION_LOAD = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.action.CANCEL";

    /**
     * Constants used by callers of the Audio545640_PlaylistManager service.
     */
    public static final String PLAYLIST_LOADED_ACTION = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_STATUS_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_FILENAME_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_FILES_RES_ID_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_TITLES_RES_ID_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_DESCRIPTIONS_RES_ID_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_TRACK_TYPES_RES_ID_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_SAVE_AFTER_EXPANDING_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MAX_AGE_MILLISECS_KEY = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Current status, also persisted in the shared preferences file. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Reference to currently loaded <code>Playlist</code> */
    private static Playlist currentPlaylist;

    /** Local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** Thread-safe variable indicating whether current background tasks were cancelled. */
    private volatile boolean cancelled;

    /** Playlist loader */
    private volatile Playlist.PlaylistLoader loader;

    /** Playlist builder */
    private volatile Playlist.PlaylistBuilder builder;


    /**
     * Build an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio545640_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_KEY, filename);
        // A zero max age turns the age check off in loadPlaylist, so the file loads no matter how
        // old it is.
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_KEY, 0l);
        return intent;
    }


    /**
     * Constructor.
     */
    public Audio545640_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio545640_PlaylistManager");
    }


    /**
     * Load a playlist file with the <code>com.lorvivex.fartsoundsprank.Playlist</code> loader.
     *
     * @param filename The name of the playlist file to be loaded.
     * @param maxAgeMillisecs The max age in milliseconds of the playlist file to load.
     *                        A value of 0 (zero) or less means do not check the age.
     *
     * @return A new <code>com.lorvivex.fartsoundsprank.Playlist</code> if no cancellation and the file
     *          was found and successfully loaded, or <code>null</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if (null != loader) {
            try {
                long fileTimestamp, age;
                // The current time is taken before the file is opened, so the time spent opening
                // the file does not count toward its age.
                long curTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    fileTimestamp = loader.timestamp;
                    age = curTimeMillis - fileTimestamp;
                    // A maxAgeMillisecs of zero or less skips the age check. Otherwise the file
                    // must not be newer than the current time (age >= 0) and must be at most
                    // maxAgeMillisecs old. For example, with the default of 86400000 ms (24
                    // hours), a file written 90000000 ms ago is STALE and is not read.
                    if (maxAgeMillisecs <= 0 || ( age >= 0 && age <= maxAgeMillisecs )) {
                        pl = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                // On the cancelled, failed and stale paths this returns null without throwing. The
                // caller then checks the cancel flags and sends NOT_LOADED or a cancellation
                // error.
                return pl;
            } catch (FileNotFoundException notFoundEx) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // This is reached only after one of the catch blocks runs. The try block always
            // returns on success.
            this.setStatus(newStatus);
        }
        return pl;
    }


    /**
     * Query the shared preferences file for the current loading, building, or
     *  saving status.
     *
     * @param context A <code>ContextWrapper</code> needed to get at the
     *                shared preferences file, which is used as a live store
     *                for the status value.  This parameter must not be
     *                <code>null</code>.
     *
     * @return The current status of the <code>PlaylistManager</code> service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match those used in setStatus, or status queries
        // will always return UNKNOWN.
        SharedPreferences prefs =
                context.getSharedPreferences("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored string is not a PlaylistStatus constant name.
                // setStatus only ever stores name() values.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }


    /**
     * The returned prefix matches the shared preferences file name used for the status, plus a
     * trailing dot.
     */
    public static String getPrefix() {
        return "com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.";
    }


    /**
     * Setter method for reuse of an existing playlist without reloading the file.
     *
     * @param playlist The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Write a playlist to a specified file.  This method also broadcasts
     *  a <code>PLAYLIST_SAVED_ACTION</code> on success,
     *  or a <code>PLAYLIST_ERROR_ACTION</code> on failure.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to save the playlist to.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null or empty playlist or filename skips saving and goes straight to ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a loader wrapping the playlist, so onStartCommand
            // and onDestroy act on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast is sent after ERROR_SAVING is stored, because broadcastError copies
        // the current status into its extras.
        this.broadcastError(filename, null);
    }


    /** Store a status message in the shared preferences file */
    private void setStatus(PlaylistStatus status) {
        // The status is kept both in memory and in shared preferences. The in-memory copy feeds
        // broadcastError and onDestroy; the stored copy is what the static getStatus and the is…
        // queries read from other components.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes the change synchronously, so a caller that reads the status right
                // after a broadcast sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status that was in force when the error was broadcast, so setStatus
        // must run before this call.
        broadcastIntent.putExtra(PLAYLIST_STATUS_KEY, this.status.name());
        if (filename != null ) {
            broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Allow access to the persistent reference to the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * For activities binding to this service, query whether the status is
     *  <code>EXPANDING</code>.
     *
     * @param callerContext The context of the client activity. This parameter may
     *           not be <code>null</code>.
     *
     * @return <code>true</code> if the playlist builder is actively
     *      augmenting a playlist already loaded in memory, else
     *      <code>false</code>.
     */
    static boolean isExpanding(ContextWrapper callerContext) {
        return (getStatus(callerContext) == PlaylistStatus.EXPANDING);
    }


    /**
     * For activities binding to this service, query whether the status is
     *  <code>LOADING</code> or <code>EXPANDING</code>.
     *
     * @param callerContext The context of the client activity. This parameter may
     *           not be <code>null</code>.
     *
     * @return <code>true</code> if a playlist is being loaded or
     *      expanded, else <code>false</code>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper callerContext) {
        PlaylistStatus status = getStatus(callerContext);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }


    /**
     * For activities binding to this service, query whether the status is
     *  <code>SAVING</code> or <code>EXPANDING</code>.
     *
     * @param callerContext The context of the client activity. This parameter may
     *           not be <code>null</code>.
     *
     * @return <code>true</code> if a playlist is being saved or
     *      expanded, else <code>false</code>.
     */
    static boolean isSavingOrExpanding(ContextWrapper callerContext) {
        PlaylistStatus status = getStatus(callerContext);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Override IntentService's <code>onCreate</code> method to
     *  cache a reference to the local broadcast manager
     *  implementation used to send results to callers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Ensure that the file loader is closed and the builder is cancelled.
     */
    @Override
    public void onDestroy() {
        // The loader is not closed while a save is in progress, so destroying the service does not
        // cut off a file being written.
        if (PlaylistStatus.SAVING != status
                && loader != null && (loader.isReading() || loader.isWriting())) {
            // Setting the state directly closes the loader. Other code then sees it as closed
            // rather than open or busy.
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Execute load, expand and save requests in a separate thread.
     *
     * @param intent The intent to start.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(PLAYLIST_FILENAME_KEY);
                final long maxAgeMillisecs = intent.getLongExtra(
                        PLAYLIST_MAX_AGE_MILLISECS_KEY, 86400000L);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel checks run after loading and before any result is broadcast, so a
                    // cancelled load reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only after a successful,
                            // uncancelled load. A failed load leaves the previous playlist in
                            // place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //Playlist file not loaded, e.g. not found or too old.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status still holds the value set during loading (NOT_FOUND, STALE or
                        // ERROR_LOADING), or LOADING if the loader stopped without reading. This
                        // lets the receiver tell why nothing was loaded.
                        broadcastIntent.putExtra(PLAYLIST_STATUS_KEY, status.name());
                        broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist already in memory, which was set by a LOAD or by
                // setCurrentPlaylist. Without one, the request fails at once with ERROR_EXPANDING.
                Playlist loadedPlaylist = currentPlaylist;
                if (null == loadedPlaylist) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String loadedPlaylistId = loadedPlaylist.id;
                // A missing resource id defaults to 0 and is passed straight to getStringArray.
                int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_KEY, 0);
                int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_KEY, 0);
                int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_KEY, 0);
                int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_KEY, 0);
                String filename = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
                // A null filename passes this check, so saving after expanding can still be
                // requested. savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean savePlaylist = ! "".equals(filename)
                        && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_KEY, false);
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (null != resources) {
                        builder = new Playlist.PlaylistBuilder(
                                loadedPlaylist.id, loadedPlaylist.name);
                        if (builder != null) {
                            String[] fileRefs =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            String[] trackTypeNames =
                                    resources.getStringArray(trackTypesResId);
                            // The new builder starts from the loaded playlist's id and name. Its
                            // metadata is copied across so the expanded playlist keeps the same
                            // description, version, author and modification time.
                            builder.description = loadedPlaylist.description;
                            builder.version = loadedPlaylist.version;
                            builder.author = loadedPlaylist.author;
                            newPlaylist = builder.addTracks(fileRefs, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }
                // The builder's own cancel flag is checked here, because onStartCommand can cancel
                // the builder while addTracks or build is running on this worker thread.
                if (builder != null && builder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID_KEY, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The playlist is saved only after the EXPANDED broadcast is sent, so
                    // receivers learn of the new playlist before any save result.
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra(PLAYLIST_FILENAME_KEY);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation runs here, on the main thread, rather than in onHandleIntent: IntentService
        // queues intents one at a time, so a CANCEL handled in the worker would only run after the
        // load, expand or save it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This field is volatile, so the worker thread reads the flag set here on the main
            // thread.
            cancelled = true;
            if (loader != null) {
                // The loader is marked closed so that a load or save running on the worker thread
                // sees the cancellation.
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
