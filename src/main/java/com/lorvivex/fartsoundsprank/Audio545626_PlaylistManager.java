/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE writes
 * the current playlist to a file. Each job records its progress in SharedPreferences through
 * setStatus, so the static is/getStatus helpers can report it without a service instance, and
 * announces its outcome with local broadcasts. The playlist from LOAD or EXPAND is kept in the
 * static currentPlaylist, which later EXPAND and SAVE jobs read, so EXPAND and SAVE need a LOAD or
 * setCurrentPlaylist first. CANCEL is handled in onStartCommand, which raises the cancelled flag
 * and stops the active loader and expander.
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

public class Audio545626_PlaylistManager extends IntentService {
	/**
	 * Intent Actions handled by this service
	 * 
	 */
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Broadcast Intent Actions
	 * 
	 */
	private static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Intent Action Extras
	 * 
	 */
	static final String EXTRA_FILENAME = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Status persistence
	 * 
	 */
	private static final String STATE_PREFS_ID = "com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager";
	private static final String STATE_PREFS_STATUS = "STATUS";
	
	/**
	 * Default maximum playlist file age for LOAD (one day)
	 * 
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; the same holds for the loader, expander and status fields below.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any single service instance and stays readable through
	 * getCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast below can rely
	 * on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio545626_PlaylistManager() {
		super("Audio545626_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent for this service; max age 0 means the file is never treated as stale.
	 * 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio545626_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, read failure, staleness, a missing file or an IOException; the
	 * status set along the way tells the caller which. A cancelled or failed loader returns
	 * without calling setStatus, so the status stays at whatever the caller last set, LOADING for
	 * LOAD.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before reading, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				/**
				 * If reading from file has been cancelled or failed, return
				 * 
				 */
				if (loader.isCancelled()
					|| loader.isFailed()) return playlist;
				
				/**
				 * A playlist file older than maxAgeMillis is stale
				 * 
				 */
				long age = (now - loader.timestamp);
				// A max age of zero or less turns the check off. With the one-day default, a file
				// stamped two days ago gives age 172800000 > 86400000 and is STALE; a timestamp in
				// the future gives a negative age and is also STALE.
				if (maxAgeMillis > 0
					&& (age < 0
						|| age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				/**
				 * Playlist retrieved, parsed and ready to use
				 * 
				 */
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the last status written by setStatus, or UNKNOWN if none was ever written.
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant. After
	 * the process dies mid-job, a status such as LOADING stays stored until the next setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefStore = context.getSharedPreferences(STATE_PREFS_ID, MODE_PRIVATE);
		if (prefStore != null
			&& prefStore.contains(STATE_PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefStore.getString(STATE_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Used to prefix the action constants in this class.
	 * 
	 * @return String: "com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return "com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.";
	}
	
	/**
	 * Saves the playlist to the given file; used both by SAVE and after expanding.
	 * 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is rejected before any file work. The
		// error broadcast carries the filename only when it is not null.
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set before writing so isSavingOrExpanding reports true for the whole write, and so
		// onDestroy leaves this writer alone instead of marking it cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so a CANCEL during the save reaches this writer through
		// onStartCommand.
		if ((this.loader = new Playlist.PlaylistLoader(playlist)) == null) return;
			
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			/**
			 * Notify listeners that new playlist has been saved
			 * 
			 */
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The in-memory field is what broadcastError and the NOT_LOADED broadcast report. commit
	 * writes synchronously, so a static getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefStore = getSharedPreferences(STATE_PREFS_ID, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = null;
		if (prefStore != null
			&& (prefEditor = prefStore.edit()) != null) {
			prefEditor.putString(STATE_PREFS_STATUS, status.name());
			prefEditor.commit();
		}
	}
	
	/**
	 * Don't always have both filename and playlistId, so if one is null don't send it in Intent.
	 * 
	 */
	private void broadcastError(String filename, String playlistId) {
		// Callers set the failure status first, because EXTRA_STATUS copies the current status and
		// is the only way receivers can tell the causes apart.
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Supplies the playlist that later EXPAND and SAVE intents work on, without needing a LOAD
	 * first.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio545626_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other helpers, this reads the persisted status, so it answers even when the service
	 * is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a write in progress is not cut short
		// when the service is destroyed. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isReading()
				|| loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null
			&& (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); 
			
			/**
			 * Load Playlist
			 * 
			 */
			if (LOAD_ACTION.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request, including the quick failure below.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; intents from
				// createLoadIntent always carry 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null
					|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loadPlaylist returns, so a CANCEL that arrived during the read is
				// reported as CANCELLED_LOADING rather than as a missing playlist.
				if (cancelled
					|| (loader != null
						&& loader.isCancelled())
					|| (expander != null
						&& expander.isCancelled())) { // cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, and
				// it is LOADING when the loader failed without throwing.
				if (playlist == null) {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					return;
				}
				else {
					
					/**
					 * Notify listeners that new playlist is loaded and ready for use
					 * 
					 */
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getCurrentPlaylist get the new playlist.
						Audio545626_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} // end LOAD
			}
			
			/**
			 * Expand Playlist
			 * 
			 */
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the stored playlist and copies its id, name, description,
				// artwork and genre into the builder. With none stored, it fails at once with
				// ERROR_EXPANDING and no filename or id.
				Playlist unexpandedPlaylist = Audio545626_PlaylistManager.currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Resources resources;
				String playlistId = unexpandedPlaylist.id;
				// The caller must supply all four array resource IDs; absent extras come back as
				// 0, and the four arrays are passed together to addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not the empty string. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)
											&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A CANCEL that arrived before expansion began skips the resource reads and the
				// build.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (unexpandedPlaylist != null
						&& (resources = getResources()) != null
						&& (this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name)) != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = unexpandedPlaylist.description;
					expander.artwork = unexpandedPlaylist.artwork;
					expander.genre = unexpandedPlaylist.genre;
					Playlist.PlaylistBuilder playlistBuilder = expander.addTracks(files, titles, descriptions, trackTypes);
					playlist = playlistBuilder.build();
				}
				
				// Catches a cancel that reached the expander through expander.cancel while it was
				// building.
				if (expander != null
					&& expander.isCancelled()) { // cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					// Order here: EXPANDED is recorded, AudioService is told, currentPlaylist is
					// replaced and the broadcast goes out, and only then the optional save moves
					// the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					/**
					 * Notify listeners that unexpanded playlist has been substituted with an
					 * expanded version of itself
					 * 
					 */
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio545626_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					/**
					 * Save the expanded playlist if requested
					 * 
					 */
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			
			/**
			 * Save Playlist
			 * 
			 */
			else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or a missing
				// filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio545626_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			/**
			 * Cancel is handled in onStartCommand
			 * 
			 */
			else if (CANCEL_ACTION.equals(action)) {
				// onStartCommand already acted on the cancel on the main thread; this branch only
				// consumes the queued copy of the intent.
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/**
		 * Check for cancel command
		 * 
		 */
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier job. stopSelf without a
			// start ID stops the service even if other start requests are pending, and onDestroy
			// then checks the loader and expander again.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				
				/**
				 * Explicitly stop reading/parsing and/or expanding if possible,
				 * then stop the service.
				 * 
				 */
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		
		// CANCEL is also handed to super, which queues it, and it then reaches the no-op branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
