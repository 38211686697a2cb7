/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a field and in a private preferences file, so the static status checks can read it
 * from any component. The loaded or expanded playlist is held in a static field that other code
 * reads and sets through getCurrentPlaylist and setCurrentPlaylist. Cancel requests are acted on
 * in onStartCommand, on the main thread, by raising a flag and stopping whichever loader or
 * expander the worker is using.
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

public class Audio545603_PlaylistManager extends IntentService {
  // Actions this service handles
  private static final String ACTION_LOAD = getPrefix()+"action.LOAD";
  private static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
  private static final String ACTION_SAVE = getPrefix()+"action.SAVE";
  private static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";

  // Extras use a shorter prefix than actions and broadcasts
  private static final String EXTRA_FILENAME = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";

  private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";

  private static final String PREFS_NAME = "com.lorvivex.fartsoundsprank.Audio545603.PlaylistManager";

  /**
   * Static, so it is shared by every instance of the service and outlives onDestroy while the
   * process lives; LOAD and EXPAND replace it, and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;

  private static final long PLAYLIST_MAX_AGE_MILLISECS =
      // Default maximum age of a playlist file when loading: 1 day.
      // A maximum age of 0 turns off the age check.
      1 * 24 * 60 * 60 * 1000;

  /**
   * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
   * its name, so the status must be set before those are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Shared with onStartCommand and onDestroy on the main thread, which cancel it by setting its
   * state; both loading and saving replace it with a new instance.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set only while handling EXPAND; the main thread cancels it through cancel().
   */
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcaster;

  /**
   * The max-age extra is 0, so a file loaded through this intent is never rejected as stale.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio545603_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

/**
 * Returns the playlist only when the file was read without cancel or failure and passes the age
 * check; otherwise returns null with the reason in status (STALE, NOT_FOUND, ERROR_LOADING), or
 * with status unchanged when the loader was cancelled or failed. Example: a max age of 86,400,000
 * and a file timestamp two days earlier give an age of 172,800,000, which exceeds the limit, so
 * STALE; a timestamp later than the start time gives a negative age and is also STALE.
 */
private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
  Playlist playlist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null) {
    try {
      // The time is taken before reading, so the time spent loading does not count toward the
      // file's age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.isFailed()) {

        long age = now - loader.timestamp;
        if ((maxAgeInMillis > 0L) && ((age < 0L) || (age > maxAgeInMillis))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

  }
  return playlist;
}

/**
 * Reads the status saved by setStatus, which may come from another instance or an earlier request;
 * UNKNOWN when nothing was saved. valueOf throws IllegalArgumentException if the stored name is
 * not a PlaylistStatus constant.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = context.
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  if ((prefs != null) && prefs.contains("STATUS")) {
    String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    status = PlaylistStatus.valueOf(statusName);
  }
  return status;
}

  public Audio545603_PlaylistManager() {
    super("Audio545603_PlaylistManager");
  }

  public static String getPrefix() {
    return "com.lorvivex.fartsoundsprank.Audio545603.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

/**
 * Fails with ERROR_SAVING and an error broadcast when there is no playlist or the filename is null
 * or empty; otherwise wraps the playlist in a new loader, writes it, and broadcasts PLAYLIST_SAVED
 * with the filename. Replacing loader means a cancel arriving now targets this save.
 */
private void savePlaylist(Playlist currentPlaylist, String filename) {
  if ((currentPlaylist == null) || (filename == null) || "".equals(filename)) {
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  } else {
    setStatus(PlaylistStatus.SAVING);
    try {
      loader = new Playlist.PlaylistLoader(currentPlaylist);
      if (loader != null) {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
      }
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }

  }

}

/**
 * Updates the field first, then commits synchronously, so the worker waits for the write and the
 * static readers see the new value as soon as this returns.
 */
private void setStatus(PlaylistStatus status) {
  this.status = status;
  SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putString("STATUS", status.name());
      editor.commit();
    }
  }
}

    /**
     * Sends the current status name, so callers set the failing status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
        intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the saved status rather than a live instance, so they answer even when no
   * service is running and may report a status left by an earlier request.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return PlaylistStatus.EXPANDING == status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return PlaylistStatus.LOADING == status ||
        PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return PlaylistStatus.SAVING == status ||
        PlaylistStatus.EXPANDING == status;
  }

@Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; otherwise a loader still reading or writing is marked
    // cancelled, and a running or pending expansion is cancelled, before the service goes away.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) &&
          ((loader.isReading()) || (loader.isWriting()))) {
        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
    }
    if ((expander != null) &&
        ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

/**
 * Does nothing for a null playlist; otherwise makes it current and broadcasts PLAYLIST_LOADED with
 * the filename and playlist id.
 */
private void setCurrentAndBroadcast(Playlist playlist, String filename) {
  if (playlist != null) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    broadcaster.sendBroadcast(intent);
  }
}

@Override
protected void onHandleIntent(Intent intent) {
  if (intent != null) {
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is saved before the filename is checked, so isLoadingOrExpanding reports true for
      // the whole request.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          PLAYLIST_MAX_AGE_MILLISECS);
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Because && binds tighter than ||, this is true when the flag is set, the loader is
        // cancelled, or an expander left from an earlier EXPAND is cancelled.
        if (cancelled ||
            ((loader != null) && (loader.isCancelled()) ||
                ((expander != null) && (expander.isCancelled())))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            setCurrentAndBroadcast(playlist, filename);
          } else {
            // A null result without cancel covers stale, missing and unreadable files; the status
            // name sent tells receivers which, and it stays LOADING when the loader failed without
            // an exception.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND needs a current playlist from LOAD, an earlier EXPAND or setCurrentPlaylist; with
      // none it fails at once.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId;
      String filename = null;
      boolean saveAfter = false;
      Playlist playlist = null;

      playlistId = sourcePlaylist.id;

      // Each id must name a string-array resource, and a missing extra gives 0; the four arrays
      // are passed to addTracks together.
      final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns the save off, but a null one does not: with the flag set,
      // savePlaylist then receives null and ends in ERROR_SAVING.
      saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      } else if (sourcePlaylist != null) {
        Resources res = getResources();
        if (res != null) {
          expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
          if (expander != null) {
            String[] fileAssetNames = res.getStringArray(filesResourceId);
            String[] fileDisplayNames = res.getStringArray(titlesResourceId);
            String[] fileDescriptions = res.getStringArray(descriptionsResourceId);
            String[] fileTrackTypes = res.getStringArray(trackTypesResourceId);
            expander.description = sourcePlaylist.description;
            playlist =
                expander.addTracks(fileAssetNames, fileDisplayNames, fileDescriptions,
                    fileTrackTypes).build();
          }
        } else {
          playlist = null;
        }
      }

      // Cancellation wins over a built playlist, so a playlist finished just as a cancel arrived
      // is dropped and currentPlaylist is kept.
      if ((expander) != null && (expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else {
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then the expanded playlist replaces currentPlaylist and is
          // broadcast, and only then is it saved, so a failed save does not undo the expansion.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          if (saveAfter) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist then sets SAVED or ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }
}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
    // can reach work already running on the worker thread; the CANCEL intent is still passed to
    // super, and onHandleIntent ignores it.
    if (intent != null) {
      final String action = intent.getAction();
      if ((ACTION_CANCEL.equals(action)) ) {
        cancelled = true;
        // Stop any load, save or expansion in progress
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Ending the service leads to onDestroy, which repeats the cancellation for any read,
        // write or expansion still running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
