/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome through local broadcasts and a status name kept in shared preferences. Expand and save
 * work on the static currentPlaylist, which is set by a successful load or expand, so a load must
 * succeed before either has anything to work on. ACTION_CANCEL is caught in onStartCommand on the
 * main thread, where it flags the service and cancels the active loader or builder; the handler
 * checks those flags between its steps. Other components read progress through the static status
 * helpers, which use the preferences rather than the instance field.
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

public class Audio358623_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.cyvetra.mlringtoneoffilelengkap.Audio358623.PlaylistManager.";

    private static final String PREFIX =
            "com.cyvetra.mlringtoneoffilelengkap.";

    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Each result broadcast carries only a filename, a playlist id or a status name, never the
     * playlist itself, so receivers read its content through getCurrentPlaylist.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME =
            PREFIX + "PlaylistManager.extra.FILENAME";
    /**
     * Age limit for accepting a stored playlist. When the extra is absent, ACTION_LOAD uses
     * ONE_DAY_MILLISECS, and a value of zero or less turns the check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * 86,400,000 ms fits in an int, and it is widened to long where it serves as the default.
     */
    static final int ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Preferences file that holds the last status under PREF_STATUS, so the static helpers can
     * read it from any context without a service instance.
     */
    static final String PREF =
            "com.cyvetra.mlringtoneoffilelengkap.Audio358623.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set by ACTION_CANCEL on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The latest loader, used for both loading and saving, and the latest builder are kept in
     * fields so that onStartCommand and onDestroy can cancel work running on the worker thread.
     */
    private volatile  Playlist.PlaylistLoader loader;
    private volatile  Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives a single service instance and is shared through getCurrentPlaylist
     * and setCurrentPlaylist; each successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * The current status of this service; it is also persisted in the shared preferences.
     */
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which Android calls before any intent is delivered, so every broadcast
     * sent from onHandleIntent can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService handles intents one at a time on its worker thread, so load, expand and save
     * never overlap; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so status queries see it while the file is read. A
                // loader that fails without throwing leaves LOADING in place, and the NOT_LOADED
                // broadcast then carries that status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);
                // A missing or empty filename ends the request with ERROR_LOADING before any file
                // is touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilli);
                // a cancel request may have arrived while loading; report the cancellation
                // instead of the result
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist already sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS carries the reason loadPlaylist left behind, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expands the playlist that is currently loaded
                final Playlist playlist = currentPlaylist;
                Playlist playlistExpanded = null;
                // Stays null when nothing is loaded, so the error broadcast then has no playlist
                // id.
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // Each of the four ids names a string array resource; all four arrays go to
                    // addTracks together, and a missing extra defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, but
                    // savePlaylist then rejects it with ERROR_SAVING after the expanded playlist
                    // has already been published.
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // a cancel request may have arrived before expanding started
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // add the tracks listed in the given app resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before tracks are added, so a
                            // concurrent cancel can reach it. The id, title and other metadata are
                            // copied from the loaded playlist.
                            this.expander = new Playlist.PlaylistBuilder
                                    (playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                builder.author = playlist.author;
                                builder.version = playlist.version;
                                builder.description = playlist.description;
                                builder.category = playlist.category;
                                builder.folder = playlist.folder;
                                playlistExpanded = builder.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build because cancel() may arrive while addTracks runs; a
                    // cancelled build is reported as cancelled even if build() returned a
                    // playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlistExpanded != null) {
                        // Order on success: EXPANDED is stored, the audio service is told,
                        // currentPlaylist is replaced and broadcast, and only then the save runs,
                        // so SAVING and SAVED come after EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, so a save
                // queued behind an expand writes the expanded playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the open neither failed nor was cancelled and the file's age is
     * within the limit; otherwise it returns null and leaves the reason in status. For example,
     * with maxAgeMilli 86,400,000 and a timestamp 172,800,000 ms old, the age exceeds the limit,
     * giving STALE. A future timestamp gives a negative age, also STALE, and maxAgeMilli 0 accepts
     * any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open returns null without changing status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // determine useable age range
                    long lastModified = loader.timestamp;
                    long ageMilli = now - lastModified;
                    if (! (maxAgeMilli > 0
                            && (ageMilli < 0 || ageMilli > maxAgeMilli)) ) {
                        // The audio service is told here, before the caller checks for
                        // cancellation, so it learns of the playlist even when the load is then
                        // reported as cancelled.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader, which replaces the loader field, writes it, and broadcasts
     * SAVED on success.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value; every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name into the broadcast, so callers set the status first. The
     * filename and playlist id are added only when non-null, so receivers must handle either one
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise it returns the last stored status,
     * which stays until it is overwritten, even across service instances.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                PREF, MODE_PRIVATE);
        if ( (pref != null) && pref.contains(PREF_STATUS) ) {
            status = PlaylistStatus.valueOf(pref.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks reflect the last stored status, so they report work in progress only until the
     * handler reaches a final status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. The long cast matters:
     * getLongExtra does not read an int extra and would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio358623_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can stop work in progress
     * instead of waiting behind it. The cancel intent still goes to super, is queued, and is later
     * ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, and the builder
                    // through cancel(); the isCancelled checks in onHandleIntent see both.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a write in progress is not cancelled when the
        // service stops; the builder is cancelled in any state.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService needs a name for its worker thread, and the no-argument constructor lets the
     * system create the service.
     */
    public Audio358623_PlaylistManager() {
        super("Audio358623_PlaylistManager");
    }
}
