/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step also writes a status to a private
 * SharedPreferences entry, so the static helpers can report progress without a running service. A
 * load reads a file through PlaylistLoader and rejects it if it is older than the requested age; a
 * successful result goes into the static currentPlaylist and is handed to AudioService. An expand
 * builds a new playlist from currentPlaylist plus four string-array resources, replaces
 * currentPlaylist, and can chain a save. Cancel requests are caught in onStartCommand on the main
 * thread, which sets volatile flags the worker checks between steps.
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

public class Audio545608_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent picks its branch from these action strings; ACTION_CANCEL is acted on in
	 * onStartCommand before the intent is queued.
	 */
	static final String ACTION_LOAD = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.action.SAVE";
	
	static final String EXTRA_FILENAME = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Result actions sent through LocalBroadcastManager; each broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	static final String ACTION_PLAYLIST_SAVED = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_LOADED = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.ERROR";
	
	private static final String KEY_PREFIX = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.";
	/**
	 * The status is stored as the enum constant's name under PREF_STATUS, and readStatus turns it
	 * back with valueOf.
	 */
	private static final String PREFS_NAME = "com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance; successful loads and expands replace it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request, and nothing in this class clears it, so it holds for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Audio545608_PlaylistManager()
	{
		super("Audio545608_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, since staleness is tested only when
	 * maxAgeMillis > 0; without the extra, onHandleIntent uses a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			Audio545608_PlaylistManager.ACTION_LOAD, null, 
			context,
			Audio545608_PlaylistManager.class);
		intent.putExtra(
			Audio545608_PlaylistManager.EXTRA_FILENAME,
			filename);
		intent.putExtra(
			Audio545608_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
			(long)0);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IOException. If the
	 * loader is cancelled or failed, status stays as the caller left it (LOADING). Only success
	 * sets FRESH. This method does not set currentPlaylist; onHandleIntent does that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The time is read before loading, so time spent reading the file is not counted
				// in the file's age.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
					return playlist;
				long fileAge = timeNow - playlistFile.timestamp;
				// With maxAge 86400000 and a file timestamp 90000000 ms before timeNow, fileAge
				// 90000000 exceeds the limit and the file is STALE; a timestamp in the future
				// gives a negative age and is also STALE.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistFile.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// notify service that the playlist is available
				AudioService.onPlaylistLoaded(playlist);
				return playlist;

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
			sharedPreferences.contains(PREF_STATUS))
			retVal = PlaylistStatus.valueOf(
				sharedPreferences.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		return retVal;
	}

	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio545608_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * status is SAVING during the write and then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING with an error broadcast if an IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null)
		{
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null); 
			}
		}
	}
	
	/**
	 * The in-memory field is updated first, then persisted with commit(), which writes
	 * synchronously. The static readers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPreferences = 
			getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor e = sharedPreferences.edit();
			if (e != null)
			{
				e.putString(PREF_STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * The current status name is always attached, so receivers can tell load, expand, save and
	 * cancel failures apart; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Playlist not found errors are managed in the load case, not here
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so any ContextWrapper can call
	 * them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING == 
			readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus pmStatus = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == 
					pmStatus ||
				PlaylistStatus.EXPANDING == 
					pmStatus);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus pmStatus = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == 
					pmStatus ||
				PlaylistStatus.EXPANDING == 
					pmStatus);
	}

	@Override
	public void onCreate()
	{
		// The broadcaster must exist before onHandleIntent runs, because every result path sends
		// through it.
		super.onCreate();
		// create a broadcaster to send async notices back to the activity
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING )
		{
			// stop an ongoing file operation unless a save is in progress
			if (playlistFile != null &&
				(playlistFile.isReading() || 
				playlistFile.isWriting()))
			{
				playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED; 
			}
		}
		
		// A pending or running build is cancelled whatever the status, unlike the file operation
		// above.
		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is validated, so isLoadingOrExpanding reports
			// true from the start of the request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			final long maxAgeMillis = 
				intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load returns. The check covers the cancel flag, a
			// cancelled loader, and a cancelled expander left from an earlier expand in this
			// instance. CANCELLED_LOADING replaces whatever status loadPlaylist set.
			if (cancelled ||
				(playlistFile != null && 
				playlistFile.isCancelled()) ||
				(expander 	!= null && 
				expander.isCancelled())
				)
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (tempPlaylist != null)
			{
				// broadcast notice of loaded playlist.
				if (tempPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// we have a playlist; set it as the current playlist
					currentPlaylist = tempPlaylist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
												tempPlaylist.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}

			Intent loadNoticeIntent = new Intent();
			loadNoticeIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			loadNoticeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
			// still LOADING if the loader failed without an exception.
			loadNoticeIntent.putExtra(EXTRA_STATUS, status.name());
			loadNoticeIntent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(loadNoticeIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so a concurrent setCurrentPlaylist cannot change the source halfway
			// through the expansion.
			Playlist tempPlaylist = currentPlaylist;
			Playlist newPlaylist = null;
			String tempPlaylistId = null;
			
			if (tempPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			if (tempPlaylist != null)
				tempPlaylistId = tempPlaylist.id;
			
			// All four array resource IDs must be supplied; each one missing defaults to 0 and is
			// passed straight to getStringArray.
			final int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			final int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			final int trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			
			final String filename =intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the save, but a null one passes this test, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean isSaveRequested = 
					!("".equals(filename)) &&
					intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, 
					false);

	 		if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, tempPlaylist.id);
				return;
			}
			else
			{
				Resources res = getResources();
				if (tempPlaylist != null && res != null)
				{
					// The new playlist keeps the source's id and name, and the lines below copy
					// its description, genre and artwork; the tracks come from the four arrays.
					expander = new Playlist.PlaylistBuilder(
						tempPlaylist.id, 
						tempPlaylist.name);
					
					if (expander != null)
					{
						String[] filenames = 
							res.getStringArray(filesResId);
						String[] titles = 
							res.getStringArray(titlesResId);
						String[] descriptions	= 
							res.getStringArray(descriptionsResId);
						String[] trackTypes	= 
							res.getStringArray(trackTypesResId);
						
						expander.description = tempPlaylist.description;
						expander.genre = tempPlaylist.genre;
						expander.artwork = tempPlaylist.artwork;
						
						newPlaylist = expander.addTracks(
								filenames, 
								titles, 
								descriptions, 
								trackTypes)
									.build();
					}
				}
			}
			
			// A cancel that arrives while the build runs is only seen here, after build() returns.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, tempPlaylistId);
				return;
			}

			if (newPlaylist != null)
			{
				// AudioService is told before currentPlaylist is replaced and before the broadcast
				// goes out. A chained save then moves status on to SAVING and then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// notify service that the playlist has been expanded
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(
						Intent.CATEGORY_DEFAULT);

					// we have a playlist; set it as the current playlist
					currentPlaylist = newPlaylist;
					
					broadcastIntent.putExtra(
						EXTRA_PLAYLIST_ID, 
						newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if (isSaveRequested)
					savePlaylist(newPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, tempPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself; if currentPlaylist is null, the save fails
			// with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy on the worker, which is what
	 * lets a cancel reach work in progress. stopSelf leads to onDestroy, which cancels again. The
	 * cancel intent still goes to super, where the worker ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = 
					Playlist.PlaylistLoader.FileState.CANCELLED;
			
			if (expander != null)
				expander.cancel();

			stopSelf();
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
