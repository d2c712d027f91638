/*
 * Drives one MediaPlayer through a small state machine. startTrack releases any old player,
 * announces the new track and prepares it asynchronously. onPrepared starts playback, and
 * completion or an error either advances through the Playlist or stops. Every state change goes
 * through setPlaybackState, which mirrors it into the playlist, broadcasts it and moves the
 * service into or out of the foreground. A request for a playlist the service does not hold is
 * deferred: play sends the caller's load intent, and setPlaylist starts the pending track when the
 * matching playlist arrives.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. It is started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions and bound by the screens, which hand it their playlist. Changes are
 * sent as local broadcasts with CATEGORY_DEFAULT; while a track plays the service is in the
 * foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into Playlist.playbackState and sent by name in STATE_CHANGED, so renaming a
     * constant changes what receivers see.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "com.cyvetra.mlringtoneoffilelengkap.audio.action.START";
    public static final String ACTION_PLAY = "com.cyvetra.mlringtoneoffilelengkap.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.cyvetra.mlringtoneoffilelengkap.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.cyvetra.mlringtoneoffilelengkap.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.cyvetra.mlringtoneoffilelengkap.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.cyvetra.mlringtoneoffilelengkap.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.cyvetra.mlringtoneoffilelengkap.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = "com.cyvetra.mlringtoneoffilelengkap.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.cyvetra.mlringtoneoffilelengkap.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyvetra.mlringtoneoffilelengkap.extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = "com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.cyvetra.mlringtoneoffilelengkap.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Unlike the other extras, this key has no package prefix; receivers must use this exact
     * string.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String NOTIFICATION_CHANNEL = "audio_service";
    /**
     * One id for every update, so each startForeground replaces the same notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, set in onCreate and cleared in onDestroy, for the managers' static
     * callbacks.
     */
    private static AudioService instance;

    /**
     * Tracks that failed in a row; reset when a track is prepared. A failed track is skipped
     * while fewer than all the playlist's tracks have failed.
     */
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer. It guards every player call that needs a
     * prepared MediaPlayer: position, duration and seek.
     */
    private boolean prepared;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Taken from each start intent that carries PLAYER_TYPE, otherwise kept, and echoed in every
     * STATE_CHANGED broadcast; the service itself does nothing else with it.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by an autoplay PLAY for a playlist the service does not hold: the track autoPlayIndex
     * plays when the playlist with the id autoPlayPlaylistId is handed over.
     */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so static callbacks posted from now on find this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; on older systems NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and leaves the foreground without sending a state broadcast, so
        // receivers keep the last state they were sent.
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Any action binds, including the START and PLAY actions the screens bind with.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for every bind call, whatever the action.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so the state broadcast the action causes already carries the
            // new type; an intent without the extra keeps the old value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service just to restart it after
        // its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker thread when a saved playlist was loaded.
     * A pending autoplay for that playlist plays its track on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper puts this check on the same thread as play. autoPlay and the
        // pending ids are then never touched from the managers' worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // instance is read when the runnable runs; if the service was destroyed by then,
                // the loaded playlist is dropped.
                if (service != null && playlist != null && service.isAwaiting(playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist they expanded; it
     * is taken as a loaded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from now on; the track playing goes on until another is played. A
     * pending autoplay for this list plays its track now.
     */
    public void setPlaylist(Playlist playlist) {
        // Stored even when no autoplay is waiting; from now on this is the list that next,
        // previous and completion use.
        this.playlist = playlist;
        if (playlist != null && isAwaiting(playlist)) {
            autoPlay = false;
            // The newly arrived list starts with no failures counted.
            errorCount = 0;
            // Example: PLAY with PLAYLIST_ID "X" and TRACK_INDEX 3 while "Y" is held sets
            // autoPlayIndex to 3. When "X" is handed over here, track 3 plays.
            playTrack(autoPlayIndex);
        }
    }

    /**
     * False drops a pending autoplay, so a playlist handed over does not start playing by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The title of the track playing or being prepared, else an empty string.
     */
    public String getNowPlayingText() {
        // Empty both when stopped and when the title is null.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * True while a track is prepared, that is playing or paused.
     */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * The position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in ms, or -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // False when stopped, since currentItem is null then.
        return currentItem != null && currentItem.source.isLive();
    }

    /**
     * The item playing, paused or being prepared; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults are only returned when there is no playlist; they are not stored
        // anywhere.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Seeks a prepared track and broadcasts POSITION_CHANGED.
     */
    public void seekTo(int position) {
        if (prepared) {
            // Nothing happens before preparation. The position is passed on as given, without
            // clamping.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * An intent naming another playlist than the one held, as the autoplay PendingIntent does,
     * sends its PLAYLIST_LOAD_INTENT and plays once that playlist is handed over.
     */
    private void play(Intent intent) {
        // Without TRACK_INDEX, the held playlist's current index is used, or 0 when no playlist is
        // held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null PLAYLIST_ID, or one equal to the held list's id, plays straight from the held
        // list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped silently, and any earlier pending
            // autoplay is left as it was.
            if (loadIntent != null) {
                // The pending state is set before send, so it is in place however the loaded
                // playlist comes back.
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent clears the pending flag, so a later load of that
                    // playlist does not start playing by itself.
                    autoPlay = false;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Resumes when the track at index is the one paused, leaves it alone when it is already
     * playing or being prepared, else plays it from the start.
     */
    private void playTrack(int index) {
        // Reports the error and returns without touching playback; a current track keeps playing.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The index is stored before the same-track check, so resuming a track also moves the
        // playlist's position to index.
        playlist.setCurrentIndex(index);
        // Same track means same source, uri and title. A track still Preparing lands here as well
        // and is left for onPrepared to start.
        if (currentItem != null && item.isSameAs(currentItem) && !isStopped()) {
            if (isPaused()) {
                // Paused implies prepared, so player is set and start resumes from the paused
                // position.
                player.start();
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // Releasing the old player also clears prepared, so position and duration read -1 until
        // the new track is ready.
        releasePlayer();
        currentItem = item;
        // Preparing already brings the service into the foreground with the new title, before any
        // media is opened.
        setPlaybackState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks live under the playlist's folder: folder "tones" with uri "a.mp3"
                // opens "tones/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed right away.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation continues in the background; the result arrives through onPrepared or
            // onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before start, so hasTrack, position and duration already work for
        // receivers of the Playing broadcast.
        prepared = true;
        errorCount = 0;
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * A track that finished by itself moves on by the playlist's repeat and shuffle modes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance returns false there is no next track, so playback stops and the service
        // stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it as well.
        return true;
    }

    /**
     * Reports the current track and skips to the next one until every track has failed.
     */
    private void trackFailed() {
        errorCount++;
        broadcastError(getString(R.string.error_could_not_get_selected_item));
        // Example: in a three-track playlist where every track fails, errorCount reaches 1 and
        // then 2 with a skip each time. At 3 it is no longer below the size, so playback stops. If
        // advance refuses, playback also stops.
        if (playlist != null && errorCount < playlist.size()
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void pause() {
        if (isPlaying()) {
            // Works only from Playing: a pause while Preparing is ignored, and the track still
            // starts once it is prepared.
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // stopSelf ends a started service, but a screen that is still bound keeps it alive until
        // it unbinds.
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    private void previous() {
        // A false result leaves the current track playing untouched.
        if (playlist != null && playlist.previous()) {
            startTrack(playlist.getCurrentItem());
        }
    }

    private void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentItem());
        }
    }

    private boolean isAwaiting(Playlist playlist) {
        // Also false for a playlist with a null id, so such a list never matches a pending
        // autoplay.
        return autoPlay && playlist.id != null && playlist.id.equals(autoPlayPlaylistId);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there is no player, so it is false whenever player is
        // null.
        prepared = false;
    }

    /**
     * Records the state in the playlist, broadcasts it and updates the foreground notification.
     */
    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Only the playlist held now is updated; a list set later learns the state at the next
            // change.
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        if (state == PlaybackState.Stopped) {
            // Stopped removes the notification. Paused leaves the foreground but keeps the
            // notification shown, and Preparing and Playing post or refresh it.
            stopForeground(true);
        } else if (state == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            // buildNotification reads playlist.id and playlist.title, so a playlist must be held
            // whenever this branch runs.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * A tap opens the playlist's screen, whose class name is the playlist's id.
     */
    private Notification buildNotification() {
        Intent intent = new Intent();
        intent.setClassName(this, playlist.id);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        // SINGLE_TOP hands the intent to an activity already on top through onNewIntent instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Even with request code 0, PendingIntents for different screens stay distinct because the
        // target class differs. For the same screen, the existing PendingIntent is reused and its
        // extras are updated.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(playlist.title)
                .setContentText(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
