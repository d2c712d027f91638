package com.cyvetra.mlringtoneoffilelengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the worker thread of this service. Maintains a
 * {@link Playlist} through the {@link #currentPlaylist} static object and passes loaded and expanded
 * playlists to {@link AudioService}. Loading and saving use {@link Playlist.PlaylistLoader},
 * expanding uses {@link Playlist.PlaylistBuilder}.
 * <p>
 * Results are reported through {@link LocalBroadcastManager}.
 * <p>
 * The status of the last operation is kept in the preferences and can be read through the static
 * methods of this class, as can the current playlist.
 */
public class Audio358622_PlaylistManager extends IntentService 
{
    /**
     * Changing this prefix changes every action string, and getActionPrefix() hands it to other
     * components that may match on it.
     */
    private static final String ACTION_PREFIX =
            "com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.";

    /**
     * Intent action to load a file and use it as the current playlist.
     * @see #createLoadIntent(Context, String)
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Intent action to request that the current playlist be expanded and where to retrieve resources. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /** Intent action to request that the current playlist be saved as the given filename. */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Intent action to request cancellation of all processing. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a prefix without the "Audio358622." segment that actions and broadcasts have,
     * so senders and readers must use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX =
            "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.";

    /** Intent boolean data to indicate whether to save the current playlist after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Intent extra data as resource id of a string array. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Intent extra data as resource id of a string array. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Intent extra data as resource id of a string array. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Intent extra data as resource id of a string array. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** Intent extra data of filename. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /** Intent extra data as maximum number of milliseconds old loaded file can be. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Broadcasts carry the playlist id under this key.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Broadcasts carry the PlaylistStatus name under this key, so receivers can tell why a load or
     * save did not succeed.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Every broadcast below goes only through LocalBroadcastManager and carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX =
            "com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * This preferences file holds one value, the last PlaylistStatus name. readStatus parses it
     * with valueOf, so only enum names may be stored.
     */
    private static final String PREFS_NAME =
            "com.cyvetra.mlringtoneoffilelengkap.Audio358622.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set in onCreate and must exist before any broadcast is sent.
     */
    private LocalBroadcastManager broadcastManager;

    /** Maintains the current playlist. */
    private static Playlist currentPlaylist;


    /** Creates an instance of the service with a name for use in debugging. */
    public Audio358622_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio358622_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} to load a playlist file.
     * @param context the context to use
     * @param filename the name of the local file to load
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = null;

        intent = new Intent(ACTION_LOAD, null, context, Audio358622_PlaylistManager.class);
        if (intent != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
            // A maximum age of 0 makes loadPlaylist accept a file of any age. Without this extra,
            // onHandleIntent falls back to one day.
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        }

        return intent;
    }

    /**
     * Decide whether to load the file. If it is too old it is not loaded. Update the persistent
     * status after attempting the load.
     * @param filename the filename
     * @param maxAgeMillisecs the maximum age in milliseconds; zero or less to allow any age file
     * to be loaded
     * @return null if the load failed, was cancelled or the file is too old, otherwise the new playlist
     * @see #readStatus(ContextWrapper)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before open, so the age does not include the time spent
                // opening. For example, with a file timestamp 5,000 ms before now and a maximum of
                // 86,400,000 ms, the file loads.
                long now = System.currentTimeMillis();

                fileLoader.open(this, filename);

                // ensure that the load was neither cancelled nor failed
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;

                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the maximum is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = fileLoader.createPlaylist(this);
                        // FRESH is persisted before AudioService is told, so a status read from
                        // that callback already shows FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This must be caught before IOException because FileNotFoundException is a
                // subclass of it. Otherwise NOT_FOUND would be reported as ERROR_LOADING.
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
     * Retrieve the status of the loading from the preferences file.
     * @param base the wrapper to use
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper base) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = null;

        preferences = base.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    //
    // Code to run accessor and modifier methods
    //

    /**
     * Returns the prefix used by the class's action constants.
     * @return the prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Sets the current playlist to the specified playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Returns the current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Tells whether the persistent status shows that expanding is in progress. */
    static boolean isExpanding(ContextWrapper base) {
        // Each call reads preferences, so the result reflects the last setStatus from any
        // instance.
        return readStatus(base) == PlaylistStatus.EXPANDING;
    }

    /** Tells whether the persistent status shows that loading or expanding is in progress. */
    static boolean isLoadingOrExpanding(ContextWrapper base) {
        PlaylistStatus status = readStatus(base);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Tells whether the persistent status shows that saving or expanding is in progress. */
    static boolean isSavingOrExpanding(ContextWrapper base) {
        PlaylistStatus status = readStatus(base);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    if (intent != null) {
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                    // The early return keeps a successful save from falling through to the error
                    // path below. An IOException falls through to it.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Stores the specified status into it's persistent home in preferences. */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = null;

        // This in-memory copy is what broadcastError and onDestroy read.
        this.status = status;

        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries this.status, so callers must call setStatus before broadcastError.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, this.status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);
        }
    }


    //
    // IntentService overrides
    //

    /** Maintain a broadcaster. */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cancels any loading and expanding that is still in progress. */
    @Override
    public void onDestroy() {
        // cancel only if not saving
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending() || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Performs the required intent action.
     * @param intent is the specification of the action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked first because a cancelled load also returns null,
                    // and would otherwise be broadcast as not loaded.
                    if (cancelled || 
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null){
                        Intent broadcast = new Intent();
                        if (broadcast != null) {
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers whether the file was STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when open stopped without an
                            // exception.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            if (broadcast != null) {
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy keeps the whole expansion on one playlist even if the static field
                // changes meanwhile.
                Playlist current = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = null;
                
                if (current != null) {
                    playlistId = current.id;
                    // All four ids must name existing string arrays, because getStringArray throws
                    // Resources.NotFoundException for 0 or an unknown id.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename other than empty. A missing
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // These fields are carried over so the expanded playlist keeps the
                                // loaded playlist's metadata.
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.author = current.author;
                                expander.version = current.version;
                                expander.folder = current.folder;

                                // The four arrays are passed in the same order and are read as
                                // parallel lists.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                if (broadcast != null) {
                                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist becomes current before receivers are
                                    // told.
                                    currentPlaylist = playlist;
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            }

                            if (!saveAfterExpanding) {
                                // Without a save, the persisted status stays EXPANDED.
                                return;
                            }

                            savePlaylist(playlist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Nothing has been loaded, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted even when savePlaylist then rejects its arguments.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
                return;
            }

            return;
        }
    }

    /**
     * Handles loading and expanding cancellation. Calls the super class method.
     * @param intent the intent containing the loading and expanding cancellation
     * @param flags to use with the call to the super class method
     * @param startId to use with the call to the super class method
     * @return results of the call to the super class method
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread and is not queued behind other work, so it can stop
                // a running load or expansion. The flag stays set for this instance, so a LOAD or
                // EXPAND handled later by it is reported as cancelled.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
                // Super is still called so the start id is tracked. onHandleIntent then ignores
                // the CANCEL intent.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
