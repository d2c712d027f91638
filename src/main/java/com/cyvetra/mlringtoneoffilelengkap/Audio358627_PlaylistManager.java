/*
 * Loads a playlist file, expands the current playlist with tracks from string-array resources, and
 * saves a playlist to a file, reporting each outcome as a local broadcast. Load, expand and save
 * requests arrive as intents and run one at a time in onHandleIntent on the IntentService worker
 * thread. Cancel requests are caught earlier in onStartCommand on the main thread, which sets the
 * cancelled flag and the loader or expander cancel state, so those shared fields are volatile.
 * Status is kept both in a field and in shared preferences so other components can query it
 * through the static helpers. The static loadedPlaylist carries a successful load into later
 * expand and save requests.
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

public class Audio358627_PlaylistManager extends IntentService {

    /**
     * Command actions this service accepts; CANCEL is acted on in onStartCommand, while the other
     * three are processed in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.action.CANCEL";

    /**
     * Extra keys; FILENAME and PLAYLIST_ID appear in both incoming commands and outgoing
     * broadcasts, STATUS only in broadcasts, the rest only in commands.
     */
    private static final String EXTRA_FILENAME = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a LOAD intent has no max-age extra;
     * createLoadIntent always sets 0, which disables the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Every command and broadcast action string above begins with this prefix, so a receiver can
     * match on it.
     */
    private static final String ACTION_PREFIX = "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = "com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager.broadcast.";
    private static final String ACTION_MESSAGE_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String ACTION_MESSAGE_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String ACTION_MESSAGE_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String ACTION_MESSAGE_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String ACTION_MESSAGE_ERROR = ACTION_BROADCAST_PREFIX+"ERROR";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent or the broadcast
     * helpers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the value stored by updateStatus; broadcasts send this field's name, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL command; checked after a load and before an expand begins.
     */
    private volatile boolean cancelled;

    /**
     * Static so the result outlives each service instance and is reachable from the static
     * accessors and the next request.
     */
    private static Playlist loadedPlaylist;

    public Audio358627_PlaylistManager() {
        super("Audio358627_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status persisted by updateStatus, returning UNKNOWN when nothing was stored;
     * valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager", 0);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * readStatus callers see the new value before the next step runs.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.cyvetra.mlringtoneoffilelengkap.Audio358627.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * creates an intent that starts this Service with the action ACTION_LOAD for loading
     * a playlist from file; the max age is 0, so the age of the file is not checked
     *
     * @param context  the Context creating this command
     * @param filename the filename of the playlist File
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358627_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * loads a saved playlist from a file and records the resulting status
     *
     * @param filename
     * @param maxPlaylistAgeMilliSecs
     * @return loaded playlist, or null if it is missing, unreadable, too old or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
        Playlist playlist = null;
        // A fresh loader per call, stored in the field so a CANCEL arriving mid-load can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The reference time is taken before opening, so time spent reading the file does
                // not count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // skip loading if the loader was cancelled or failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // check if the playlist is already too old
                    if (maxPlaylistAgeMilliSecs <= 0 || age >= 0 && age <= maxPlaylistAgeMilliSecs) {
                        playlist = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is informed here, before onHandleIntent stores the playlist
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iex) {
                iex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * returns the playlist that was last loaded or expanded by this PlaylistManager
     *
     * @return the playlist, or null if none was loaded yet
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Sends the current status field, so callers must call updateStatus before this to report the
     * right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(ACTION_MESSAGE_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        // A null playlist or a null or empty filename skips saving and falls through to the
        // ERROR_SAVING report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            error = false;
            updateStatus(PlaylistStatus.SAVING);
            // Replaces any loader from a load; while the status is SAVING, onDestroy leaves this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent message = new Intent();
                message.setAction(ACTION_MESSAGE_PLAYLIST_SAVED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(message);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        // Reached both for invalid input and for an IOException thrown by save.
        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancels a running load unless the playlist is being saved, and a running expansion
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion is cancelled whenever it is still pending or running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * handles the load, expand and save actions and broadcasts the results
     *
     * @param intent the intent that was sent to this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default; an explicit 0 turns the age
                // check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel can arrive through the cancelled flag, the loader state, or a cancelled
                // expander, and any of them turns the result into CANCELLED_LOADING even if a
                // playlist was read.
                if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent message = new Intent();
                        message.setAction(ACTION_MESSAGE_PLAYLIST_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getLoadedPlaylist
                        // already get the new playlist.
                        loadedPlaylist = playlist;
                        message.putExtra(EXTRA_FILENAME, filename);
                        message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(message);
                    }
                } else {
                    // The status extra tells why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING,
                    // or still LOADING when the loader failed without an exception.
                    Intent message = new Intent();
                    message.setAction(ACTION_MESSAGE_PLAYLIST_NOT_LOADED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_STATUS, status.name());
                    message.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(message);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static playlist, so it needs an earlier
                // successful load or setLoadedPlaylist; otherwise it reports ERROR_EXPANDING with
                // no ids.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String expandableId = basePlaylist.id;
                    // Each id must name a string-array resource; the four arrays are handed to
                    // addTracks together.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty; a
                    // null filename passes this test but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] fileArray;
                            String[] titleArray;
                            String[] descriptionArray;
                            String[] trackTypeArray;
                            // The builder takes the base id and title, and the lines below copy
                            // the remaining metadata, so the expanded playlist keeps the base
                            // identity.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                fileArray = res.getStringArray(filesId);
                                titleArray = res.getStringArray(titlesId);
                                descriptionArray = res.getStringArray(descriptionsId);
                                trackTypeArray = res.getStringArray(trackTypesId);
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expander.description = basePlaylist.description;
                                expander.version = basePlaylist.version;
                                expander.folder = basePlaylist.folder;
                                expandedPlaylist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // A cancel during building takes priority over a built result and is reported
                    // with the base playlist id.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandableId);
                    }
                    else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                                Intent message = new Intent();
                                message.setAction(ACTION_MESSAGE_PLAYLIST_EXPANDED);
                                message.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the base one, so later expand or
                                // save requests work on it.
                                loadedPlaylist = expandedPlaylist;
                                message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(message);
                        }
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandableId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, then reports SAVED or ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // is handled in onStartCommand();
            }
        }
    }

    /**
     * handles ACTION_CANCEL immediately: marks this Service as cancelled, cancels a running
     * load or expansion and stops the Service
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a CANCEL takes effect while an
        // earlier request is still in onHandleIntent; the intent is still passed to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
