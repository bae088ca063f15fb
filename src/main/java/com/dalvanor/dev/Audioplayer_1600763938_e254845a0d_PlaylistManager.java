package com.dalvanor.dev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This class loads a file describing a play list and creates the appropriate
 * Playlist object. It can also expand and save the current play list.
 */

public class Audioplayer_1600763938_e254845a0d_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read this on the main thread while
	 * onHandleIntent writes it on the worker thread. It always holds the last value passed to
	 * setStatus.
	 */
	private volatile PlaylistStatus		status       = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager				broadcastManager;
	
	/* This member loads or saves the play list. */
	private volatile Playlist.PlaylistLoader      loader;
	private volatile Playlist.PlaylistExpander    expander;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread. Nothing in this
	 * class clears it, so every later load or expand handled by the same service instance reports
	 * cancellation.
	 */
	private volatile boolean                cancelled;
        /**
         * Static, so it is shared by all instances and outlives the service. It is replaced only
         * after a successful load or expand.
         */
        private static Playlist currentPlaylist;
     
	
	public Audioplayer_1600763938_e254845a0d_PlaylistManager() {
		super("Audioplayer_1600763938_e254845a0d_PlaylistManager");
	}
	
	/**
	 * Prefix for the action and broadcast names, e.g. ACTION_LOAD becomes
	 * "com.dalvanor.dev.Audioplayer_1600763938_e254845a0d.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.dalvanor.dev.Audioplayer_1600763938_e254845a0d" + ".PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist( ) {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Determine if we're in the middle of expanding a playlist.
	 */
	static boolean isExpanding( ContextWrapper ctxt ) {
		// Reads the persisted status, so callers get an answer even when the service is not
		// running.
		return readStatus( ctxt )==PlaylistStatus.EXPANDING;
	}

	/*
	 * Determine the last read-able status of the PlaylistManager. This is saved in
	 * the SharedPreferences associated with the application. 
	 */
	static PlaylistStatus readStatus( ContextWrapper ctxt ) {
		// Stays UNKNOWN when no status has been stored. Stored strings come only from
		// status.name() in saveStatus, which is what valueOf needs to succeed.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Get the internal app shared preferences specific to this class.
		SharedPreferences prefs = ctxt.getSharedPreferences("com.dalvanor.dev.Audioplayer_1600763938_e254845a0d.PlaylistManager",Context.MODE_PRIVATE);

		if ( prefs!=null && prefs.contains(COLUMN_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(COLUMN_STATUS,PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Used to broadcast the status of this service within the app.
		broadcastManager = LocalBroadcastManager.getInstance(this);		

	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind queued work. The intent is still passed to super, and
	 * onHandleIntent ignores it when it arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
						
			if ( ACTION_CANCEL.equals(action)) {
				// Set a field that the handlers in this service check.
				cancelled = true;
				
				// If the loader is loading right now, have it terminate too.
				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if ( expander != null )
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
	
	/**
	 * While SAVING, the loader is the one writing the file, so it is allowed to finish.
	 */
	@Override
	public void onDestroy() {
		// Leave the loader alone while a save is in progress.
		if ( status != PlaylistStatus.SAVING ) {
			// If the loader is still active, cancel it now.
			if ( loader != null ) {
				if ( loader.isRunning() 
				  || loader.isPending()
				    ) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if ( expander != null ) {
			if ( expander.isRunning()
			  || expander.isPending() 
			  ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent!=null) {
			String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				
				final String  			filename          = intent.getStringExtra(FILENAME);
				// A maxAge of zero or less accepts a playlist of any age. When the extra is
				// absent, the 24-hour default applies.
				final long              maxAge            = intent.getLongExtra(MAX_AGE_MILLISECS,DEF_MAX_AGE_MILLISECS);
				
				if ( filename == null || EMPTY_STR.equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING).
				// It returns null in every case except FRESH.
				Playlist			    playlist          = loadPlaylist(filename,maxAge);
				
				// If the user canceled the operation, or the loader or the expander was
				// cancelled, then we don't broadcast the playlist (if any). 
				if ( cancelled 
					|| (loader!=null&&loader.isCancelled())
					|| (expander != null && expander.isCancelled()) ) {
					// Even if a playlist was read, it is dropped and the current playlist is left
					// unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if ( playlist != null ) {
					// Tell the Activity that the playlist has been loaded.
					if ( playlist != null ) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						statusIntent.putExtra(FILENAME, filename);
						statusIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
				}
				else {
					// Tell the Activity about our status.
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, which lets receivers tell STALE
					// from NOT_FOUND or ERROR_LOADING.
					statusIntent.putExtra(STATUS,status.name());
					statusIntent.putExtra(FILENAME,filename);
					broadcastManager.sendBroadcast(statusIntent);
				}
			}
			
			else if ( ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				/*
				 * Expanding a playlist combines the details of the current playlist with the
				 * string arrays given by resource IDs.
				 */
				Playlist oldPlaylist = currentPlaylist;
				
				//
				// If the old playlist is null, just bail. This is an error condition.
				//
				if ( oldPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist newPlaylist = null;
				
				String  oldPlaylistID = oldPlaylist.id;
				
				// All four IDs must be supplied. 0 is not a valid resource ID, and getStringArray
				// throws Resources.NotFoundException for it.
				int filesId           = intent.getIntExtra(FILES_RES_ID,0);
				int titlesId          = intent.getIntExtra(TITLES_RES_ID,0);
				int descriptionsId    = intent.getIntExtra(DESCRIPTIONS_RES_ID,0);
				int trackTypesId      = intent.getIntExtra(TRACK_TYPES_RES_ID,0);
				String  filename      = intent.getStringExtra(FILENAME);
				boolean saveAfterward = false;
					
				//
				// If a filename is specified, then the new playlist may be saved to the given filename. Otherwise,
				// it will not automatically be saved.
				//
				if ( !EMPTY_STR.equals(filename)) {
					saveAfterward =  intent.getBooleanExtra(SAVE_AFTER_EXPANDING,false); 
				}

				if ( cancelled ) {
					// The user cancelled the operation.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
				else if ( oldPlaylist != null ) {
					//
					// Build the new playlist from the specified resource IDs.
					//

					Resources res = getResources();
					if ( res!=null ) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id,oldPlaylist.name);
						
						if ( expander != null ) {
							String[] allFiles        = res.getStringArray(filesId);
							String[] allTitles       = res.getStringArray(titlesId);
							String[] allDescriptions = res.getStringArray(descriptionsId);
							String[] allTrackTypes   = res.getStringArray(trackTypesId);
							
							
							// Use the strings inside the playlist to make the new playlist.
							expander.files        = oldPlaylist.files;
							expander.trackTypes   = oldPlaylist.trackTypes;
							expander.descriptions = oldPlaylist.descriptions;
							expander.titles       = oldPlaylist.titles;								
								
							newPlaylist = expander.addTracks(allFiles,allTitles,allDescriptions,allTrackTypes).build();
						}
					}
				}
				
				// If the expander was cancelled, then we don't broadcast the playlist (if any). 
				if ( (expander != null && expander.isCancelled())
					) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				}
				
				if ( newPlaylist != null ) {
					//
					// Tell the audio service about the expanded playlist.
					//
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
				}
				else { 
					// Send an error message. We're done.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				}
				
				if ( newPlaylist != null ) {
					// Tell the Activity that the playlist has been expanded.
					if ( newPlaylist != null ) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the current playlist is replaced before receivers are
						// told.
						setCurrentPlaylist(newPlaylist);
						statusIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
				}
				
				// Should we save this playlist somewhere?
				if ( saveAfterward ) {
					// This runs after the EXPANDED broadcast. Save success or failure is reported
					// separately, by PLAYLIST_SAVED or ERROR.
					savePlaylist(newPlaylist, filename);
				}
			}
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if ( ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * A new loader is made for each load and kept in the field so that a cancel or onDestroy can
	 * reach it.
	 */
	private Playlist loadPlaylist(String filename,long maxAge) {
		Playlist playlist = null;
		loader= new Playlist.PlaylistLoader();
		
		if ( loader != null ) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this,filename);
				
				// Don't continue if cancel has been called
				if ( !loader.isCancelled()&& !loader.hasFailed()) {
					
					long age = currentTime - loader.lastModified;
					
					// Example: a file modified 30 minutes before currentTime has an age of
					// 1,800,000 ms, well under the 86,400,000 ms default, so it is FRESH. A
					// negative age (a timestamp after currentTime) counts as STALE unless maxAge
					// is zero or less.
					if ( maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						 playlist = loader.getPlaylist(this);
						 
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist); 
					}					
					else { // Data is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if ( loader.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch( FileNotFoundException exc ) {
				     setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException exc ) {
				exc.printStackTrace();
				
				 setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. The loader field
	 * is replaced, so onDestroy sees this saving loader and, with status SAVING, leaves it alone.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		
		if ( playlist!=null && filename != null && !EMPTY_STR.equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			
			loader= new Playlist.PlaylistLoader(playlist);
			
			if ( loader == null )
				return;
			
			try {
				loader.save(this,filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			    return; // We're done!
				
			} catch( IOException exc ) {
				exc.printStackTrace(); // Fall through to the error handler
			} 
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * Every change is persisted, so readStatus from any component sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(COLUMN_STATUS,status);
	}
	
	private void saveStatus( String key, PlaylistStatus status ) {
		// Get the internal app shared preferences specific to this class.
		SharedPreferences prefs = getSharedPreferences("com.dalvanor.dev.Audioplayer_1600763938_e254845a0d.PlaylistManager",Context.MODE_PRIVATE);
	
		SharedPreferences.Editor editor;
		if ( prefs!=null && (editor=prefs.edit()) != null ) {
			editor.putString(key, status.name());
			// commit writes synchronously, so the new status is on disk before the following
			// broadcast goes out.
			editor.commit();
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(statusIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before this.
		statusIntent.putExtra(STATUS,status.name());
		if ( filename!=null )
			statusIntent.putExtra(FILENAME, filename);
		if ( playlistId!=null )
			statusIntent.putExtra(PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(statusIntent);
	}

	/*
	 * Determine if we're loading, saving or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		// EXPANDING counts here as well as in isSaving.
		return status==PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status==PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	
	// The name of the preference column for the last known status of the manager. Stored in the
	// SharedPreferences as a string.
	private static final String COLUMN_STATUS = "STATUS";
	
	// The status of the manager, sent with broadcasts.
	public static final String STATUS = "com.dalvanor.dev.PlaylistManager.extra.STATUS";
	
	// The maximum age of a playlist to use, specified in milliseconds. Default is 24 hours.
	public static final String MAX_AGE_MILLISECS = "com.dalvanor.dev.PlaylistManager.extra" + ".MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000. This fits in an int before being widened to long.
	 */
	public static final long DEF_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	// The name of the file to load/save
	public static final String FILENAME = "com.dalvanor.dev.PlaylistManager.extra.FILENAME";
	
	protected static final String EMPTY_STR = "";
	
	// When expanding, these resource IDs tell where to read the new current playlist from.
	public static final String FILES_RES_ID        = "com.dalvanor.dev.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID       = "com.dalvanor.dev.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.dalvanor.dev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID  = "com.dalvanor.dev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// When expanding a play-list from the current playlist, should the newly expanded play-list be saved?
	public static final String SAVE_AFTER_EXPANDING  = "com.dalvanor.dev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PLAYLIST_ID = "com.dalvanor.dev.PlaylistManager.extra.PLAYLIST_ID";
	
	// Possible action commands to pass to this service command.
	public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED    = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR    = getActionPrefix() + "broadcast.ERROR";
	
	// Helper method to build the intent to kick off a load operation. 
	static Intent createLoadIntent(Context ctxt,String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,ctxt,Audioplayer_1600763938_e254845a0d_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// loadPlaylist treats 0 as "no age limit".
		intent.putExtra(MAX_AGE_MILLISECS,0L);  // Accept a playlist of any age
		
		return intent;
	}
}
