/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist with an age
 * check, expanding the cached playlist with tracks from string-array resources, and saving the
 * cached playlist to a file. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so the static helpers can report progress without a service reference. A
 * successful load or expansion replaces the static cached playlist before its broadcast goes out
 * through LocalBroadcastManager, and failures send an error broadcast carrying the status name.
 * Cancel requests arrive through onStartCommand on the main thread, which flags the work and
 * cancels the active loader and expander while the worker is busy.
 */
package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivex.fartsoundsprank.Playlist.PlaylistBuilder;
import com.lorvivex.fartsoundsprank.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545598_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names start with this prefix, while extra keys use the different
	 * EXTRA_PREFIX below.
	 */
	public static String getPrefix() { return "com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager."; }
	
	private static final String PREFS_NAME = "com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.lorvivex.fartsoundsprank.PlaylistManager.";
	
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * These broadcasts go through the app's LocalBroadcastManager, so receivers must register
	 * there to see them.
	 */
	static final String INTENT_ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String INTENT_ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String INTENT_ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String INTENT_ACTION_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * NOT_FOUND is null, so comparing against it is a plain null check.
	 */
	private static final Playlist NOT_FOUND = (Playlist)null;
	
	private LocalBroadcastManager broadcastManager;

    /**
     * volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    
    // Also persisted using SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile boolean cancelled;
    
    // Internal playlist cache
	private static Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the status last committed by setStatus, returning UNKNOWN when nothing was stored; the
	 * helpers below use it so callers need no service instance.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = ctxWrapper.getSharedPreferences(
									PREFS_NAME,
									Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		return (loadStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus state = loadStatus(ctxWrapper);
		return (state == PlaylistStatus.LOADING ||
				state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus state = loadStatus(ctxWrapper);
		return (state == PlaylistStatus.SAVING ||
				state == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns NOT_FOUND when the file is missing, reading fails, the loader was cancelled or
	 * failed, or the data is too old; only a fresh result is converted and handed to AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge_ms) {
		Playlist playlist = NOT_FOUND;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age_ms = (now - loader.timestamp);
					
					// A maxAge_ms of 0 or less turns the check off; a negative age, from a
					// timestamp later than now, counts as stale. Example: a limit of 86400000 and
					// a timestamp 25 hours old give age 90000000, so the status becomes STALE.
					if (maxAge_ms > 0
							&& (age_ms < 0 || age_ms > maxAge_ms)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException ex) {
				playlist = NOT_FOUND;
				
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex) {
				playlist = NOT_FOUND;
				
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A max age of 0 disables the staleness check; the 24-hour default in onHandleIntent applies
	 * only when this extra is absent.
	 */
	static Intent createLoadIntent(final Context context,
											final String filename) {
		Intent intent = new Intent(ACTION_LOAD, (Uri)null, context,
												Audio545598_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * commit writes synchronously, so the static status helpers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sp = getSharedPreferences(
									PREFS_NAME,
									Context.MODE_PRIVATE);
		
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			
			} // end if
		
		} // end if
	}
	
	/**
	 * The status name lets receivers tell which step failed; filename and playlist id are attached
	 * only when known.
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction(INTENT_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	public Audio545598_PlaylistManager() {
		super("Audio545598_PlaylistManager");
	} // end constructor
	
	@Override
	public void onCreate() {
		// Every handler path needs the broadcast manager set below, and onCreate runs before any
		// intent is handled.
		super.onCreate();

		// Broadcast manager for local intent broadcasts within this app
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	} // end onCreate method
	
	@Override
	public void onDestroy() {
        // A loader that is reading or writing is marked cancelled unless the status is SAVING, so
        // a save in progress is not flagged.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
        	loader.state = PlaylistLoader.FileState.CANCELLED;

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        } // end if
		
		super.onDestroy();
	} // end onDestroy method
	
	@Override
	protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	
        	if (ACTION_LOAD.equals(action)) {
            	// LOADING is committed first so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
        		
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			final long maxAge_ms = intent.getLongExtra(
    													EXTRA_MAX_AGE_MILLISECS,
    													24L * 3600L * 1000L);
	            
	            if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge_ms);

		            // Cancelled while loading?
					if (cancelled || (loader != null && loader.isCancelled())
												||
						(expander != null && expander.isCancelled())) {
		        		// Any of the three cancel signals wins even when a playlist was read, so
		        		// the cache is not replaced.
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		
			            broadcastError(filename, null);
		        	}
					else if (playlist != NOT_FOUND) {
						if (playlist != null) {
				            final Intent loadIntent = new Intent();

				            loadIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
				            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				        	// The cache is updated before the broadcast so receivers calling
				        	// getLoadedPlaylist get this playlist.
				        	loadedPlaylist = playlist;

				        	loadIntent.putExtra(EXTRA_FILENAME, filename);
				        	loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	
				        	broadcastManager.sendBroadcast(loadIntent);
						}
					} // end else if
					else {
						// The status extra says why nothing loaded, for example STALE, NOT_FOUND
						// or ERROR_LOADING, or LOADING when the loader reported failure.
						final Intent loadIntent = new Intent();
						
						loadIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
				    	loadIntent.putExtra(EXTRA_FILENAME, filename);
				    	
				    	broadcastManager.sendBroadcast(loadIntent);
					}
	            } // end if
	            else {
	            	// A missing or empty filename is treated as a load error.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	
	            	broadcastError(filename, null);
	            } // end else
        	} // end if
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		
				// Expansion starts from the cached playlist, so a load must have succeeded
				// earlier; otherwise the final else reports ERROR_EXPANDING.
				final Playlist basePlaylist = loadedPlaylist;
				
				if (basePlaylist != null) {
		            final String baseId = basePlaylist.id;
					
		            final int filesResId =
	            		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            
					final int titlesResId =
								intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId =
								intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
													0);
					
		            final int trackTypesResId =
	            		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		            final String filename =
	            		intent.getStringExtra(EXTRA_FILENAME);
		            
		            // An empty filename disables saving, while a null filename still reaches
		            // savePlaylist, which then reports ERROR_SAVING.
		            final boolean savedAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		            Playlist expandedPlaylist = null;
		            
			        // Cancelled?
			        if (cancelled) {
		        		// The flag is checked once before building; a cancel during the build is
		        		// seen through expander.isCancelled below.
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		
		        		expandedPlaylist = null;
		        		
			            broadcastError(null, basePlaylist.id);
			            return;
			        } // end if
			        else if (basePlaylist != null) {
						// Expand base playlist with track data from resources
						
						final Resources res = getResources();
						
						if (res != null) {
				        	expander =
			        			new PlaylistBuilder(basePlaylist.id,
			        								basePlaylist.name);
				            
				            if (expander != null) {
				            	// The four array ids come from the intent extras and are passed to
				            	// addTracks in the order files, titles, descriptions, types.
				            	final String[] titles =
								res.getStringArray(titlesResId);

				            	final String[] descriptions =
									res.getStringArray(descriptionsResId);
				            	
				            	final String[] types =
						res.getStringArray(trackTypesResId);
				            	
								final String[] files =
						res.getStringArray(filesResId);
				            	
				            	expander.name = basePlaylist.name;
				            	expander.source = basePlaylist.source;
				            	expander.description = basePlaylist.description;
				            	expander.version = basePlaylist.version;
				    			
								expandedPlaylist = expander.addTracks(files,
																titles,
																descriptions,
																types)
															.build();
				            } // end if
						
						} // end if
			        } // end else if
			        
		    		// A cancel during the build reports CANCELLED_EXPANDING even if a playlist was
		    		// produced.
		    		if (expander == null || !expander.isCancelled()) {
				        if (expandedPlaylist != null) {
					        setStatus(PlaylistStatus.EXPANDED);
					        
					        // Order: status, AudioService notification, cache replacement, then
					        // the broadcast.
					        AudioService
					            .onPlaylistExpanded(expandedPlaylist);
			            	
		            		if (expandedPlaylist != null) {
			        			final Intent expandIntent = new Intent();
			        			
			        			expandIntent.setAction(
			        							INTENT_ACTION_PLAYLIST_EXPANDED);
			        			
			        			expandIntent.addCategory(
		                    					Intent.CATEGORY_DEFAULT);

	    			        	loadedPlaylist = expandedPlaylist;

			    	        	expandIntent.putExtra(EXTRA_PLAYLIST_ID,
			    	        						expandedPlaylist.id);

			    	        	broadcastManager.sendBroadcast(expandIntent);
			    				
		            		} // end if

				    		// Saving runs on the same worker thread, so the status moves from
				    		// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				    		if (savedAfterExpanding) {
				    			savePlaylist(expandedPlaylist, filename);
				    		} // end if
				        } // end if
				        else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
				            broadcastError(null, baseId);
				        } // end else 
		    		} // end if
		    		else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			            broadcastError(null, baseId);
					} // end else
				} // end if
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				} // end else
        	} // end else if
        	else if (ACTION_SAVE.equals(action)) {
        		// SAVE writes whatever playlist is cached; with none cached, savePlaylist reports
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		
	            final String filename =
            		intent.getStringExtra(EXTRA_FILENAME);
	            
	            savePlaylist(loadedPlaylist, filename);
        	} // end else if
        	else if (ACTION_CANCEL.equals(action)) {
        		// Cancelling is handled in onStartCommand
        	} // end else if
		
        } // end if

	} // end onHandleIntent method
	
	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
										 final String filename) {

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means onDestroy sees this saving loader and leaves it
			// unflagged while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();

					intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

		            return;
				}
				catch (final IOException ex) {
					ex.printStackTrace();
				}
			} // end if
		} // end if

		setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null);
	} // end savePlaylist method
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; super still queues the CANCEL intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(final Intent intent,
							final int flags,
							final int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;

    			if (loader != null)
    				loader.state = PlaylistLoader.FileState.CANCELLED;

    			if (expander != null)
    				expander.cancel();
    			
    			// Stopping the service leads to onDestroy, which again cancels any loader or
    			// expander still active.
    			stopSelf();
    		} // end if
		} // end if

		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand method

}
