/*
 * Runs as an IntentService that loads a playlist from an internal-storage file, expands the
 * current playlist with tracks taken from four string-array resources, and saves it back to a
 * file, reporting each outcome as a local broadcast. Work happens in onHandleIntent, while cancel
 * intents are caught earlier in onStartCommand, which sets a flag and cancels the active loader or
 * builder. The static currentPlaylist links the steps: a successful load or expand replaces it,
 * and expand and save read it, so an expand needs a prior load or a setCurrentPlaylist call. Every
 * status change is also written to SharedPreferences, so the static readStatus and is… helpers can
 * report progress without a service instance.
 */
package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545612_PlaylistManager extends IntentService {

    /**
     * Action strings share this prefix, and the same text without its trailing dot also names the
     * settings file.
     */
    private static final String ACTION_PREFIX = "com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outgoing broadcast actions share this prefix, so a receiver can tell them apart from the
     * service actions.
     */
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String ACTION_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** Maximum age (in milliseconds) for stored playlist to not be stale. */
    private static final long DEF_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    /**
     * When this extra is absent, the load uses the 24-hour default; a value of 0 turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Drops the final '.' of ACTION_PREFIX, giving the prefix text without its trailing separator.
     */
    private static final String SETTINGS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String KEY_STATUS = "STATUS";

    /**
     * Set in onCreate, so every broadcast here relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; it is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives a
     * single service run.
     */
    private static Playlist currentPlaylist;
    /**
     * Held in fields so that onStartCommand and onDestroy can cancel whichever loader or builder
     * the worker thread is using.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a Intent to load playlist from Internal storage file.
     */
    static Intent createLoadIntent(@NonNull Context context, @NonNull String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545612_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A playlist loaded through this intent is accepted whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = ignore age
        return intent;
    }

    /**
     * Loads playlist from Internal Storage file.
     * @return Playlist on success, null on failure.
     */
//@formatter:off
    @Nullable
    private Playlist loadPlaylist(@NonNull String fileName, long maxAgeMilliseconds) {
        // Returns null when the loader ends cancelled or failed without throwing; the caller's
        // LOADING status is then left as it is.
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long ageOfStoredPlaylist = now - storage.timestamp;
                    // A timestamp in the future also counts as stale. Example: maxAge 86,400,000
                    // ms and a file saved 25 hours ago gives age 90,000,000 > maxAge, so STALE is
                    // set and null is returned without converting.
                    if (maxAgeMilliseconds > 0 && (ageOfStoredPlaylist < 0 || ageOfStoredPlaylist > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the loaded playlist here, before onHandleIntent
                    // decides whether to publish it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
//@formatter:on

    /**
     * Reads currently stored playlist manager status.
     * @param context to read Shared Preferences file from.
     * @return status. PlaylistStatus.UNKNOWN is returned if previous status cannot be retrieved.
     * @see PlaylistStatus
     */
    @NonNull
    static PlaylistStatus readStatus(@NonNull ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @NonNull
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that a later expand or save will use, without going through
     * a load.
     */
    static void setCurrentPlaylist(@Nullable Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Needs a non-null playlist and a non-empty file name; if either is missing or the save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                // Returns early so that a successful save skips the error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                // and fall down ...
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Saves last status to Shared Preferences file so it can be read later.
     * @param status new PlaylistStatus to save
     * @see PlaylistStatus
     */
    private void setStatus(@NonNull PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the status before calling
     * this.
     */
    private void broadcastError(@Nullable String fileName, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns currentPlaylist.
     * @return Playlist loaded or expanded last.
     */
    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(@NonNull ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(@NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio545612_PlaylistManager() {
        super("Audio545612_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a read or write in any other state is marked
        // cancelled; a builder that is running or pending is cancelled too.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
            storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is saved before any work starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here; only intents built another way can get the
                // 24-hour default.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS); // 0 = don't check file age
                Playlist playlist = null;    
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation wins over the result: even a loaded playlist is then not stored
                    // in currentPlaylist or broadcast, although loadPlaylist has already passed it
                    // to AudioService.
                    if (cancelled || this.storage != null && this.storage.isCancelled()  || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(ACTION_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; 
                            intentLoaded.putExtra(EXTRA_FILENAME, fileName);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentLoaded);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(ACTION_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    // Reached for a missing or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } // end if (ACTION_LOAD.equals(action))
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a setCurrentPlaylist call during the build does not
                // change which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // The four resource IDs default to 0 when absent, so callers must supply all
                    // of them for getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test; if the flag is set, savePlaylist then rejects
                    // the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAsFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel that arrived earlier skips the resource
                    // reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Stored in expander as well, so a cancel arriving on the main thread
                            // can stop this build.
                            Playlist.PlaylistBuilder builder = expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (builder != null) { // used for cancellation
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the original's name, description,
                                // source and genre; only the track list comes from the resources.
                                builder.name = playlistToExpand.name;
                                builder.description = playlistToExpand.description;
                                builder.source = playlistToExpand.source;
                                builder.genre = playlistToExpand.genre;
                                expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any playlist the builder returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(ACTION_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intentExpanded);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // No current playlist exists to expand, so the error broadcast carries neither
                    // a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // end else if (ACTION_EXPAND.equals(action))
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so the status changes even
                // when savePlaylist rejects its input.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } // end else if (ACTION_SAVE.equals(action))
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        } // end if (intent != null)
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, before it is queued, so
        // a cancel reaches a job that the worker thread is already running; the cancel intent
        // itself is still passed on to super and then ignored by onHandleIntent.
        if (intent != null && Audio545612_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (this.expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
