package com.cyvetra.mlringtoneoffilelengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the player screen. It acts as click listener for its own control buttons and
 * as the track click and context-menu listener for the TrackListAdapter rows, so row taps and
 * long-press menus all come back to methods in this class.
 */
public class Audio358624
extends AndromoActivity
implements View.OnClickListener,
TrackListAdapter.TrackClickListener,
TrackListAdapter.TrackContextListener {
    private static boolean initialized = true;
    /**
     * A single helper shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.SharedActivityHelper parentChecker = new AndromoActivity.SharedActivityHelper();
    /**
     * Background colour taken from onToolbarSwatchReady and painted onto the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText. It is saved in the instance state and compared with
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder when playerConnection connects; methods test it for null because it is
     * unset before the first connection and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only when cacheConnection connects. While it is null, the download and delete menu
     * actions fall back to sending intents to AudioCacheService, and CacheSyncTask does no
     * reconciliation.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it so a result never reaches a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View infoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view
     * and onPrepareDialog scrolls back to it, so a rotation keeps the reading position.
     */
    int infoScrollY;
    /**
     * These info fields hold the text of each track info section. onPrepareDialog hides any
     * section whose string is null or empty, and all of them are saved and restored with the
     * instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It is saved as GettingTrackInfo, so after a restore
     * onCreate sees a non-null item and skips the 24-hour playlist age limit when loading.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask loadTask;
    /**
     * A live-stream uri for which isNewHtml returns false; onPrepareDialog then skips the network
     * lookup and shows the info dialog with empty metadata. It is volatile so a value written from
     * another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that the manager service must expand; onRestart
     * and onStop only touch the manager when this is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track (index 0) is played once the playlist and service are both
     * available; it is cleared after one use.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayout;
    private MenuItem refreshItem;
    /**
     * True when showRefreshAction ran before the options menu existed; onCreateOptionsMenu starts
     * the spinner as soon as the refresh item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog only fills the fields while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi progressCallback;
    /**
     * These view references are looked up lazily on first use. onStop clears seekBar and
     * trackTitleView so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with the app label's string resource.
     */
    int appNameResId = -1;
    /**
     * Remembers which sound to set, and for which track, across the permission dialogs. Codes 1, 2
     * and 3 stand for ringtone, notification and alarm, and -1 means nothing is pending. Every
     * outcome, whether granted, refused or cancelled, resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Initial tints; applyColors, which onCreate calls, replaces both before the controls are
     * shown.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound is true only while playerConnection is connected. serviceStarting marks a bind
     * that has been requested but not yet connected, so onStart does not bind twice and onStop
     * still unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These switches decide which context-menu entries onCreateContextMenu adds and which ones
     * onContextItemSelected will act on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the elapsed-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the activity, so runnables posted to it run on the main thread. This lets the
     * track info callbacks post dialog work from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. onServiceConnected or
     * refreshTrackList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binder. The service's playlist and this activity's playlist are
     * reconciled here, because either one may already hold the state the user expects.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder would fail the cast.
            Audio358624.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audio358624.this.serviceBound = true;
            // Runs after audioService is set, because refreshSeekBar reads duration, position and
            // the current title from it.
            Audio358624.this.refreshSeekBar();
            if (Audio358624.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio358624.this.startTimeBlink();
            }
            // If the service already holds a non-empty playlist with the same identity, the
            // activity adopts the service's object, so current index and playback state are
            // shared. If the service has none, it is given this playlist. A different non-empty
            // playlist is left alone, so music from another screen keeps playing.
            if (Audio358624.this.playlist != null && Audio358624.this.audioService != null) {
                Playlist servicePlaylist = Audio358624.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Matching by isSamePlaylist rather than by object lets a freshly rebuilt
                    // playlist pick up the index and state the service kept while the activity was
                    // gone.
                    if (Audio358624.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio358624.this.playlist = servicePlaylist;
                        Audio358624.this.audioService.errorCount = 0;
                        Audio358624.this.audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter)Audio358624.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Resetting errorCount and turning autoplay off before any play request lets
                    // the player start this playlist fresh.
                    Audio358624.this.audioService.setPlaylist(Audio358624.this.playlist);
                    Audio358624.this.audioService.errorCount = 0;
                    Audio358624.this.audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayFirst, and both are consumed
                // here so a later reconnection does not start playback again.
                if (Audio358624.this.autoPlayTrack >= 0) {
                    Audio358624.this.playTrackAt(Audio358624.this.autoPlayTrack);
                    Audio358624.this.autoPlayTrack = -1;
                    Audio358624.this.autoPlayFirst = false;
                } else if (Audio358624.this.autoPlayFirst) {
                    Audio358624.this.playTrackAt(0);
                    Audio358624.this.autoPlayFirst = false;
                }
            }
            Audio358624.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Audio358624.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service binder, which must also be a ServiceBinder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio358624.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio358624.this.cacheBound = true;
            // The cache service is told which data files to use as soon as it connects, before any
            // download request reaches it.
            Audio358624.this.cacheService.selectFile("audio_cache.dat");
            Audio358624.this.cacheService.preloadFile("Audio358624_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio358624.this.cacheBound = false;
            // The progress callback belongs to the connection and is dropped with it.
            Audio358624.this.progressCallback = null;
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            // Each tick swaps the elapsed-time label between VISIBLE (0) and INVISIBLE (4).
            // INVISIBLE keeps the label's space, so the rest of the controls do not shift while it
            // blinks.
            if (currentTimeView != null) {
                TextView textView;
                int visibility;
                if (blinkVisible) {
                    textView = Audio358624.this.currentTimeView;
                    visibility = 0;
                } else {
                    textView = Audio358624.this.currentTimeView;
                    // stopTimeBlink forces VISIBLE afterwards, so a blink that stops on this phase
                    // does not leave the time hidden.
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                blinkVisible ^= true;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time once a second. It re-posts itself only while the service
     * reports isPlaying, so a pause or stop ends the loop on its next tick.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (audioService != null) {
                if (Audio358624.this.seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet, and the label shows
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                        Audio358624.this.seekBar.setProgress(position);
                        Audio358624.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio358624.this.seekBar.setProgress(position);
                        Audio358624.this.setCurrentTimeText("0:00");
                    }
                    // refreshSeekBar and this runnable both post with a 1000 ms delay, so the
                    // display lags real playback by at most about a second.
                    if (audioService.isPlaying()) {
                        Audio358624.this.seekBar.postDelayed(Audio358624.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the sharing text for one track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; album "B" with year and no artist gives "Song (B, 1999)";
     * year alone gives "Song (1999)". A shareable item has its uri appended after a space. With no
     * title, the uri alone is used. A null item leaves the text empty. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only if at least one of artist, album or year is
                // non-empty, so a bare title stays without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Shareable items carry their uri so the receiving app gets something the user can
                // open.
                text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // Untitled tracks fall back to their uri; an item with neither title nor uri
                // contributes empty text.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // listening_to is formatted with the text as its single argument.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, run after WRITE_SETTINGS is known to be granted. Example:
     * alarm request code 3 with track 5 and storage already granted goes straight to setAsSound(5,
     * 4). Without the storage permission the request is recorded in the pending fields and
     * finished in onRequestPermissionsResult, which receives the same request code.
     */
    private void ensureWritePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // The pending fields are written before this check because both the rationale dialog and
        // the system permission prompt read them back later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app's own explanation dialog
            // comes first and the real request is only made from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The request re-uses
                            // pendingRequestCode, so onRequestPermissionsResult can tell which
                            // sound was wanted.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio358624.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio358624.this.pendingRequestCode);
                                return;
                            }
                            // The negative button, and the cancel listener below, abandon the
                            // request, so the pending fields are cleared here.
                            default: {
                                Audio358624.this.pendingRequestCode = -1;
                                Audio358624.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio358624.this.pendingRequestCode = -1;
                        Audio358624.this.pendingTrackIndex = -1;
                    }
                });
                // The pending fields are kept here; the dialog buttons decide what happens to
                // them.
                return;
            }
            // Direct request without explanation; the outcome arrives in
            // onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2, 3 are translated to the sound types 1, 2, 4 that setAsSound and
        // getRingtoneTypeName accept. Passing 3 unchanged would make getRingtoneTypeName throw.
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, 4);
                break;
            }
            default:
                break;
        }
        // After a direct set nothing is pending any more.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The manager answers with
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second one makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.action.LOAD", null, this, Audio358624_PlaylistManager.class);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME", "Audio358624_playlist.json");
        // maxAge is given to the manager in milliseconds. Callers pass 86400000 (24 hours), or 0
        // while track info is being shown or fetched.
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info fields for the track info dialog. With real stream metadata, the title gets
     * the current song appended after a blank line, and infoShoutcast gets five lines: online
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * cleared, so those sections are hidden for this path.
     */
    private void showTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String text;
        // The metadata is compared with StreamMetadata.empty() by reference, so only that exact
        // object counts as having no metadata.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // The stream's song title is added only when it is non-empty; otherwise the track's
            // own title is shown alone.
            this.infoTitle = streamMetadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamMetadata.getSongTitle() : audioItem.title;
            text = this.getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + separator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + separator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + separator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
        } else {
            // Without metadata the status section gets empty text, which onPrepareDialog hides.
            this.infoTitle = audioItem.title;
            text = "";
        }
        this.infoShoutcast = text;
        // These three sections are cleared explicitly, so values left over from an earlier track
        // never appear for this one.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = audioItem.description;
    }

    /**
     * Finishes a lookup. The lookup state is cleared at once so onSaveInstanceState stops
     * recording it, and the dialog changes are posted to the handler so they run on the main
     * thread even when the caller is a task callback.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Order matters inside the post: the progress dialog (id 3) is removed first, the
            // fields are filled before showDialog(2), because onPrepareDialog reads them, and the
            // scroll is reset so a new track starts at the top.
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio358624.this.removeDialog(3);
                    Audio358624.this.showTrackInfo(audioItem, streamMetadata);
                    Audio358624.this.infoScrollY = 0;
                    Audio358624.this.showingTrackInfo = true;
                    Audio358624.this.showDialog(2);
                    Audio358624.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Audio358624_TrackInfoListener's step: the stream's status has arrived and is shown.
     */
    static void showTrackInfo(Audio358624 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
        audio.showTrackInfoDialog(audioItem, streamMetadata);
    }

    /**
     * The lookup is over, so onSaveInstanceState no longer records it.
     */
    static void endTrackInfoLookup(Audio358624 audio) {
        audio.loadTask = null;
        audio.pendingItem = null;
    }

    /**
     * Freshly filled info fields are shown from the top of the dialog.
     */
    static void resetTrackInfoScroll(Audio358624 audio) {
        audio.infoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the normal shuffle icon tinted with iconColor. Any other value shows the
     * same icon with iconColor and returns early.
     */
    private void setShuffleModeIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                }
                // SHUFFLE keeps the current drawable and only changes the tint to accentColor, so
                // the indicator shows as active.
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
     * and to the PLAYLIST_MODE preference. A toast is shown only for a non-empty message; the
     * options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            // The local playlist is reshuffled each time SHUFFLE is chosen, even if it was already
            // shuffled.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when isSameList() reports false, or when
            // there is no local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameList(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.setShuffleModeIcon(shuffleMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored so getShuffleModeSetting can turn it back with valueOf.
                // Renaming a constant would make valueOf throw IllegalArgumentException for values
                // saved earlier. commit writes synchronously on the calling thread.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Toast only for a non-empty message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor; ONE_TRACK shows the repeat-one icon in
     * accentColor. The default branch resets to the plain icon in iconColor and returns.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                // The colorPrimary filter set in this case is replaced by the accentColor tint
                // applied after the switch, so ALL_TRACKS ends up as the plain repeat icon in
                // accent.
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode, for repeat. The mode goes to the service, the local playlist,
     * the indicator and the REPEAT_MODE preference; the message decides whether a toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // The service gets the mode through its setter, while the local playlist field is
            // written directly.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument (-1 for
     * OK). Dismissing the dialog with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist is this one, so playback from another screen still shows play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when there is no cache service or the path is null or empty. Otherwise the cache
     * service turns the stored path into a full one and the file system is checked for that file.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri unless it equals lastBadHtml; while lastBadHtml is null, every
     * non-null uri passes.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound on systems where WRITE_SETTINGS must be granted from a system
     * settings screen. The pending fields are stored, an explanation is shown, and on OK the
     * settings page for this package opens; onActivityResult with request 50 then continues the
     * flow.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        // MANAGE_WRITE_SETTINGS with a package: uri opens the per-app screen for
                        // this application.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cyvetra.mlringtoneoffilelengkap"));
                        Audio358624.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio358624.this.pendingRequestCode = -1;
                        Audio358624.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio358624.this.pendingRequestCode = -1;
                Audio358624.this.pendingTrackIndex = -1;
            }
        });
    }

    // Carries the service's current track over to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's playlist already matches the activity's old playlist, no index
                // is mapped. Otherwise the service must be holding this same playlist by identity,
                // or the method returns and leaves the service alone.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the new playlist is searched for the current item, first as an
                    // item and then by uri. Example: the service plays index 4, but expansion
                    // inserted a track before it; the uri search finds it at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the list show the right play or pause
                // marks.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // When the service had no playlist, this is reached without any mapping and simply
            // hands the new one over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then retitled for every message.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no colour was given; the primary colour of the toolbar theme is used
     * as accent instead. If no toolbar theme resolves, accentColor keeps its previous value.
     * iconColor is the theme's secondary colour, falling back to the accent. The accent then tints
     * play, pause, prev and next, the title and both time labels, while iconColor tints the
     * shuffle and repeat indicators.
     */
    private void applyColors(int color) {
        // onCreate calls this with -1; onToolbarSwatchReady passes the toolbar's foreground
        // colour.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // iconColor starts as the accent so it is still defined when no toolbar theme exists.
        this.iconColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.accentColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in this order: storage mounted, playlist present, index valid, track not a live
     * stream, and, for a ringtone (type 1), a phone radio present. Each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through SetRingtoneReceiver broadcasts.
     */
    private void setAsSound(int index, int type) {
        // A type outside 1, 2 and 4 makes the toast messages throw through getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound file, so they are refused before any
                    // service work.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on Wi-Fi-only devices.
                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder is sent with the item so the service can find the track inside
                    // its playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The local index is set first
     * so the list highlight moves even if playback cannot start. Playback needs both an adapter
     * item at that index and a service reference.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // This happens before the adapter check, so an index with no adapter item still
            // becomes current.
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
        // The playlist is handed over every time, so the service plays this screen's list even if
        // it was playing another one.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshSeekBar fetch the new now-playing text
            // instead of keeping the old one.
            this.trackTitleView = null;
            // Reached with a service reference but no live connection, for example after a
            // disconnect. The activity binds again with the play intent, and onServiceConnected
            // refreshes the controls.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types to their display names: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, so request code 3 must be changed to 4
     * before reaching here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1: {
                    resId = R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * The text is recorded even when no title view is found, so saved state and the Stopped checks
     * still see it.
     */
    private void setTrackTitleText(String text) {
        // statusText is what onSaveInstanceState stores as StatusText.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it as
     * JSON. Its result arrives as PLAYLIST_EXPANDED and the refresh spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio358624_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio358624/playlist_820885_711648_358624";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleModeSetting();
        playlistBuilder.repeatMode = this.getRepeatModeSetting();
        playlistBuilder.id = this.getClass().getName();
        // The manager reads this skeleton as its current playlist. Folder and id match the
        // synchronous build in onCreate so isSamePlaylist keeps recognising the result.
        Audio358624_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358624_track_files);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358624_track_titles);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358624_track_descriptions);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358624_track_types);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME", "Audio358624_playlist.json");
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps in the current playlist. It then
     * scrolls to the saved listIndex and runs any pending auto-play.
     */
    private void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio358624));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is the activity's private preference store, where savePlaybackState
        // writes listIndex. It is a different store from getPrefs, which holds the play modes.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.trackLayout != null) {
                this.trackLayout.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. Music that is playing is never interrupted, and a paused track of this
            // playlist is not restarted.
            if (this.autoPlayTrack >= 0) {
                boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and not the same
                // playlist).
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes. It is opened by name, so any
     * activity using the same name shares these settings.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cyvetra.mlringtoneoffilelengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, with OFF as the default when nothing is stored. The fallbacks
     * to the playlist, then the service, then OFF are used only when the preference object itself
     * is null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // Only reached when preferences are unavailable.
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index into
     * the activity's private preferences. It does nothing without a layout manager.
     */
    private void savePlaybackState() {
        if (this.trackLayout != null) {
            int firstVisible = this.trackLayout.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example with a very short screen or an
            // empty list; 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist has the same identity as this
     * one. The receivers, buttons and seek bar use this to ignore playback belonging to other
     * screens.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The label is forced VISIBLE because the blink may have stopped while it was hidden.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, counts as having
     * no telephony. That hides the ringtone menu entry and blocks ringtone type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony being present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. If the menu is not built yet,
     * refreshPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshPending = pending;
    }

    /**
     * Used on Stopped; it looks the seek bar up again because onStop may have cleared the
     * reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Removes the spinner and also clears a request that never got shown.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshPending = false;
    }

    /**
     * Re-reads the seek bar and syncs it with the service. It is enabled only while the service
     * plays this playlist, and its max is the track duration, so progress values are positions in
     * the same units the service reports. The change listener seeks only for user drags, and only
     * while this playlist is the one playing.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When another playlist is playing, or no service is connected, the bar is disabled so
            // dragging cannot seek someone else's track.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // A service with no loaded track leaves the bar at zero but still enabled, and it
                // still gets the listener.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is only fetched when no title view is cached. playTrackAt and
                    // onStop clear that reference to force a refresh.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The time label follows the drag even when the service is playing another list,
                // while the seek itself is skipped in that case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio358624.this.audioService != null) {
                            if (Audio358624.this.isPlayingThisPlaylist()) {
                                Audio358624.this.audioService.seekTo(progress);
                            }
                            Audio358624.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            // Reached when no service is connected or this playlist is not the one playing.
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the playlist through the manager's static slot, then starts a SAVE to the JSON
     * file. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.action.SAVE", null, this, Audio358624_PlaylistManager.class);
        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.FILENAME", "Audio358624_playlist.json");
        // The playlist must be in the static slot before the service starts, because the manager
        // reads it from there.
        Audio358624_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Refreshes both indicators from the stored settings, not from the playlist fields.
     */
    private void updateModeIcons() {
        this.setShuffleModeIcon(this.getShuffleModeSetting());
        this.updateRepeatIcon(this.getRepeatModeSetting());
    }

    /**
     * Negative indexes, which the adapter may report for a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        Audio358624.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the track index. onContextItemSelected decodes both. Entries
     * are added only for valid indexes.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item itself exists; a null item gets a
                // generic header and only the sound and share entries.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a phone radio.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio358624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared helper decides reachability using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is still pending, the flow continues with the
     * storage check. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending fields must be set; a request cleared in between is not resumed.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.ensureWritePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts at its current index (0 without a
     * playlist). Pause and stop are sent as service intents. Prev and next control the service
     * only when it plays this playlist; otherwise they move the local selection and redraw the
     * list without starting playback. The shuffle indicator toggles and the repeat indicator
     * cycles through the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // PLAYER_TYPE 0 is sent with every play request made from this screen.
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio358624.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While another playlist is playing, prev only moves this list's selection, so the
            // other music is not skipped.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            // Without a playlist there is nothing to move, and an error toast is shown instead.
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each with
            // its own toast.
            if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF.
            switch (this.getRepeatModeSetting()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Groups 1 to 3 go
     * through the two permission steps, 4 shares, 6 opens track info, 11 to 19 act on cache or
     * playback, and unknown groups go to the superclass. Any handled group that falls out of the
     * switch still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Entries without an item id carry no track index and belong to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Storing pendingItem before showDialog(3) matters: onPrepareDialog for the progress
        // dialog reads it to start the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // For each sound type, WRITE_SETTINGS is checked first and then storage; the request code
        // given here (1, 2 or 3) follows the flow to its end.
        switch (groupId) {
            case 1: {
                // With the switch off, the entry does nothing but still counts as handled.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            }
            // Shares the track's listening_to text as plain text through the system chooser flow.
            // The intent is started only when an item was found.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            // An empty text falls back to listening_to with the app name.
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getAppName(this, this.appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Downloads the track and plays it afterwards. A PLAY intent for AudioService is
            // wrapped in a PendingIntent and handed to the cache service, which fires it when the
            // download finishes. The PLAY intent carries the playlist id, the manager's action
            // prefix and a PendingIntent that reloads the playlist, so playback can start even
            // without this activity.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next.
                        // PendingIntents with the same code and an equal intent are reused by the
                        // system, so distinct codes keep the two requests apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio358624_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio358624_PlaylistManager.createLoadIntent(this, "Audio358624_playlist.json");
                        playIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0 means an existing matching PendingIntent is reused as is.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }
                            Audio358624.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Download only, with AUTOPLAY false. Live streams and non-downloadable items fall
            // through and count as handled.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups play the track, the same as tapping its row.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                Audio358624.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause is sent only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restart from the beginning. If the row is the current track being played, the
            // service seeks to 0 and the cached progress is zeroed. For any other row only the
            // cached progress is reset. The list is redrawn when something changed and an adapter
            // exists.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service or else through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Handled groups whose conditions failed still report true, so the superclass never sees
        // them.
        return true;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list, restores saved state,
     * reads the auto-play extra and then gets a playlist. If the manager is idle, an expandable
     * playlist is loaded asynchronously and any other is built at once. If the manager is busy,
     * the activity waits for its broadcast. Colours are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio358624_activity_title);
        // The controls are inflated from a ViewStub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is required; its lookup is not checked for null.
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackLayout = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayout);
        if (this.appNameResId == -1) {
            this.appNameResId = AppColors.getAppNameResId(this);
        }
        boolean restoringInfo;
        // restoringInfo becomes true when info was showing or a lookup was in flight, and is used
        // below to pick a maxAge of 0.
        if (bundle != null) {
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringInfo;
            // These bundle keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringInfo = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // A load or expansion already running will broadcast its result, so starting another one
        // here would duplicate it.
        if (!Audio358624_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358624_track_types, R.array.Audio358624_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours. While track info is showing or being fetched, 0 is
                // passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays. Its
                // folder and id must stay the same as in expandPlaylist, or isSamePlaylist checks
                // against the service may stop matching.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio358624/playlist_820885_711648_358624";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio358624_track_files, R.array.Audio358624_track_titles, R.array.Audio358624_track_descriptions, R.array.Audio358624_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleModeSetting();
                resourceBuilder.repeatMode = this.getRepeatModeSetting();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // On a restore the bundle already supplied these flags; only a fresh start works them
            // out from the resources.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358624_track_types, R.array.Audio358624_track_files);
            }
            if (Audio358624_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Rotation is read once here.
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.screenRotation = defaultDisplay.getRotation();
        }
        this.applyColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * during a lookup. Both are filled or started in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            // The progress dialog stands in for the lookup. Cancelling it with back cancels the
            // task and removes the dialog, so the next showDialog(3) builds a new one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no running task, cancelling leaves pendingItem and the dialog state
                        // as they are.
                        if (Audio358624.this.loadTask != null) {
                            Audio358624.this.loadTask.cancel(true);
                            Audio358624.this.loadTask = null;
                            Audio358624.this.pendingItem = null;
                            Audio358624.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is shown as an action when enabled, otherwise removed. The refresh item is kept only
     * when refreshNeeded, and a spinner requested earlier starts now that the item exists. The
     * base class gets a three-argument call for its own menu handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The item reference is kept so showRefreshAction and hideRefreshAction can change its
        // action view later.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle entries set handled to false, so after changing
     * the mode they are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expansion so refreshTrackList can scroll back to
            // it afterwards.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio358624.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's now-playing text when it has a track. The no_track placeholder
            // is skipped, and a shareable current item adds its uri. Otherwise the playlist's
            // current item is described. With no text at all, the app name is shared.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Only reached when the service has no track; a playlist with current index -1
                    // contributes nothing.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // The fallback message names the app through appNameResId, which onCreate
                // resolves.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The mode is applied here, and handled stays false.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position is saved on every pause so a return to this screen can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Id 2 fills the track info dialog from the info fields. Id 3 starts the lookup for
     * pendingItem: live streams use StreamMetadataTask, assets use AssetMetadataTask on an opened
     * asset descriptor, and other tracks use FileMetadataTask on the uri. Each task reports back
     * through its listener object.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are only filled while showingTrackInfo is set; a dialog prepared in any other
        // state keeps its old contents.
        if (id == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                TextView titleView = (TextView)this.infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.infoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, infoShoutcast, description)
                // follows the same rule: heading, divider and text are shown for non-empty text
                // and all three are hidden otherwise.
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.infoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.infoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.infoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling straight away would clamp to the old content height.
                        final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio358624.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Taken from pendingItem, which onContextItemSelected or a restore set before
            // showDialog(3).
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams are queried over the network unless their uri equals lastBadHtml,
                // in which case the dialog shows the title with empty metadata straight away.
                if (audioItem.source.isLive()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio358624_TrackInfoListener(this, audioItem));
                        this.loadTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // StreamMetadata.empty() takes the no-metadata branch of showTrackInfo.
                    this.showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                MetadataTaskCallback fileListener = new Audio358624_TrackInfoCallback(this, audioItem);
                // Asset tracks are read through an AssetFileDescriptor, because a packaged asset
                // has no plain file path.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    this.loadTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio358624/playlist_820885_711648_358624";
                        // Example: folder "dir" and uri "a.mp3" give "dir/a.mp3". A null or empty
                        // folder leaves the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException exception) {
                        // openFd failed. The lookup state is cleared and the fallback listener is
                        // posted to show what is known without metadata.
                        exception.printStackTrace();
                        this.loadTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio358624_TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other track is read from its uri.
                FileMetadataTask fileTask = new FileMetadataTask(fileListener);
                this.loadTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, for example after a restore, the progress dialog is removed
            // and the track info is reported unavailable. This is posted rather than done inside
            // prepare.
            if (this.handler != null) {
                this.handler.post(new Audio358624_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatModeSetting()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request started by ensureWritePermission. Codes 1, 2, 3 set
     * sound types 1, 2, 4 for pendingTrackIndex if the first result is granted. Refusal or an
     * empty result does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the result, even for codes this screen did not
        // send.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's status is read back: EXPANDED triggers a new
     * expansion, SAVED reloads the file with the 24-hour age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            // The status is whatever the manager last wrote.
            PlaylistStatus status = Audio358624_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the info dialog's contents and scroll, the refresh flags and the
     * title text under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view, so it is only refreshed while the dialog
        // is showing.
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START action and BIND_AUTO_CREATE, which creates the service if it
     * is not running. It then registers the three receivers with LocalBroadcastManager, which only
     * delivers broadcasts sent inside this app's process. Each step is guarded by its field, so a
     * repeated onStart neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // serviceStarting stays true until onStop, which is what blocks a second bind while the
        // first is still pending.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.cyvetra.mlringtoneoffilelengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Syncs the seek bar with whatever the service already holds, in case it was connected
        // before.
        this.refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. The order
     * is: cancel the cache sync, unbind, unregister the receivers, drop cached views and hide the
     * spinner, so no callback touches the stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy means its own write is not raced by a second
        // one.
        if (this.playlistExpandable && !Audio358624_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that is still starting is also unbound, so the connection is not kept past
        // onStop.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these makes the next refreshSeekBar and setTrackTitleText find fresh views.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A background of -1 is skipped; any other value paints the controls bar. The foreground
     * colour is always passed to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the manager's current playlist,
     * re-apply the stored play modes and sync it with the service. NOT_LOADED starts an expansion.
     * ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is updated only when it exists and has no playlist, or has one with the
            // same identity as the current list.
            boolean loaded = "com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // A service playing a different playlist keeps it, so loading this screen does not
                // hijack other playback.
                if (Audio358624.this.audioService == null || Audio358624.this.audioService.getPlaylist() != null && !Audio358624.this.audioService.getPlaylist().isSamePlaylist(Audio358624.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio358624.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Audio358624.this.getShuffleModeSetting();
                Playlist loadedPlaylist = Audio358624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio358624.this.playlist = loadedPlaylist;
                    // The stored modes override whatever the saved file held, so settings chosen
                    // since the file was written win.
                    Audio358624.this.playlist.repeatMode = repeatMode;
                    Audio358624.this.playlist.shuffleMode = shuffleMode;
                    // Syncing before the list refresh lets the adapter show the service's current
                    // track and state.
                    Audio358624.this.syncServicePlaylist(Audio358624.this.playlist);
                    Audio358624.this.refreshTrackList();
                    Audio358624.this.updateModeIcons();
                    Audio358624.this.savePlaylistState();
                    if (updateService) {
                        Audio358624.this.audioService.setPlaylist(Audio358624.this.playlist);
                        Audio358624.this.audioService.errorCount = 0;
                    }
                    Audio358624.this.refreshSeekBar();
                    if (Audio358624.this.audioService != null && Audio358624.this.isPlayingThisPlaylist() && Audio358624.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio358624.this.startTimeBlink();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio358624.this.expandPlaylist();
                return;
            }
            // Same handling as LOADED, except the result is not saved here, because expandPlaylist
            // asked the manager to save after expanding. The spinner is hidden even when no
            // playlist came back.
            if ("com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio358624.this.audioService == null || Audio358624.this.audioService.getPlaylist() != null && !Audio358624.this.audioService.getPlaylist().isSamePlaylist(Audio358624.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio358624.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Audio358624.this.getShuffleModeSetting();
                Playlist expandedPlaylist = Audio358624_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio358624.this.playlist = expandedPlaylist;
                    Audio358624.this.playlist.repeatMode = repeatMode;
                    Audio358624.this.playlist.shuffleMode = shuffleMode;
                    Audio358624.this.syncServicePlaylist(Audio358624.this.playlist);
                    Audio358624.this.refreshTrackList();
                    Audio358624.this.updateModeIcons();
                    if (updateService) {
                        Audio358624.this.audioService.setPlaylist(Audio358624.this.playlist);
                        Audio358624.this.audioService.errorCount = 0;
                    }
                }
                Audio358624.this.hideRefreshAction();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED and unknown actions do
            // nothing.
            if (!"com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvetra.mlringtoneoffilelengkap.Audio358624.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio358624.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also returns early when no service is connected, because isPlayingThisPlaylist is
            // false then.
            if (!Audio358624.this.isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED: Preparing shows the new title, shows pause, stops the blink and
            // zeroes time. Stopped resets progress and shows play. Playing resyncs the seek bar.
            // Paused shows play and starts the blink. The list is redrawn afterwards to move its
            // play marks.
            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.STATE");
                intent.getIntExtra("com.cyvetra.mlringtoneoffilelengkap.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // PlaybackState.valueOf throws if the STATE extra is missing or unknown.
                    case Preparing: {
                        if (Audio358624.this.audioService != null) {
                            Audio358624.this.setTrackTitleText(Audio358624.this.audioService.getNowPlayingText());
                        }
                        Audio358624.this.updatePlayButtons(true);
                        Audio358624.this.stopTimeBlink();
                        if (Audio358624.this.seekBar != null) {
                            Audio358624.this.seekBar.setProgress(0);
                        }
                        Audio358624.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is blanked unless it already reads no_track, so that placeholder
                    // stays visible after a stop.
                    case Stopped: {
                        Audio358624.this.resetProgress();
                        Audio358624.this.updatePlayButtons(false);
                        Audio358624.this.stopTimeBlink();
                        // A null statusText leaves the title as it is.
                        if (Audio358624.this.statusText != null && !Audio358624.this.statusText.equals(Audio358624.this.getString(R.string.no_track))) {
                            Audio358624.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio358624.this.refreshSeekBar();
                        Audio358624.this.updatePlayButtons(true);
                        Audio358624.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio358624.this.updatePlayButtons(false);
                        Audio358624.this.startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // The list redraw follows every state change, including states with no case above.
                RecyclerView.Adapter adapter = Audio358624.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the seek bar and label directly; a missing extra counts as
            // 0.
            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio358624.this.seekBar != null) {
                    int position = intent.getIntExtra("com.cyvetra.mlringtoneoffilelengkap.extra.SEEK_POSITION", 0);
                    Audio358624.this.seekBar.setProgress(position);
                    Audio358624.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text becomes the no_track placeholder. Text that arrives while the
            // service is stopped is blanked unless the title already shows no_track, mirroring the
            // Stopped case.
            if ("com.cyvetra.mlringtoneoffilelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // The Stopped check needs a connected service; without one, the text is shown
                    // as received.
                    if (Audio358624.this.audioService != null && Audio358624.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio358624.this.statusText != null
                            && !Audio358624.this.statusText.equals(Audio358624.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio358624.this.getString(R.string.no_track);
                }
                Audio358624.this.setTrackTitleText(text);
                return;
            }
            // Only ERROR passes this test; TRACK_CHANGED and other actions do nothing. The error
            // message replaces the title when one is given.
            if (!"com.cyvetra.mlringtoneoffilelengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvetra.mlringtoneoffilelengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyvetra.mlringtoneoffilelengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio358624.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles every playlist track with its cache entry in the background, returning true when
     * any entry changed so onPostExecute can redraw the list. With a service connected it also
     * marks the current track as STREAMING, PLAYING or PAUSED, stops stale playing entries and
     * starts queued auto-downloads. Without a service it only reconciles the keep flags. The loops
     * check isCancelled, so onStop's cancel ends them early.
     */
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist, services and views
         * through it.
         */
        Audio358624 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isKeepingFiles();
                boolean autoCache = CacheSettings.isAutoDownload();
                // The playlist and service state are read through the activity fields from this
                // background thread.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), so no
                    // track here is treated as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // Tracks with no cache entry skip the flag and state work and only
                            // take part in the current-track marking below.
                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.flagged) {
                                    // A kept entry stays kept only while file keeping is on
                                    // and its file still exists on disk. Otherwise the keep flag
                                    // is cleared and the list is marked for a redraw.
                                    if (!(keepFiles && activity.cachedFileExists(cached.filePath))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry without the keep flag is marked kept if
                                    // file keeping is on and the file exists. Otherwise it
                                    // is reset to NONE. Either way the list is marked changed.
                                    if (keepFiles && activity.cachedFileExists(cached.filePath)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cached.state is read again after the flag work above, and for a
                                // DOWNLOADED entry that was just reset this read happens after
                                // setStatus.
                                CacheItem.CacheState state = cached.state;
                                // With auto-download on, QUEUED entries start downloading, unless
                                // the track is live or not downloadable.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When it is neither, the
                            // track is skipped, and changed stays as it was.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // isStreaming decides between STREAMING and PLAYING only while the
                                // service is playing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current entry untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the keep flags are reconciled; playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            // For each cached track: a kept entry whose file is gone, or whose
                            // keeping was switched off, loses its flag; a downloaded entry becomes
                            // kept when keeping is on and its file exists, or is reset to NONE
                            // otherwise. Any such change sets changed.
                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.flagged) {
                                    if (keepFiles && activity.cachedFileExists(cached.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.cachedFileExists(cached.filePath)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed because this AsyncTask is untyped; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
