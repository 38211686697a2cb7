/*
 * Runs playlist requests one at a time on an IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves it,
 * reporting each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static isX helpers can read progress from any context
 * without binding to the service. The loaded or expanded playlist is kept in a static field, so an
 * EXPAND or SAVE request works on whatever the last load, expand or setCurrentPlaylist left there.
 * A CANCEL intent is intercepted in onStartCommand on the main thread, before it queues, so it can
 * flag the loader and builder that the worker thread is using.
 */
package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivex.fartsoundsprank.Playlist.PlaylistBuilder;
import com.lorvivex.fartsoundsprank.Playlist.PlaylistLoader;
import com.lorvivex.fartsoundsprank.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545610_PlaylistManager extends IntentService
{
	/* Actions handled by the service and broadcasts it sends */

	private static final String actionLoad				= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.action.LOAD";
	private static final String actionExpand			= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.action.EXPAND";
	private static final String actionSave				= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.action.SAVE";
	private static final String actionCancel			= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent through LocalBroadcastManager; receivers in the same process match
	 * them by these exact strings.
	 */
	private static final String actionPlaylistLoaded	= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String actionPlaylistNotLoaded	= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String actionPlaylistExpanded	= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String actionPlaylistSaved		= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String actionError				= "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.ERROR";
	
	/* Tags for the broadcast extras */

	static final String EXTRA_FILENAME			= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME";
	/**
	 * Extras carried on the outgoing broadcasts; EXTRA_FILENAME is also read from incoming LOAD,
	 * EXPAND and SAVE requests.
	 */
	static final String EXTRA_PLAYLIST_ID		= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS			= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS";
	
	/* Tags for the request extras */
	
	private static final String EXTRA_MAX_AGE_MILLISECS		= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the string arrays an EXPAND request turns into tracks.
	 */
	private static final String EXTRA_FILES_RES_ID			= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the max age used when a LOAD request carries
	 * no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS_ONE_DAY = 86400000L;
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expand, or by setCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist		= null;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once true it stays true for this instance.
	 */
	private volatile boolean 	cancelled 			= false;
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can cancel the work in progress.
	 */
	private volatile PlaylistLoader	playlistFile 	= null;
	private volatile PlaylistBuilder playlistExpander = null;
			
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read
	 * this field, not the preferences.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Preferences file holding the single key "STATUS", written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager";
	
	/**
	 * Assigned in onCreate, so it is ready before any request is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio545610_PlaylistManager() 
	{
		// The name is passed to IntentService, which uses it to name its worker thread.
		super("Audio545610_PlaylistManager");
	}
	
	
	/**
	 * Builds an explicit LOAD request for this service, handled by the load branch of
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(actionLoad, null, context, Audio545610_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 disables the staleness check on the cached playlist file.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns the playlist, or null if the load was cancelled, failed, stale, missing or hit an
	 * I/O error. STALE, NOT_FOUND and ERROR_LOADING are set here; on cancel or failure the status
	 * stays LOADING. It does not set currentPlaylist; the caller does that.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// Stored in the field before load starts so that a cancel arriving mid-read reaches this
		// loader.
		playlistFile = new PlaylistLoader();
		
		if(playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				
				// Load the playlist.
				playlistFile.load(this, filename);
				
				// Go on only if loading was neither cancelled nor failed.
				if(!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					// Reject a cached playlist file older than maxAge; a maxAge of 0 disables the check.
	
					long lastModMillis = (now - playlistFile.timestamp);
					
					// With maxAge 86,400,000 and a file stamped 90,000,000 ms ago, lastModMillis
					// exceeds maxAge and the load is STALE. A negative age (timestamp in the
					// future) is also rejected.
					if((maxAge > 0L) && ((lastModMillis < 0L) || (lastModMillis > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// If we get here, the playlist has been successfully loaded.
					
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent publishes the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
	        catch(FileNotFoundException e)
	        {
	        	// FileNotFoundException is a subclass of IOException, so this catch must come
	        	// first to report a missing file as NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if none was ever written. It works
	 * from any context because it goes through the shared preferences file.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}
	

	public static String getActionPrefix() {
		// Common prefix of every action and broadcast string above; the extras use a different
		// prefix and do not match it.
		return "com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.";
	}
	
		
	/**
	 * Seeds the playlist that a later EXPAND or SAVE request will use, without going through a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast, as does an IOException. Success sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
		
			playlistFile = new PlaylistLoader(playlist);
			if(playlistFile == null) return;
			
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Success.
				
				Intent intent = new Intent();
				
				intent.setAction(actionPlaylistSaved);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			
				// Returns early so the error tail below runs only on invalid arguments or a failed
				// write.
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached when the arguments are invalid or the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Uses commit, which writes synchronously on the worker thread, so a getStatus call made right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The status extra comes from the field, so every caller sets the status first; each call site
	 * in this class does. Null filename or playlist id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(actionError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Like the helpers below, this reads the persisted status, so a value written before the
	 * service stopped is still reported until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	

	@Override
    public void onCreate() 
	{
        super.onCreate();        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	

	@Override 
	public void onDestroy() 
	{
		// A save in progress is left to finish; other reads or writes are marked cancelled, and a
		// running or pending expansion is cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if((playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting()))
			{
				playlistFile.state = FileState.CANCELLED;
			}
		}
		
		if(playlistExpander != null)
		{
			if(playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
			
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent == null) return;
		
		final String action = intent.getAction();

		///////////////////////////////////////////////////////////
		// Load a playlist.
		///////////////////////////////////////////////////////////
		
		if(actionLoad.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_ONE_DAY);
			Playlist playlist = null;
			
			if((filename != null) && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, maxAge);
				
				// Goes ahead only if no cancel arrived. A cancel can show up as the instance flag,
				// the loader's state, or the builder's state, including a builder left over from
				// an earlier expand in this instance.
				if((!cancelled) && ((playlistFile == null) || !playlistFile.isCancelled())
						&& ((playlistExpander == null) || !playlistExpander.isCancelled()))
				{
					// A non-null playlist is published; otherwise NOT_LOADED carries whatever
					// status loadPlaylist left (STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING).
					if(playlist != null)
					{
						if(playlist != null)
						{
							Intent loadIntent = new Intent();
							
							loadIntent.setAction(actionPlaylistLoaded);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					}
					else
					{
						Intent loadIntent = new Intent();
						
						loadIntent.setAction(actionPlaylistNotLoaded);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
				else
				{
					// A cancelled load is reported through the error broadcast rather than
					// NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		
		///////////////////////////////////////////////////////////
		// Expand a playlist.
		///////////////////////////////////////////////////////////
		
		else if(actionExpand.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Takes one snapshot of the static field, so a concurrent setCurrentPlaylist cannot
			// swap the playlist mid-expansion.
			Playlist unexpandedPlaylist = currentPlaylist; 
			
			if(unexpandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			
			String unexpandedPlaylistId = unexpandedPlaylist.id; 
			
			Playlist playlist = null;
			// A missing extra yields id 0, which getStringArray cannot resolve, so callers must
			// supply all four ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename does not, and savePlaylist then
			// rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				playlist = null;
				return;
			}
			else if(unexpandedPlaylist != null)
			{
				Resources resources = getResources();
				
				if(resources != null)
				{
					// Stored in the field before building so that onStartCommand or onDestroy can
					// cancel it.
					playlistExpander = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);

					if(playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesResId); 
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						PlaylistBuilder builder = playlistExpander;
						builder.description = unexpandedPlaylist.description;
						// The new playlist keeps the base playlist's id, name and description and
						// takes its tracks from the four arrays.
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that lands during the build wins over a playlist that was built.
			if((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, unexpandedPlaylistId);					
			}
			else if(playlist != null)
			{
				// AudioService is notified and the broadcast sent before the optional save; the
				// save then overwrites EXPANDED with its own status.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
			
				if(playlist != null)
				{
					final Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(actionPlaylistExpanded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
					
				if(saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, unexpandedPlaylistId);
			}
		}
		
		///////////////////////////////////////////////////////////
		// Save a playlist.
		///////////////////////////////////////////////////////////
		
		else if(actionSave.equals(action))
		{
			// Setting SAVING here, before savePlaylist does the same, means onDestroy already
			// leaves this request's write alone.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		
		///////////////////////////////////////////////////////////
		// Cancel the current operation (handled in onStartCommand).
		///////////////////////////////////////////////////////////
		
		else if(actionCancel.equals(action))
		{
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// The default behavior of an IntentService is to queue requests and service them one
		// at a time in a worker thread. We hijack this behavior to allow the user to cancel
		// the current operation even if other operations are already queued.
		
		if((intent != null) && actionCancel.equals(intent.getAction()))
		{
			// Volatile, so the worker thread sees this at its next check of the flag.
			cancelled = true;
			
			if(playlistFile != null)
			{
				// The same loader state that onDestroy sets; loadPlaylist's caller detects it
				// through isCancelled.
				playlistFile.state = FileState.CANCELLED;
			}
				
			if(playlistExpander != null)
			{
				playlistExpander.cancel();	
			}
				
			stopSelf();
		}
		
		// The cancel intent is still passed on to super, so it also gets queued and later reaches
		// the empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
