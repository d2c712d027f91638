/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Every step writes a PlaylistStatus both to a
 * field and to private SharedPreferences, so the static readStatus and is... helpers can check
 * progress from other components. A load reads a file through PlaylistLoader and becomes the
 * static current playlist. An expand builds a new playlist from that current one plus four
 * string-array resources, and may then save it. A cancel intent is caught in onStartCommand on the
 * main thread, which flags the volatile loader and expander fields while the worker is still using
 * them.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358624_PlaylistManager extends IntentService {
	
	/**
	 * Also used as the SharedPreferences file name in readStatus and setStatus, so renaming it
	 * orphans any stored status.
	 */
	private static final String ACTION_PREFIX = "com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager";
	private static final String ACTION_PREFIX_DIVIDER = ".";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	private static final String EXTRA_PARAM_PREFIX = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra";
	private static final String EXTRA_PARAM_DIVIDER = ".";
	
	private static final String EXTRA_PARAM_FILENAME = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "FILENAME";
	private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "PLAYLIST_ID";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_STATUS = EXTRA_PARAM_PREFIX + EXTRA_PARAM_DIVIDER + "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	
	// Sticky status stored in SharedPreferences
	private volatile PlaylistStatus status;

	// Sticky current/last playlist 
	private static Playlist currentPlaylist;
	
	// Volatile fields, accessed from both the main thread and the worker thread
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	// Keep track of whether the user cancelled any lengthy operation
	private volatile boolean cancelled;

	// Broadcasts various events
	private LocalBroadcastManager broadcaster;

	public Audio358624_PlaylistManager() {
		super("Audio358624_PlaylistManager");
		
		// Only the in-memory copy starts as UNKNOWN; nothing is written to SharedPreferences until
		// the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Gets the Intent used to load a Playlist
	 * 
	 * The max age is 0, so a previously saved Playlist is used regardless of its age.
	 * 
	 */	
    static Intent createLoadIntent(Context context, String filename) {

		// Targets this service explicitly, with a null data URI; onHandleIntent dispatches on the
		// action string alone.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio358624_PlaylistManager.class);
		
        i.putExtra(EXTRA_PARAM_FILENAME, filename);

		i.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		
		return i;
		
    }

	/**
	 * Loads a Playlist from file storage 
	 * 
	 */	
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
    	
		Playlist playlist = null;
		
		// Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread,
		// can mark this same loader cancelled while open runs.
		loader = new Playlist.PlaylistLoader();		

		if (loader != null) {

			try {
				
				// Taken before open, so the time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();			

				loader.open(Audio358624_PlaylistManager.this, playlistFilename);
				
				// If the loader was cancelled or failed without throwing, the result stays null
				// and the status stays LOADING as the caller set it; onHandleIntent then reports a
				// cancellation or sends PLAYLIST_NOT_LOADED.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					long ageInMillisecs = now - loader.timestamp;

					// Example: maxAge 86,400,000 and a timestamp two days old gives an age of
					// 172,800,000, which exceeds maxAge, so the status is STALE and null is
					// returned. A timestamp in the future gives a negative age and is also STALE.
					// With maxAge 0 the test is skipped.
					if (maxAge > 0L && (ageInMillisecs < 0L || ageInMillisecs > maxAge)) {

						setStatus(PlaylistStatus.STALE);

					} else {
					
						playlist = loader.createPlaylist(Audio358624_PlaylistManager.this);
		
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						
					}
					
				}
				
			} catch (FileNotFoundException e) {

				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass; a missing file therefore gets NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}
		
		return playlist;
    	
    }
    
	/**
	 * Reads the status set in SharedPreferences 
	 * 
	 */	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Same file and "STATUS" key as setStatus; the value is a PlaylistStatus constant name.
		SharedPreferences preferences = wrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) { 
		
			// valueOf throws IllegalArgumentException unless the stored string is an existing
			// constant name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
		
	}

	/**
	 * Gets the static current Playlist
	 * 
	 */	
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	/**
	 * Gets the action prefix 
	 * 
	 */	
	public static String getActionPrefix() {
		
		// The result is the common start of every ACTION_ and BROADCAST_ string; for example,
		// ACTION_LOAD is this followed by "action.LOAD".
		return ACTION_PREFIX + ACTION_PREFIX_DIVIDER;
		
	}
	
	/**
	 * Sets the static current Playlist
	 * 
	 */	
	static void setCurrentPlaylist(Playlist playlist) {

		// A static field, so the playlist outlives any one service instance for as long as the
		// process lives; load, expand and save all go through it.
		currentPlaylist = playlist;

	}

	/**
	 * Saves a Playlist to file storage 
	 * 
	 */	
    private void savePlaylist(Playlist playlist, String playlistFilename) {
    
	  	// Save the Playlist
		
    	if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
    		
    		// A null playlist or a null or empty filename is reported without creating a loader.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		
    		broadcastError(playlistFilename);
    		
    		return;
    		
    	}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from a load. While the status is SAVING, onDestroy does not
		// mark this loader cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			
			try {
				
				loader.save(Audio358624_PlaylistManager.this, playlistFilename);

				// Set before the broadcast, so a receiver that calls readStatus already sees
				// SAVED.
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				i.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);

				broadcaster.sendBroadcast(i);

			} catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(playlistFilename);
				
			}

		}

    }
	
	/**
	 * Sets and stores the status 
	 * 
	 */	
    private void setStatus(PlaylistStatus status) {
    
		// The field is what broadcastError puts into its extra. The stored copy is what the static
		// readers see.
		this.status = status;
		
		
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		
		if (preferences != null) { 
		
			SharedPreferences.Editor editor = preferences.edit();
			
	        if (editor != null) {
	        	
	        	editor.putString("STATUS", status.name());
	        	
	        	// commit writes synchronously, so the status is on disk before any broadcast that
	        	// follows it.
	        	editor.commit();
	        	
	        }
			
		}
		
    }

    private void broadcastError(String playlistFilename) {

		broadcastError(playlistFilename, null);
		
	}
	
    private void broadcastError(String playlistFilename, String playlistId) {

		Intent i = new Intent();
		
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Reports the most recent status, so every caller sets the failure status before calling
		// this.
		i.putExtra(EXTRA_PARAM_STATUS, status.name());
		
		if (playlistFilename != null) {
		
			i.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
		
		}
		
		if (playlistId != null) {
		
			i.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		
		}
		
		broadcaster.sendBroadcast(i);
		
	}
		
	/**
	 * Determines if the current status is EXPANDING
	 * 
	 */	
	static boolean isExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.EXPANDING;
		
	}

	/**
	 * Determines if the current status is LOADING or EXPANDING
	 * 
	 */	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}

	/**
	 * Determines if the current status is SAVING or EXPANDING
	 * 
	 */	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}

	/**
	 * Creates the PlaylistManager
	 * 
	 */	
	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
		// uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);

	}
	
	/**
	 * Shuts down, gracefully canceling any loading or expanding 
	 * 
	 */	
	@Override
	public void onDestroy() {

		// Cancel loads and expansions when we get destroyed
		
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			
			// Skipped while the status is SAVING, so a loader being used for a save is not marked
			// cancelled on shutdown.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
			
		}

	    super.onDestroy();
		
	}

	/**
	 * Handles intents for loading, saving, or expanding (on a background thread) 
	 * 
	 */	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			
			return;
			
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {

			// Written before the filename check, so even a rejected request passes through LOADING
			// first.
			setStatus(PlaylistStatus.LOADING);
					
			// Pull the extras out of the intent
			
			String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// With no extra the default of one day applies; intents from createLoadIntent always
			// carry 0.
			long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// Load the Playlist
			
			if (playlistFilename == null || "".equals(playlistFilename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(playlistFilename);
				
				return;
				
			}
			
			// Try to perform the load
			
			Playlist playlist = loadPlaylist(playlistFilename, maxAge);

			// Check for cancelled
			
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				
				// Broadcast the cancellation
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				// The cancelled flag is set by onStartCommand. A cancel also counts if the loader
				// or expander field reports it, and it takes precedence over a loaded playlist.
				broadcastError(playlistFilename);
				
				return;
				
			}

			// Check if we need to broadcast that the playlist was not loaded
			
			if (playlist == null) {
				
				// Reached for STALE, NOT_FOUND or ERROR_LOADING, or when the loader failed and
				// left the status at LOADING; the status extra tells receivers which case it was.
				Intent i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				i.putExtra(EXTRA_PARAM_STATUS, status.name());
				i.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);

				broadcaster.sendBroadcast(i);			
				
				return;
				
			}					

			Intent i = null;

		  	// Broadcast the playlist load
			
			i = new Intent();
			
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before the broadcast, so receivers that call getCurrentPlaylist get the new
			// playlist.
			setCurrentPlaylist(playlist);
			
			i.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
			i.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(i);			
			
			return;
			
			
		} else if (ACTION_EXPAND.equals(action)) {				

			// Expansion always starts from the static current playlist, so a load or
			// setCurrentPlaylist must come first.
			setStatus(PlaylistStatus.EXPANDING);
					
			// Get the Playlist out of the static property
			
			Playlist playlist = getCurrentPlaylist();
			
			if (playlist == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				
				return;
				
			}
			
			String currentPlaylistId = playlist.id;
			String saveAsFilename = null;
			
			// Pull the extras out of the intent
			
			int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
			saveAsFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			
			// Saves only when the flag is true and the filename is not empty. A null filename
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

			// Expand the Playlist
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
					
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, currentPlaylistId);
				
				return;
				
			} else {

				Resources resources = this.getResources();
				
				if (resources != null) {

					// The builder takes the old playlist's id and title, and its five metadata
					// fields are copied below; the tracks given to it come from the four resource
					// arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						
					if (expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						expander.version = playlist.version;						
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.folder = playlist.folder;
						
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	
					}

				}
					
			}
			

			// Check for cancelled
			
			if (expander != null && expander.isCancelled()) {
							
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
				broadcastError(null, currentPlaylistId);
							
				return;
							
			}
			
			if (expandedPlaylist != null) {
					
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService gets the expanded playlist before it replaces the current one and
				// before the broadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
						
				broadcastError(null, currentPlaylistId);
						
				return;

			}		

			Intent i = null;
			
			// Broadcast that the playlist has been expanded, updating the static Playlist property
			
			if (expandedPlaylist != null) {
					
				i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				setCurrentPlaylist(expandedPlaylist);
				
				i.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
				
				broadcaster.sendBroadcast(i);
				
			}

			// Check if we need to save it
			
			if (!save) {
						
				return;
					
			}
			
			// Save the expanded Playlist
			
			savePlaylist(expandedPlaylist, saveAsFilename);

			return;
				

		} else if (ACTION_SAVE.equals(action)) {
			
			// Set here as well as inside savePlaylist, so isSavingOrExpanding is already true
			// before savePlaylist checks its arguments.
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever was last stored by a load, an expand or setCurrentPlaylist.
			Playlist playlist = getCurrentPlaylist();
			String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			
			savePlaylist(playlist, playlistFilename);
			
			return;
				
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
		
	}

	/**
	 * Handle the cancel command, flagging the loader and expander as cancelled
	 * 
	 */	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check if we are being asked to cancel

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// onStartCommand runs on the main thread, so a load or expansion already running on
			// the worker sees this flag without waiting for its turn in the queue.
			cancelled = true;
			
			if (loader != null) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			}

			if (expander != null) {
				
				expander.cancel();

			}
			
			// stopSelf() with no start id stops the service regardless of other start requests,
			// and this leads to onDestroy.
			stopSelf();

		}

		// The superclass queues the intent for the worker, where the ACTION_CANCEL branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);

	}



}
