/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action, and each step records a PlaylistStatus through saveStatus. saveStatus keeps that status
 * in the status field and in private shared preferences, where readStatus and the isLoading,
 * isSaving and isExpanding checks read it. The static currentPlaylist is shared state: a
 * successful load or expansion replaces it, and expand and save both start from it, so a playlist
 * must be loaded or set before either is requested. Cancel intents are handled in onStartCommand
 * on the main thread, which sets the cancelled flag, marks the current loader and builder
 * cancelled and stops the service while work may still be running.
 */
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
 * An {@link IntentService} subclass for handling asynchronous playlist saving, expanding, and loading requests in
 * a background thread.
 */
public class Audio358626_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX                = "com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager.";
    private static final String ACTION_LOAD                  = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND                = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                  = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL                = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX             = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR              = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use their own prefix, distinct from ACTION_PREFIX, so senders and receivers must
     * use these constants rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX                 = "com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";
    /**
     * Name of the private preferences file that holds only the last persisted status, under the
     * STATUS key.
     */
    private static final String PREFERENCES_NAME             = "com.cyvetra.mlringtoneoffilelengkap.Audio358626.PlaylistManager";

    /**
     * The stored value is a PlaylistStatus constant name as written by saveStatus, which
     * readStatus turns back with valueOf.
     */
    private static final String STATUS                      = "STATUS";

    /**
     * Static, so it outlives each service instance; it is written by setCurrentPlaylist and by
     * successful loads and expansions on the worker thread.
     */
    private static Playlist currentPlaylist                 = null;

    /**
     * Constructs a new PlaylistManager.
     */
    public Audio358626_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio358626_PlaylistManager");
    }

    /**
     * Creates and configures an Intent suitable for loading the specified playlist file from a service thread.
     *
     * @param context
     *            the context used to build the intent
     * @param filename
     *            playlist filename
     * @return the configured intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio358626_PlaylistManager.ACTION_LOAD, null, context, Audio358626_PlaylistManager.class);
        intent.putExtra(Audio358626_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, which only rejects files
        // when the limit is positive; an intent without this extra would get the one-day default
        // in onHandleIntent.
        intent.putExtra(Audio358626_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads playlist from the local file system.
     *
     * @param filename
     *            name of playlist file
     * @param maxAgeMillis
     *            the maximum age of the playlist file in milliseconds
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null when the loader is cancelled or has failed, when the file is stale, missing
        // or unreadable, and the recorded status tells these cases apart.
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before open, so the file's age is measured from the start of
                // the request and not from the end of reading.
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled or failed loader leaves the playlist null without a new status, so
                // the status stays at the LOADING set by onHandleIntent.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives an age over the limit and returns null as STALE.
                    final long age = now - this.loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        saveStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.createPlaylist(this);
                    saveStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist on the worker thread, before
                    // onHandleIntent stores it in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to record NOT_FOUND instead of ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the playlist status from the app's private shared preferences.
     *
     * @param activity
     *            the activity
     * @return the status
     */
    static PlaylistStatus readStatus(final ContextWrapper activity) {
        // UNKNOWN is returned when no status was ever saved.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = activity.getSharedPreferences(
                                                  PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            // valueOf needs the stored text to match a constant name exactly, which holds for
            // every value saveStatus writes.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by this service's intent actions and broadcast actions.
     *
     * @return the actionPrefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Stores the current downloaded or expanded playlist for future reference.
     *
     * @param playlist
     *            the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // A playlist set here becomes the base for a later expand request and the source for a
        // save request.
        Audio358626_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the local file system.
     *
     * @param playlist
     *            the playlist
     * @param filename
     *            playlist filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
        // broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // This loader replaces any load loader in the field; while the status is SAVING,
            // onDestroy does not cancel it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps the error status and error broadcast below for the failure
                // paths only.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist status in the app's private shared preferences file.
     *
     * @param status
     *            the new status of playlist operations
     */
    private void saveStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read the
        // status from it.
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus after this call returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an {@link Intent} to notify UI that an error has occurred.
     *
     * @param filename
     *            local filename of current playlist
     * @param playlistId
     *            ID of the playlist that failed to expand, or null if loading or saving failed
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers call saveStatus before this, so the extra carries the status of the step that
        // failed.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        // The filename and playlist ID extras are added only when non-null, so receivers find them
        // absent rather than null.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the current downloaded or expanded playlist.
     *
     * @return the current playlist, or null if none
     */
    static Playlist getCurrentPlaylist() {
        return Audio358626_PlaylistManager.currentPlaylist;
    }

    /**
     * @param activity
     *            the activity
     * @return true, if currently expanding playlist, or false if unable to determine
     */
    static boolean isExpanding(final ContextWrapper activity) {
        // Like isLoading and isSaving, this reflects only the last persisted status, not whether
        // the service is running.
        final PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param activity
     *            the activity
     * @return true, if currently loading or expanding playlist, or false if unable to determine
     */
    static boolean isLoading(final ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        // EXPANDING counts here and in isSaving, so an expansion reports as both loading and
        // saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param activity
     *            the activity
     * @return true, if currently saving or expanding playlist, or false if unable to determine
     */
    static boolean isSaving(final ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast path below has a
        // manager to send through.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // A loader is cancelled only when the status is not SAVING, so a save in progress is left
        // to finish; the builder is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so it is replaced by
                // ERROR_LOADING when the name is missing.
                saveStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals marks the load cancelled, whatever
                    // loadPlaylist returned; the builder checked is the one an earlier expand left
                    // in this instance.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // calling getCurrentPlaylist get the loaded one.
                            Audio358626_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // The base must come from an earlier load, expansion or setCurrentPlaylist; with
                // none the request ends as ERROR_EXPANDING with no filename or ID.
                final Playlist basePlaylist = Audio358626_PlaylistManager.currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four array IDs must be supplied; a missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for an ID that does not
                    // exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag set and a filename that is not empty; a null filename
                    // passes this test and then ends in savePlaylist as ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The cancel flag is checked only before the build starts; a cancel during the
                    // build is seen through the builder below.
                    if (this.cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while addTracks or build is running.
                            this.expander = new Playlist.PlaylistBuilder(
                                basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descResId);
                                final String[] trackTypes = r.getStringArray(typesResId);
                                // The expanded playlist keeps the base playlist's ID, title,
                                // description, category, author, version and folder; only the
                                // tracks come from the resource arrays.
                                this.expander.description = basePlaylist.description;
                                this.expander.category = basePlaylist.category;
                                this.expander.author = basePlaylist.author;
                                this.expander.version = basePlaylist.version;
                                this.expander.folder = basePlaylist.folder;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any playlist it returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later ACTION_SAVE writes the
                            // expanded list.
                            Audio358626_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted here even when savePlaylist then rejects its input and
                // records ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio358626_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles start commands.
     *
     * @param intent
     *            the start intent
     * @param flags
     *            start flags
     * @param startId
     *            OS-assigned service id
     * @return the intent result
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread,
        // which lets a cancel reach work already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The super call below still queues the cancel intent, and onHandleIntent does
                // nothing for ACTION_CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status                   = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader          = null;
    private volatile Playlist.PlaylistBuilder expander       = null;
    /**
     * Once set, nothing shown resets this flag, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled                       = false;
    private LocalBroadcastManager broadcastManager;
}
