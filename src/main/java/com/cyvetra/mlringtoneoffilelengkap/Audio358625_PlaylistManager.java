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

/**
 * Manages loading, saving, and expanding of playlists
 */
public class Audio358625_PlaylistManager extends IntentService
{
	//-------------------------------------------------------------------------
	//Constants
	//-------------------------------------------------------------------------
	// Actions
	public static String getActionPrefix() { return "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager."; }
	/**
	 * Intent actions and broadcasts are matched by these exact strings, so changing the prefix
	 * changes every action and broadcast name.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	// Shared preferences
	private static final String PREF_SHARED_PREFS_NAME = "com.cyvetra.mlringtoneoffilelengkap.Audio358625.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Intent extras
	private static final String EXTRA_PRFX = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.";
	/**
	 * Extras use a different prefix from the actions; receivers read them by these exact keys.
	 */
	protected static final String EXTRA_FILENAME = EXTRA_PRFX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PRFX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PRFX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PRFX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PRFX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRFX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRFX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PRFX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRFX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours
	
	private LocalBroadcastManager broadcaster;

	//-------------------------------------------------------------------------
	//Variables
	//-------------------------------------------------------------------------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Status of playlist management actions (load/save/expand). The default state is UNKNOWN.
	private volatile Playlist.PlaylistBuilder expander; // Expands compact playlists.
	/**
	 * Static, so it outlives a single service instance. EXPAND and SAVE take their input from
	 * here, not from the intent.
	 */
	private static Playlist currentPlaylist; // For internal use
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader; // Loads playlists.

	public Audio358625_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio358625_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist. 
	 * @param c A context.
	 * @param filename The name of the playlist file to load.
	 * @return An intent that will initiate the loading of the playlist.
	 */
	static Intent createLoadIntent(Context c, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio358625_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so any saved playlist is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempts to fetch list of media files.
	 * If anything fails, returns null.
	 * Also sets status to the reason for failure.
	 * @param filename Name of file to load playlist from.
	 * @param maxAgeMillisecs Maximum age of playlist in milliseconds.
	 * @return Playlist if managed to get it, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		// Kept in a field so onDestroy and onStartCommand can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try{
				// Taken before loading, so time spent loading does not count toward the playlist's
				// age.
				long startLoadingTimeMillisecs = System.currentTimeMillis(); // For checking maxAgeMillisecs
				loader.open(this, filename);
				//Did loading fail?
				if(!loader.isCancelled() && !loader.hasFailed()){
					// Example: start 100,000 and saved 40,000 give an age of 60,000 ms, which is
					// accepted when max age ≥ 60,000. A negative age (saved time after start) is
					// STALE unless max age ≤ 0.
					long ageMillisecs = startLoadingTimeMillisecs - loader.timestamp;
					// Is the playlist newer than the maximum acceptable age?
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)){
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}else{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}catch(FileNotFoundException fnfEx){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns a status of load/save/expand actions.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PREF_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS)){
			// Status is stored with name(). Renaming an enum constant makes an old stored value
			// throw IllegalArgumentException in valueOf.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if Audio358625_PlaylistManager is currently expanding a compact playlist.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		if (getStatus(cw) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns true if Audio358625_PlaylistManager is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus status = getStatus(cw);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
			result = true;
		}
		return result;
	}

	/**
	 * Returns true if Audio358625_PlaylistManager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw){
		boolean result = false;
		PlaylistStatus status = getStatus(cw);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
			result = true;
		}
		return result;
	}

	/**
	 * Attempts to save the playlist to a file.
	 * Sets the status to PlaylistStatus.SAVED if it was saved OK,
	 * otherwise to PlaylistStatus.ERROR_SAVING and broadcasts an error.
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to write to.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		//Validate arguments
		if (playlist == null  || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError sends the status field, so setStatus must run before it. A null
			// filename is left out of the broadcast.
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			//Try to save
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					//Inform listeners of success
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}catch (IOException ioEx) {
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status of load/expand/save actions and saves it to persistent shared
	 * preferences.
	 * @param status The status.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREF_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null){
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so getStatus already returns the new value when
				// the following broadcast is received.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * @param filename The file name of the problem playlist.
	 * @param playlistId The playlist ID of the problem playlist.
	 */
	private void broadcastError(String filename, String playlistId){
		//Inform listeners of the error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns the currentPlaylist variable in a static way.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * For internal use.
	 * Sets the currentPlaylist variable.
	 * @param currentPlaylist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist){
		Audio358625_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		//Cancel loading, unless saving.
		if(status != PlaylistStatus.SAVING && loader != null){
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		//Cancel expanding
		if(expander != null){
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to 24 hours.
				long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// cancelled is set on the main thread by onStartCommand while this runs on the
					// worker thread.
					if(cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else if (playlist != null) {
						if(playlist != null){
							//Inform listeners of success
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can read the playlist through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent);
						}
					}else{
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						//Inform any listeners that the playlist was not loaded.
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist compactPlaylist = currentPlaylist;
				if(compactPlaylist != null){
					String compactPlaylistId = compactPlaylist.id;
					// Each resource ID must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename = workIntent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterCreating = false;
					// A null filename passes this check. savePlaylist then rejects it and sets
					// ERROR_SAVING.
					if (!"".equals(saveToFilename)) {
						saveAfterCreating = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
						return;
					} else if (compactPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.title);
							if(expander != null){
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy values from compact playlist before expanding
								expander.description = compactPlaylist.description;
								expander.author = compactPlaylist.author;
								expander.version = compactPlaylist.version;
								expander.category = compactPlaylist.category;
								expander.folder = compactPlaylist.folder;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Was there a cancellation during expansion?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if(expandedPlaylist != null){
								//Inform listeners that expansion succeeded.
								Intent intent = new Intent();
								intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the compact playlist before broadcasting, so later SAVE
								// and EXPAND intents work on the expanded one.
								currentPlaylist = expandedPlaylist;
								intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(intent);
							}
							if (saveAfterCreating) {
								// Runs after the EXPANDED broadcast, so status then moves on to
								// SAVING and SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveToFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, compactPlaylistId);
						}
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if(ACTION_SAVE.equals(action)){
				// savePlaylist may overwrite this with ERROR_SAVING when the playlist or filename
				// is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}else if(ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays set for the rest of this instance's life.
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service shuts down its worker queue, so intents still waiting there
				// are not handled.
				stopSelf();
			}
		}
		// The cancel intent is still queued by super. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
